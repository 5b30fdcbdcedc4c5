/*
 * Binds one list row to an item model: it shows a title, a subtitle and a tinted icon read from
 * the model, hides the title when the model's title text is empty, and passes clicks and long
 * clicks to listeners held on the model. setVariable() stores the model and calls
 * updateRegistration(0, …), so the model's property changes reach onFieldChange() with index 0 and
 * become bits in mDirtyFlags. executeBindings() takes and clears those bits under the lock, and
 * rewrites each group of views only when its mask meets them.
 */
package com.mivorio.dev603083.app845499.databinding;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev603083.app845499.R;
import com.mivorio.dev603083.app845499.TintableImageView;
import com.mivorio.dev603083.app845499.ItemViewModel;
import com.mivorio.dev603083.app845499.TrackItem;

public class SongRowBinding extends ViewDataBinding implements com.mivorio.dev603083.app845499.generated.callback.OnClickListener.Listener, com.mivorio.dev603083.app845499.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private ItemViewModel viewModel;
    private SongRowBinding itemBinding;
    private int position;
    private TrackItem item;
    private long mDirtyFlags = -1;
    public final Guideline guideline;
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;
    public final TextView subtitleText;
    public final TintableImageView iconView;
    public final ConstraintLayout rootLayout;
    public final TextView titleText;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 4);
    }

    public SongRowBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // Of the two observer slots reserved here, slot 0 holds the model registered in
        // setVariable().
        super(bindingComponent, view, 2);
        // Five slots: the guideline is found by id at index 4, and the root and its three bound
        // children by tag at 0 to 3, whose tags are then cleared.
        Object[] bindings = mapBindings(bindingComponent, view, 5, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[4];
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        this.iconView = (TintableImageView) bindings[1];
        this.iconView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.subtitleText = (TextView) bindings[2];
        this.subtitleText.setTag(null);
        setRootTag(view);
        // The callbacks exist before invalidateAll() requests the first pass, which is the only pass
        // that attaches them.
        this.mCallback2 = new com.mivorio.dev603083.app845499.generated.callback.OnLongClickListener(this, 2);
        this.mCallback1 = new com.mivorio.dev603083.app845499.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Field 0 sets bit 1, which every mask contains. Field 2 sets 16, which only the icon mask 81
     * shares, so only the icon is redrawn. Field 10 sets 32, which only the visibility mask 97
     * shares. Any other field returns false and leaves the flags alone.
     */
    private boolean onLabelChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (field == 2) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        } else if (field != 10) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return true;
        }
    }

    private boolean onIconChanged(int field) {
        if (field == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(int index, Object object, int field) {
        switch (index) {
            case 0:
                return onLabelChanged(field);
            case 1:
                return onIconChanged(field);
            default:
                return false;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (8 == variableId) {
            ItemViewModel newViewModel = (ItemViewModel) variable;
            // Re-register the property listener when the observed model changes
            updateRegistration(0, newViewModel);
            this.viewModel = newViewModel;
            // Bit 1 is in every mask in executeBindings(), so even a null model refreshes the text,
            // icon and visibility.
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
        } else if (35 == variableId) {
            this.itemBinding = (SongRowBinding) variable;
        } else if (14 == variableId) {
            // Unboxing means a null value for id 14 throws NullPointerException; the position is
            // stored without scheduling a pass.
            this.position = ((Integer) variable).intValue();
        } else if (48 == variableId) {
            // Bit 8 matches no mask in executeBindings(), so a new item changes no view. It is read
            // only when the row is clicked.
            this.item = (TrackItem) variable;
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            notifyPropertyChanged(48);
            super.requestRebind();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 64 matches every mask in executeBindings() and is the only bit that attaches the
            // listeners.
            this.mDirtyFlags = 64;
        }
        requestRebind();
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
    public final boolean _internalCallbackOnLongClick(int sourceId, View callbackArg_0) {
        // Gives back the model listener's result, which tells the view whether the long press was
        // consumed; with no model, or no listener on it, the press is not consumed. sourceId is
        // not read because each callback is attached to the root only.
        boolean result = false;
        ItemViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            result = true;
        }
        if (result) {
            return viewModel.itemLongClickListener != null ? viewModel.itemLongClickListener.onItemLongClick() : false;
        } else {
            return false;
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // The fields are read at click time, so the current item is passed even if it was set
        // after the last pass; a null item is passed on as is.
        ItemViewModel viewModel = this.viewModel;
        TrackItem item = this.item;
        boolean result = viewModel != null;
        if (result) {
            result = viewModel.itemClickListener != null;
            if (result) {
                viewModel.itemClickListener.onItemClick(callbackArg_0, item);
            }
        }
    }

    @Override
    public final void executeBindings() {
        int titleVisibility;
        String title;
        String subtitle;
        int iconRes;
        int iconColor;
        long dirtyFlags = 0;
        synchronized (this) {
            // Swapping in 0 under the lock and working on the copy means bits set by a change
            // during this pass stay in mDirtyFlags for the next one.
            long pendingFlags = this.mDirtyFlags;
            this.mDirtyFlags = dirtyFlags;
            dirtyFlags = pendingFlags;
        }
        // Reading the field once gives every group in this pass the same model, even if the field
        // is reassigned meanwhile.
        ItemViewModel viewModel = this.viewModel;
        // The masks are unions of bits: 113 = 64|32|16|1 (any view work), 97 = 64|32|1 (title
        // visibility), 65 = 64|1 (title and subtitle text), 81 = 64|16|1 (icon).
        if ((113 & dirtyFlags) != 0) {
            long visibilityFlags = 97 & dirtyFlags;
            if (visibilityFlags != 0) {
                // The title is shown only when the model has non-empty title text
                boolean hasTitle = false;
                if (viewModel != null) {
                    CharSequence textVal = viewModel.getTitleText();
                    // For example, title text that is null or "" gives GONE, and "A" gives
                    // VISIBLE.
                    hasTitle = (textVal == null || "".equals(textVal.toString())) ? false : true;
                }
                if (hasTitle) {
                    dirtyFlags |= 256;
                } else {
                    dirtyFlags |= 128;
                }
                if (hasTitle) {
                    titleVisibility = View.VISIBLE;
                } else {
                    titleVisibility = View.GONE;
                }
            } else {
                titleVisibility = 0;
            }
            if ((65 & dirtyFlags) != 0) {
                if (viewModel != null) {
                    subtitle = viewModel.subtitle;
                    title = viewModel.title;
                } else {
                    subtitle = null;
                    title = null;
                }
            } else {
                subtitle = null;
                title = null;
            }
            if ((dirtyFlags & 81) != 0) {
                if (viewModel != null) {
                    iconColor = viewModel.iconColor;
                    iconRes = viewModel.iconResId;
                } else {
                    iconColor = 0;
                    iconRes = 0;
                }
            } else {
                iconColor = 0;
                iconRes = 0;
            }
        } else {
            // With none of the bits in 113 set, every write below is skipped as well, so these
            // defaults only satisfy definite assignment.
            subtitle = null;
            iconColor = 0;
            iconRes = 0;
            title = null;
            titleVisibility = 0;
        }
        // Worked case: after a field 10 change only 32 is set, so 113 and 97 match and the
        // visibility is reapplied, while 65 and 81 miss and the text and icon keep their current
        // values.
        if ((97 & dirtyFlags) != 0) {
            this.titleText.setVisibility(titleVisibility);
        }
        if ((65 & dirtyFlags) != 0) {
            // With a null model, both views receive null text.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, subtitle);
        }
        if ((81 & dirtyFlags) != 0) {
            // ColorStateList.valueOf() builds a single-color list, so the tint is the same in
            // every state; a null model gives resource 0 and color 0.
            TintableImageView.setTintedImage(this.iconView, iconRes, ColorStateList.valueOf(iconColor));
        }
        // Listeners are attached only on the first full bind
        if ((64 & dirtyFlags) != 0) {
            this.rootLayout.setOnClickListener(this.mCallback1);
            this.rootLayout.setOnLongClickListener(this.mCallback2);
        }
    }
}
