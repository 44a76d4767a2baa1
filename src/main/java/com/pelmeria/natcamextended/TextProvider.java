/*
 * Runs Play Services text recognition on camera preview frames and reports each recognized text
 * block to NatCamExtended.UpdateText. The base class calls initialize on its worker thread and
 * update for each queued frame. Each block's box is flipped to a y-up axis, mirrored for the front
 * camera and reduced to a center point, then sent with the block's text.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamUtilities;

public class TextProvider extends MetadataProvider {

    private TextRecognizer detector;

    public TextProvider (Context context, int format) {
        super(context, format);
    }

    @Override
    protected void initialize () {
        // Built with default settings, on the provider's handler thread before any update runs.
        detector = new TextRecognizer.Builder(context).build();
        if (detector == null)
            NatCamUtilities.LogError("Failed to initialize text provider");
    }

    @Override
    public void update () {
        if (detector != null && detector.isOperational()) {
            // Each entry is a block of text lines, and only the block's full value is forwarded.
            SparseArray<TextBlock> textBlocks = detector.detect(frame);
            for (int i = 0, len = textBlocks.size(); i < len; i++) {
                TextBlock textBlock = textBlocks.valueAt(i);
                // A new PointF is made here because normalizeRect overwrites the y of the point it
                // receives.
                RectF rect = normalizeRect(new PointF(textBlock.getBoundingBox().left, textBlock.getBoundingBox().top),
                    textBlock.getBoundingBox().width(), textBlock.getBoundingBox().height());
                final boolean isFront = NatCam.getCamera() != null && !NatCam.isRearFacing(NatCam.getCamera().getIndex());
                final float centerX = isFront ? (NatCam.getRenderer().getWidth() - (rect.left + 0.5f * rect.width())) : rect.left + 0.5f * rect.width();
                // The y value is the box center in the flipped coordinates (top minus half
                // height), and no landmark buffer is sent.
                NatCamExtended.UpdateText(
                    centerX, rect.top - 0.5f * rect.height(),
                    rect.width(), rect.height(), System.currentTimeMillis(),
                    null, textBlock.getValue()
                );
            }
        }
    }
}
