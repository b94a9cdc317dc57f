/*
 * ImageView that enables drawing on every constructor path and otherwise draws as ImageView does.
 */
package com.quamerix.mipade.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawableImageView extends ImageView {
    private static final String TAG = DrawableImageView.class.getName();

    public DrawableImageView(Context context) {
        this(context, null);
    }

    public DrawableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableImageView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        // Clearing the will-not-draw flag makes the framework call onDraw even when no background
        // is set.
        setWillNotDraw( false );
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
    }

}
