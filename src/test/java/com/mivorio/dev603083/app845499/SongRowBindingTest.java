/*
 * Inflates the song row layout, wraps it in the generated SongRowBinding, and binds an
 * ItemViewModel and a TrackItem by numeric variable id. It checks that the texts, the icon and its
 * SRC_IN red filter come from the model, and that a click passes the root view and the bound track
 * to itemClickListener. It also checks that a long click reaches itemLongClickListener and that a
 * property-change notice makes the binding re-evaluate the title's visibility.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev603083.app845499.databinding.SongRowBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongRowBindingTest {
    @Test
    public void showsTheModelAndHandsClicksToItsListeners() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.song_row, null);
        SongRowBinding binding = new SongRowBinding(null, row);
        ItemViewModel model = new ItemViewModel();
        model.title = "Title";
        model.subtitle = "Subtitle";
        model.iconResId = android.R.drawable.ic_media_play;
        model.iconColor = Color.RED;
        List<Object> clicks = new ArrayList<>();
        model.itemClickListener = (view, item) -> {
            clicks.add(view);
            clicks.add(item);
        };
        model.itemLongClickListener = () -> clicks.add("long");
        TrackItem track = new TrackItem();

        binding.setVariable(8, model);
        binding.setVariable(48, track);
        // executePendingBindings applies the variables right away instead of waiting for the next
        // frame.
        binding.executePendingBindings();

        assertEquals("Title", binding.titleText.getText().toString());
        assertEquals("Subtitle", binding.subtitleText.getText().toString());
        assertEquals(View.VISIBLE, binding.titleText.getVisibility());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(binding.iconView.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), binding.iconView.getColorFilter());

        binding.rootLayout.performClick();
        // The long-click lambda returns the result of clicks.add, which is true, so the long click
        // counts as handled.
        assertTrue(binding.rootLayout.performLongClick());
        // The click adds two entries (view, then track) and the long click adds one, giving three.
        assertEquals(3, clicks.size());
        assertSame(binding.rootLayout, clicks.get(0));
        assertSame(track, clicks.get(1));
        assertEquals("long", clicks.get(2));

        // The binding observes the model: a changed title text hides the title
        model.title = "";
        model.notifyPropertyChanged(10);
        // The change notice only schedules a rebind, so it is run before the visibility is read.
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.titleText.getVisibility());
    }
}
