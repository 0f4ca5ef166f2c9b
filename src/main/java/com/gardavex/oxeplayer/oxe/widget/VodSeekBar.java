/*
 * A plain SeekBar subclass that adds only the two-argument constructor used when the bar is
 * inflated from an XML layout.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 点播进度条
 */
public class VodSeekBar extends SeekBar {

    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
