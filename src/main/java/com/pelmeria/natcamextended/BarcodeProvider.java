/*
 * Runs Play Services barcode detection on camera preview frames and reports each barcode found to
 * the native side. The base class builds the detector by calling initialize on its worker thread,
 * then calls update for each queued preview frame. Each result's box is flipped to a bottom-up y
 * axis, mirrored horizontally for the front camera, and turned into a center point. That point
 * goes to NatCamExtended.UpdateBarcode with the raw value and a remapped format code.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamUtilities;

public class BarcodeProvider extends MetadataProvider {

    /**
     * Created in initialize and read in update, both on the provider's handler thread, so no
     * locking is needed.
     */
    private BarcodeDetector detector;

    public BarcodeProvider (Context context, int format) {
        super(context, format);
    }

    protected void initialize () {
        detector = new BarcodeDetector.Builder(context)
            .setBarcodeFormats(
                Barcode.CODE_39       | Barcode.CODE_93     |
                Barcode.CODE_128      | Barcode.DATA_MATRIX |
                Barcode.EAN_8         | Barcode.EAN_13      |
                Barcode.ITF           | Barcode.QR_CODE     |
                Barcode.PDF417
            ).build();
        if (detector == null)
            NatCamUtilities.LogError("Failed to initialize barcode provider");
    }

    protected void update () {
        // Results come only from a built, operational detector, so until then preview frames pass
        // silently with no callback.
        if (detector == null || !detector.isOperational())
            return;
        SparseArray<Barcode> barcodes = detector.detect(frame);
        for (int i = 0, len = barcodes.size(); i < len; i++) {
            final Barcode barcode = barcodes.valueAt(i);
            // The box's top-left corner is flipped against the renderer height. With height 1000,
            // top 200 and box height 100, the rect gets top 800.
            final RectF rect = normalizeRect(new PointF(barcode.getBoundingBox().left, barcode.getBoundingBox().top),
                                             barcode.getBoundingBox().width(), barcode.getBoundingBox().height());
            // With no current camera the frame is treated as rear-facing, so x is not mirrored.
            final boolean isFront = NatCam.getCamera() != null && !NatCam.isRearFacing(NatCam.getCamera().getIndex());
            // Front-camera frames are mirrored. With renderer width 1000, left 100 and width 200,
            // the center 200 becomes 800.
            final float centerX = isFront ? (NatCam.getRenderer().getWidth() - (rect.left + 0.5f * rect.width())) : rect.left + 0.5f * rect.width();
            // In the flipped coordinates the box runs downward from rect.top, so its center is top
            // minus half the height: 800 - 50 = 750 in the example above.
            NatCamExtended.UpdateBarcode(
                centerX, rect.top - 0.5f * rect.height(),
                rect.width(), rect.height(), System.currentTimeMillis(),
                null, barcode.rawValue, barcodeFormat(barcode.format)
            );
        }
    }

    /**
     * Maps a Play Services format constant to the single-bit code passed to UpdateBarcode, for
     * example QR_CODE to 1. Any value not listed becomes 512.
     */
    private final int barcodeFormat (int barcodeFormat) {
        switch (barcodeFormat) {
            case Barcode.CODE_128:      return 32;
            case Barcode.CODE_39:       return 128;
            case 3:
            case Barcode.EAN_13:        return 2;
            case Barcode.CODE_93:       return 64;
            case Barcode.DATA_MATRIX:   return 8;
            case Barcode.EAN_8:         return 4;
            case Barcode.ITF:           return 256;
            case Barcode.QR_CODE:       return 1;
            case Barcode.PDF417:        return 16;
            default:                    return 512;
        }
    }
}
