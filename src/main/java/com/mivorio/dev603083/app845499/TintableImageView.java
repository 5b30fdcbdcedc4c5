/*
 * Adds state-aware tinting to ImageView by turning a ColorStateList into a color filter. The tint
 * comes from the view's styled tint attribute when it is inflated from XML, or from the static
 * setTintedImage at run time. Both paths store the list in tintList and apply the color for the
 * current drawable state. When the view's state changes, the color is re-applied if the list is
 * stateful, so pressed or selected states show their own colors.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Created without attributes, the view has a null tintList and draws untinted until
     * setTintedImage supplies a list.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyledAttributes(context, attrs, defStyle);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs, int defStyle) {

        if (context == null) {
            return;
        }

        try {
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // A resource id is preferred and resolved through AppCompatResources, which can load
            // color state lists that reference theme attributes on older platforms. Otherwise any
            // inline color value is read.
            int tintListResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

            if (tintListResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintListResId);
            } else {
                tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }

            typedArray.recycle();

            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Re-apply tint if it's stateful
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }


    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry yields 0, a fully transparent color.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }


    /**
     * Replaces the image and the tint together. A srcResId of 0 clears the drawable, and a null
     * tintList removes the color filter. The list is stored on the view, so later state changes
     * re-apply it through drawableStateChanged.
     */
    public static void setTintedImage(TintableImageView tintableImageView, int srcResId, ColorStateList tintList) {
        if (tintableImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        if (srcResId != 0) {
            tintableImageView.setImageResource(srcResId);
        } else {
            tintableImageView.setImageDrawable(null);
        }

        PorterDuff.Mode newMode = PorterDuff.Mode.SRC_IN;

        tintableImageView.tintList = tintList;
        tintableImageView.tintMode = newMode;

        if (tintList != null) {
            final int color = tintList.getColorForState(tintableImageView.getDrawableState(), 0);
            tintableImageView.setColorFilter(color, newMode);
            // invalidate asks for a redraw so the new filter shows without waiting for another
            // change.
            tintableImageView.invalidate();
        } else {
            tintableImageView.clearColorFilter();
        }

    }
}
