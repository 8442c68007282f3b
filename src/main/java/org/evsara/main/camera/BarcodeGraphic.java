/*
 * Draws one tracked barcode on the overlay. The detector thread hands in each newer barcode
 * through updateItem, and the UI thread draws the latest one as a box with its value.
 */
package org.evsara.main.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a box around a barcode and its value.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint mPaint = new Paint();
    /**
     * Volatile because updateItem runs on the detector thread while draw runs on the UI thread.
     */
    private volatile Barcode mBarcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(4.0f);
        mPaint.setTextSize(36.0f);
    }

    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so the null check and the drawing use the same barcode even if
        // updateItem swaps it meanwhile.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        // One Paint serves both calls, so the style switches from outline for the box to fill for
        // the text.
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(barcode.displayValue, rect.left, rect.bottom, mPaint);
    }
}
