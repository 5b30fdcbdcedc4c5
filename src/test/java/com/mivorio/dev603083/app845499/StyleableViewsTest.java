/*
 * Builds custom views from Robolectric attribute sets and checks that each view acts on its own
 * attribute values. AspectRatioImageView is measured both inside and outside the ancestor it
 * names. ScrimInsetsFrameLayout receives insets and is drawn onto a canvas that records
 * rectangles. TintableImageView's color filter is compared with one built from its tint attribute.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The views read their attributes at the indexes of R.styleable (res/values/attrs_views.xml). */
@RunWith(RobolectricTestRunner.class)
public class StyleableViewsTest {
    /**
     * A created, not resumed, activity serves only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void aspectRatioImageViewFitsBothSidesWithinItsAncestorsRatiosOrWithoutItsAncestorWithinTheSpec() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is the one the image names in parentView, and the ancestor's 400x300 size is the
        // base for its ratios.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "fitWidth|fitHeight")
                .addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.parentView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // With both fit flags set, the smaller scale wins: the width allows 200/200 = 1 and the
        // height 75/100 = 0.75.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        ancestor.addView(image);

        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // Limit 200x75 (400 * 0.5, 300 * 0.25); the 200x100 image scales by 0.75.
        assertEquals(150, image.getMeasuredWidth());
        assertEquals(75, image.getMeasuredHeight());

        // In a shown window without its ancestor the walk stops at the root: no limit, scale 2.
        AspectRatioImageView lost = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "fitWidth|fitHeight")
                .addAttribute(R.attr.parentView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        lost.setImageDrawable(drawable);
        // Setting the view as an activity's content attaches it to a window, so the ancestor walk
        // can reach the root.
        Robolectric.setupActivity(Activity.class).setContentView(lost);
        lost.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // With no limit, the 400-wide spec sets the scale: 400/200 = 2, so the height is 100 * 2 =
        // 200.
        assertEquals(400, lost.getMeasuredWidth());
        assertEquals(200, lost.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80FF0000").build());
        // Insets are 10 on the left, 20 on top, 0 on the right and 40 at the bottom.
        layout.fitSystemWindows(new Rect(10, 20, 0, 40));
        layout.layout(0, 0, 100, 200);
        final List<Rect> drawn = new ArrayList<>();
        // The canvas records each rect passed to drawRect instead of drawing it, storing a copy so
        // later changes to the passed Rect cannot alter the record.
        layout.draw(new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(new Rect(rect));
            }
        });

        // Expected order: top strip 0 to 20, bottom strip 160 to 200 (200 - 40), a 10-wide left
        // strip between them, and a zero-width right strip at x = 100 because the right inset is
        // 0.
        assertEquals(Arrays.asList(new Rect(0, 0, 100, 20), new Rect(0, 160, 100, 200),
                new Rect(0, 20, 10, 160), new Rect(100, 20, 100, 160)), drawn);
    }

    @Test
    public void tintableImageViewTintsWithItsTintAttribute() {
        TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF00FF00").build());

        // The tint attribute ends up as an SRC_IN color filter with the same color.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }
}
