package android.databinding;

import android.view.View;
import android.view.ViewStub;

/**
 * Stand-in for the data binding runtime's ViewStubProxy, which no registry serves: it holds a
 * ViewStub of a bound layout until the stub is inflated, then the view it inflated to.
 */
public class ViewStubProxy {

    /**
     * The binding of the inflated layout; stays null, as no layout inflated from a stub here has a
     * binding of its own.
     */
    public ViewDataBinding b;

    /**
     * The binding whose layout holds the stub.
     */
    public ViewDataBinding e;

    private ViewStub viewStub;
    private View root;

    public ViewStubProxy(ViewStub viewStub) {
        this.viewStub = viewStub;
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                root = inflated;
                ViewStubProxy.this.viewStub = null;
            }
        });
    }

    /**
     * The stub, or null once it has been inflated.
     */
    public ViewStub getViewStub() {
        return viewStub;
    }

    public boolean isInflated() {
        return root != null;
    }

    /**
     * The inflated view, or null before inflation.
     */
    public View getRoot() {
        return root;
    }
}
