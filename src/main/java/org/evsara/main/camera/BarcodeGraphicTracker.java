package org.evsara.main.camera;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode: tells the listener when it first shows and keeps its graphic on the
 * overlay while it is seen.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final BarcodeUpdateListener mListener;

    /**
     * Told of each new barcode, on the detector thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * The context is the listener.
     */
    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        mOverlay = overlay;
        mGraphic = graphic;
        // Throws ClassCastException here when the context doesn't implement BarcodeUpdateListener.
        mListener = (BarcodeUpdateListener) context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // Only notifies; the graphic first shows on the following onUpdate.
        mListener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // The overlay keeps a set, so adding on every update leaves one entry and brings the
        // graphic back after onMissing removed it.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
