/*
 * Binds a layout's view tree to typed fields. The constructor fetches ten views by slot index
 * through mapBindings, wraps the two ViewStub slots in ViewStubProxy objects, then marks the
 * binding dirty so a rebind is scheduled. The mDirtyFlags word holds the pending state:
 * invalidateAll sets it, executeBindings clears it and forwards to the bindings of any stubs
 * already inflated, and hasPendingBindings reads it. No variables or observed fields are bound, so
 * a rebind only reaches stub bindings.
 */
package com.mivorio.dev476632.app481810.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev476632.app481810.R;

public final class ActivityMainBinding extends ViewDataBinding {

    /**
     * Null tells mapBindings that no included layouts need bindings created.
     */
    private static final IncludedLayouts includes = null;

    /**
     * Maps each view id to its slot in the bindings array; slots 0 and 1 get no entry here and are
     * not looked up by id.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;

    public final CoordinatorLayout coordinatorLayout;

    public final ViewStubProxy musicControlsStub;
    /**
     * Starts at -1 so every bit reads as dirty until the constructor's invalidateAll sets it to 1.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }


    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Ten slots cover indices 0 through 9; a cast below throws ClassCastException if the view
        // at an index is of another type.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, includes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Lets the proxy tie the binding of the layout it later inflates back to this binding.
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Clears the tag left on this view once it has been located.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any variable id and stores nothing, since no bound expression reads a
        // variable.
        return true;
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Cleared before the stub bindings run, so hasPendingBindings already reports false
            // while they execute.
            mDirtyFlags = 0;
        }
        // A stub not yet inflated has no binding, so it is skipped here.
        if (appBarStub.getBinding() != null) {
            executeBindingsOn(appBarStub.getBinding());
        }
        if (musicControlsStub.getBinding() != null) {
            executeBindingsOn(musicControlsStub.getBinding());
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Schedules executeBindings instead of running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId) {
        // With no observed fields, every id falls to default and reports that nothing changed.
        switch (localFieldId) {
            default:
                return false;
        }
    }

}
