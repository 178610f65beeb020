// Stand-in for the pinch-to-zoom library's ImageMatrixTouchHandler, which no registry serves: one
// finger drags and two fingers pinch-zoom the touched ImageView's image through its matrix.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {

    public static final String TAG = "ImageMatrixTouchHandler";

    private final Matrix matrix = new Matrix();
    private float lastX, lastY, lastSpan;

    /**
     * The context is ignored in this stub, while the library's handler uses it to set up its
     * gesture detection.
     */
    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        ImageView imageView = (ImageView) view;
        // A lifting finger no longer counts, so the image does not jump when it goes.
        int lifting = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int pointers = event.getPointerCount() - (lifting < 0 ? 0 : 1);
        float x = 0, y = 0;
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == lifting) {
                continue;
            }
            x += event.getX(i) / pointers;
            y += event.getY(i) / pointers;
            if (first < 0) {
                first = i;
            } else if (second < 0) {
                second = i;
            }
        }
        float span = second >= 0 ? (float) Math.hypot(event.getX(first) - event.getX(second), event.getY(first) - event.getY(second)) : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(imageView.getImageMatrix());
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                break;
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                if (pointers > 1 && lastSpan > 0) {
                    matrix.postScale(span / lastSpan, span / lastSpan, x, y);
                }
                imageView.setImageMatrix(matrix);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        return true;
    }
}
