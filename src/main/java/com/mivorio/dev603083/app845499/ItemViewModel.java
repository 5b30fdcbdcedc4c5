/*
 * Extends BaseObservable so a data-binding layout can observe it; callers set the public fields
 * directly, and getTitleText hands the title to the layout as a CharSequence.
 */
package com.mivorio.dev603083.app845499;

import android.databinding.BaseObservable;
import android.view.View;

/**
 * The observable model of one song row: its texts, its tinted icon and the listeners that its row
 * click and long click go to.
 */
public class ItemViewModel extends BaseObservable {

    public interface OnItemClickListener {
        void onItemClick(View view, TrackItem item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }

    public String title;
    public String subtitle;
    public int iconResId;
    public int iconColor;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public CharSequence getTitleText() {
        return title;
    }
}
