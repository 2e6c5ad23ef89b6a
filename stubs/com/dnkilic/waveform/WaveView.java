/*
 * Each state call stores an amplitude fraction and posts a redraw; onDraw plots a sine scaled to
 * that fraction of half the height.
 */
package com.dnkilic.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Stand-in for the dnkilic WaveView library: one wave line, high while speech is heard, lower
 * when paused, low when ended and flat when stopped.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float amplitude;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(33, 150, 243));
    }

    public void initialize(DisplayMetrics displayMetrics) {
        paint.setStrokeWidth(2 * displayMetrics.density);
        show(0.1f);
    }

    public void speechStarted() {
        show(1f);
    }

    public void speechPaused() {
        show(0.4f);
    }

    public void speechEnded() {
        show(0.1f);
    }

    public void stop() {
        show(0f);
    }

    private void show(float newAmplitude) {
        amplitude = newAmplitude;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        Path wave = new Path();
        wave.moveTo(0, middle);
        for (int x = 0; x <= getWidth(); x += 4) {
            wave.lineTo(x, middle - (float) (amplitude * middle * Math.sin(x / 20.0)));
        }
        canvas.drawPath(wave, paint);
    }
}
