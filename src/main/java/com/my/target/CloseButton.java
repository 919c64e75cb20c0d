/*
 * A View that sizes itself to its bitmap, multiplied by the screen density when scaled is set, and
 * stretches the bitmap over whatever size it ends up with.
 */
package com.my.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A view that draws the close icon. The icon is sized in pixels, or in dp when density-scaled.
 */
public class CloseButton extends View {
    @Nullable
    private Bitmap bitmap;
    private boolean scaled;
    @NonNull
    private final Rect dst = new Rect();

    public CloseButton(@NonNull Context context) {
        super(context);
    }

    public void setBitmap(@Nullable Bitmap bitmap, boolean scaled) {
        this.bitmap = bitmap;
        this.scaled = scaled;
        // requestLayout is needed because the measured size depends on the bitmap; invalidate
        // alone would redraw at the old size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (bitmap != null) {
            // For example, a 20×20 bitmap with scaled set at density 2 asks for 40×40; without
            // scaling it asks for 20×20.
            final float factor = scaled ? getResources().getDisplayMetrics().density : 1f;
            width = (int) (bitmap.getWidth() * factor);
            height = (int) (bitmap.getHeight() * factor);
        }
        // resolveSize lets an exact or smaller parent spec override the bitmap size. With no
        // bitmap the view asks for 0×0.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Drawing into the full view rectangle stretches the bitmap when the parent forced a
            // different size.
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, dst, null);
        }
    }
}
