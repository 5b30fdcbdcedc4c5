package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws in the system insets by
 * filling the insets bounds with {@link #scrim}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect tempBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the ScrimInsetsFrameLayout styleable, so all three layouts share the same attributes.
     * Only the first is read, as the scrim, and nothing is drawn until insets arrive.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, so later changes to the passed Rect do not move the strips.
        this.insets = new Rect(insets);
        //scrim doesn't need draw if it's null
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not also pad for them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the scrim covers child content.
        super.draw(canvas);
        // skip if the insets haven't been set
        // to prevent scrim from being drawn on first frame
        int width = getWidth();
        int height = getHeight();
        // The side strips run only between the top and bottom strips, so the corners are drawn
        // once. With a 1080x1920 view, top inset 63 and bottom inset 126, the top strip covers y
        // 0–63, the bottom y 1794–1920, and the sides y 63–1794.
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Offsets the scroll so the strips stay on the view's edges while content scrolls.
            // restoreToCount below undoes it.
            canvas.translate(getScrollX(), getScrollY());
            // Draw the top inset scrim
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw the bottom inset scrim
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw the left inset scrim
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Draw the right inset scrim
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);


        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws of this view while it is attached.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            // Cleared so the drawable holds no reference to the detached view.
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Interface for classes interested in inset changes
     */
    public interface OnInsetsCallback {
    }
}
