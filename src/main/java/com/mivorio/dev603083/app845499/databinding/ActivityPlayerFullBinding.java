/*
 * Keeps typed references to the views of an inflated layout: a drawer root, a coordinator, a
 * background image, banner and ad containers, and two view stubs. There are no layout variables,
 * so a binding pass just clears the dirty flag and runs the bindings of any stub layouts that have
 * been inflated. The constructor maps the views, attaches both stub proxies to this binding and
 * finishes with invalidateAll(), which schedules the first executeBindings().
 */
package com.mivorio.dev603083.app845499.databinding;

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

import com.mivorio.dev603083.app845499.R;

public final class ActivityPlayerFullBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings() fills; slots 0 and 1 hold the
     * two views found by binding tag, so the ids take slots 2 to 9.
     */
    private static final SparseIntArray sViewsWithIds;
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    /**
     * Starts as -1 so hasPendingBindings() reports pending work until the first executeBindings()
     * clears it.
     */
    private long mDirtyFlags = -1;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public ActivityPlayerFullBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 0);
        Object[] bindings = mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Attaching the proxy to this binding lets a layout inflated from the stub later get its
        // own binding, which executeBindings() reaches through getBinding().
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // These two views were located by tag, so their tags are cleared once they are stored in
        // fields.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public final boolean onFieldChange(int index, Object object, int field) {
        // No observer slots are reserved (the super call passes 0), so every change is reported as
        // not handled.
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // The layout has no variables; any id is accepted, nothing is stored and the method
        // reports true.
        return true;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value means pending work; invalidateAll() sets 1 and only
            // executeBindings() resets it to 0.
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // Flags are cleared under the same lock that hasPendingBindings() reads them with.
            this.mDirtyFlags = 0;
        }
        // Bind the layouts inflated from the view stubs, if any
        if (this.appBarStub.getBinding() != null) {
            executeBindingsOn(this.appBarStub.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            // The stubs are checked separately, so one inflated stub is bound even while the other
            // still has a null binding.
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }
}
