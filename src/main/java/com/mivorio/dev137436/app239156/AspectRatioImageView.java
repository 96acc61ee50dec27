/*
 * Measures an image at the full width offered by its parent and a height of width times a stored
 * ratio. setAspectRatio must be called before layout for the ratio to apply.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as its cell, with its height from an aspect ratio such as "16:9".
 */
public class AspectRatioImageView extends ImageView {

    private float ratio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(String aspectRatio) {
        String[] parts = aspectRatio.split(":");
        // The ratio is height over width: "16:9" gives 9/16 = 0.5625. A string without a colon
        // throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        ratio = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 (never set) or below keeps the ImageView's own measuring.
        if (ratio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width 320 with ratio 0.5625 measures 320 by 180. The spec's mode is not checked, so its
        // size is used as the width under any mode.
        setMeasuredDimension(width, Math.round(width * ratio));
    }
}
