package com.cuboid.cuboidcirclebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the CuboidButton library's round button: a plain button.
 */
public class CuboidButton extends Button {

    public CuboidButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
