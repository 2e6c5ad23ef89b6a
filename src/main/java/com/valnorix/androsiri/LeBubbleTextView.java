package com.valnorix.androsiri;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A chat bubble: text on a rounded background. Colours are given as colour resource ids.
 */
public class LeBubbleTextView extends TextView {

    public LeBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows text in textColor on a bubble of bubbleColor, at most maxWidth dp wide, with corners
     * of cornerRadius dp.
     */
    public void initChildView(int maxWidth, int textColor, int bubbleColor, int cornerRadius, String text) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(getContext().getColor(bubbleColor));
        bubble.setCornerRadius(cornerRadius * density);
        setBackground(bubble);
        setMaxWidth((int) (maxWidth * density));
        setCurThemeStyle(textColor);
        setText(text);
    }

    public void setCurThemeStyle(int textColor) {
        setTextColor(getContext().getColor(textColor));
    }
}
