/*
 * Imitates the data binding base class, finding bound views by tag or id.
 */
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data binding runtime's ViewDataBinding, which no registry serves: only what
 * the app's generated bindings use. mapBindings finds the bound views of a layout, and a rebind
 * request runs executeBindings on the main thread.
 */
public abstract class ViewDataBinding {

    /**
     * Layouts included with bindings of their own; the app's layouts have none, so this is
     * always passed as null.
     */
    public static class IncludedLayouts {
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private boolean rebindPosted;

    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            rebindPosted = false;
            executePendingBindings();
        }
    };

    /**
     * Ignores its arguments, unlike the library, which keeps the root view and field listeners.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
    }

    public abstract boolean setVariable(int variableId, Object variable);

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    /**
     * Called when observed field localFieldId of the layout changes; true when that needs a
     * rebind.
     */
    protected abstract boolean onFieldChange(int localFieldId, int fieldId);

    protected abstract void executeBindings();

    /**
     * Runs the bindings now if any are pending.
     */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executePendingBindings();
    }

    /**
     * Asks for executePendingBindings on the main thread; requests made before it runs are
     * merged into one.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        // The library waits for a Choreographer frame on newer platforms; here it is a plain
        // main-thread post.
        handler.post(rebind);
    }

    /**
     * Ties the binding to its root view, so it can be found from the view.
     */
    protected void setRootTag(View view) {
        // Overwrites the view's plain tag, unlike the library, which stores the binding under a
        // dedicated key.
        view.setTag(this);
    }

    /**
     * Returns numBindings slots filled from the views under root: root, tagged
     * "layout.../NAME_0", takes slot 0; a view tagged "binding_N" takes slot N; a view whose id
     * viewsWithIds maps to N takes slot N. The first view found for a slot keeps it.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tagObject = view.getTag();
        String tag = tagObject instanceof String ? (String) tagObject : null;
        int index = -1;
        if (isRoot && tag != null && tag.startsWith("layout") && tag.endsWith("_0")) {
            index = 0;
        } else if (tag != null && tag.startsWith("binding_")) {
            index = Integer.parseInt(tag.substring("binding_".length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
