package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy, which no registry serves: it holds a
 * ViewStub of a bound layout.
 */
public class ViewStubProxy {

    /**
     * The binding of the inflated layout; stays null, as no layout inflated from a stub here has a
     * binding of its own.
     */
    private ViewDataBinding binding;

    /**
     * The binding whose layout holds the stub.
     */
    private ViewDataBinding containingBinding;

    private final ViewStub viewStub;

    /**
     * Unlike the library, sets no inflate listener, so the binding is never filled.
     */
    public ViewStubProxy(ViewStub viewStub) {
        this.viewStub = viewStub;
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        this.containingBinding = containingBinding;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }

    public ViewStub getViewStub() {
        return viewStub;
    }
}
