/*
 * Holds a single root layout and accepts nine variables through setVariable(), storing each in a
 * field; the binding pass clears the dirty flags and writes nothing to the view. onFieldChange()
 * routes each of five observer slots to a handler that ORs one bit into mDirtyFlags when the
 * change has field id 0. invalidateAll() sets the flags to 512 and schedules a pass with
 * requestRebind().
 */
package com.mivorio.dev603083.app845499.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev603083.app845499.ItemViewModel;
import com.mivorio.dev603083.app845499.TrackItem;

public final class PlaybackControlsBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private ItemViewModel viewModel;
    private ObservableBoolean enabled;
    private ViewDataBinding includedBinding;
    private ObservableInt count;
    private ObservableInt selectedIndex;
    private String title;
    private int iconRes;
    private int labelColor;
    private TrackItem item;
    /**
     * The five change handlers set bits 1, 2, 4, 8 and 16, and invalidateAll() sets 512; any
     * nonzero value makes hasPendingBindings() true.
     */
    private long mDirtyFlags = -1;
    public final LinearLayout rootLayout;

    public PlaybackControlsBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 5);
        // One slot and no id table: the root is found by its tag at index 0, and that tag is
        // cleared once the view is held in rootLayout.
        this.rootLayout = (LinearLayout) mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds)[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public final boolean onFieldChange(int index, Object object, int field) {
        // The index is the observer slot. For example, slot 3 with field 0 ORs in 8, while a
        // nonzero field or an index above 4 returns false and leaves the flags unchanged.
        switch (index) {
            case 0:
                return onLabelChanged(field);
            case 1:
                return onEnabledChanged(field);
            case 2:
                return onTitleChanged(field);
            case 3:
                return onCountChanged(field);
            case 4:
                return onSelectedChanged(field);
            default:
                return false;
        }
    }

    private boolean onLabelChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onEnabledChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onTitleChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    private boolean onCountChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }

    private boolean onSelectedChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Each branch only stores the value; unlike a change reported through onFieldChange(), it
        // sets no flag and requests no pass. An unknown id returns false, so the caller can tell
        // it was not consumed.
        if (8 == variableId) {
            this.viewModel = (ItemViewModel) variable;
        } else if (32 == variableId) {
            this.enabled = (ObservableBoolean) variable;
        } else if (35 == variableId) {
            this.includedBinding = (ViewDataBinding) variable;
        } else if (38 == variableId) {
            this.count = (ObservableInt) variable;
        } else if (4 == variableId) {
            this.selectedIndex = (ObservableInt) variable;
        } else if (11 == variableId) {
            this.title = (String) variable;
        } else if (52 == variableId) {
            // Unboxing makes a null value for ids 52 or 14 throw NullPointerException; in any
            // branch, a value of the wrong type throws ClassCastException.
            this.iconRes = ((Integer) variable).intValue();
        } else if (14 == variableId) {
            this.labelColor = ((Integer) variable).intValue();
        } else if (48 == variableId) {
            this.item = (TrackItem) variable;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 512 differs from all five handler bits; hasPendingBindings() only needs it to be
            // nonzero.
            this.mDirtyFlags = 512;
        }
        requestRebind();
    }
}
