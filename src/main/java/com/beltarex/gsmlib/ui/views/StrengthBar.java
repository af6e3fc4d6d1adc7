/*
 * TextView whose background is the widget_strength_bar layer drawable. updateBar sets the label
 * text, tints the layer at index 4 and sets that layer's level.
 */
package com.beltarex.gsmlib.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.beltarex.gsmsignalmonitoringpro.R;

public class StrengthBar extends AppCompatTextView {
    public StrengthBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.widget_strength_bar);
    }

    public StrengthBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrengthBar(Context context) {
        this(context, null, 0);
    }

    public void updateBar(String text, int colour, int level) {
        setText(text);

        LayerDrawable bg = (LayerDrawable) getBackground();
        // The cast and index require the background to stay a LayerDrawable with at least five
        // layers.
        Drawable levelDrawable = bg.getDrawable(4);

        levelDrawable.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
        // Drawable levels run from 0 to 10000, and the value is passed on unchanged.
        levelDrawable.setLevel(level);

        // Refreshes drawable state so the changed layer is redrawn.
        drawableStateChanged();
    }
}
