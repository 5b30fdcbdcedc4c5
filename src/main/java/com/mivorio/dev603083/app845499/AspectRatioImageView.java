/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio during measurement. The
 * constructor reads a fit-mode bit set, an optional ancestor view id and two ratio multipliers
 * from XML attributes. onMeasure first caps the padded content area at a fraction of that
 * ancestor's size. It then turns the drawable's intrinsic size into one or two exact measure
 * specs. It falls back to plain ImageView measuring when there is no drawable, no fit mode, or no
 * positive intrinsic size on the axis it needs.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// This view will render the image to fit the constraints while preserving the aspect of the image
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is read as bit flags: 0x01 fits width, 0x02 fits height, so a value of 3 sets
        // both and selects the scale-to-fit branch in onMeasure.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 0x02;
        // -1 marks "no ancestor", which turns off the ancestor cap in onMeasure.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Content sizes exclude padding, so they can be zero or negative when padding exceeds the
        // spec size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        View parentView;

        // check if we have a parent
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The walk stops once getParent() returns something that is not a View, such as the
            // view root, so an id that is never found leaves the desired sizes unchanged.
            for (parentView = (View)getParent(); parentView != null; parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null) {
                if (parentView.getId() == parentViewId) {

                    ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
                    if (parentLayout != null) {
                        // A fixed positive layout size is preferred; otherwise the ancestor's last
                        // measured size is used, which can be stale or zero. Example: layout width
                        // 400, widthRatio 0.5, horizontal padding 20 gives w = 180.
                        double w = parentLayout.width > 0 ? parentLayout.width * widthRatio - paddingH : parentView.getMeasuredWidth() * widthRatio - paddingH;
                        double h = parentLayout.height > 0 ? parentLayout.height * heightRatio - paddingV : parentView.getMeasuredHeight() * heightRatio - paddingV;
                        // The cap can only shrink the desired size, and non-positive results are
                        // ignored.
                        if (w > 0 && desiredWidth > w)
                            desiredWidth = w;
                        if (h > 0 && desiredHeight > h)
                            desiredHeight = h;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        // if both axis fixed
        if (d != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                double scale;

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Taking the smaller scale makes the image fit both axes. Example: desired
                    // 300x200 and drawable 100x100 give scale min(3, 2) = 2, so the view measures
                    // 200x200 plus padding.
                    scale = Math.min(Math.abs(desiredWidth / drawableWidth), Math.abs(desiredHeight / drawableHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(drawableWidth * scale + 0.5) + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(drawableHeight * scale + 0.5) + paddingV, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // set the size preserving aspect
                if (fitWidth) {
                    double drawableWidth = d.getIntrinsicWidth();
                    if (drawableWidth > 0) {
                        double drawableHeight = d.getIntrinsicHeight();
                        // Example: desired width 300 and a 150x100 drawable give newHeight = 300 *
                        // 100 / 150 = 200; the + 0.5 then rounds to the nearest pixel.
                        double newHeight = ((desiredWidth * drawableHeight) / drawableWidth);
                        // The original width spec is passed through, so an ancestor cap on width
                        // shortens the computed height but does not narrow the view itself.
                        super.onMeasure(
                                widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingV, MeasureSpec.EXACTLY)
                        );
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else if (fitHeight) {
                    double drawableHeight = d.getIntrinsicHeight();
                    if (drawableHeight > 0) {
                        double drawableWidth = d.getIntrinsicWidth();
                        double newWidth = ((desiredHeight * drawableWidth) / drawableHeight);
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
                                heightMeasureSpec
                        );
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
