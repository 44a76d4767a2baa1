/*
 * Runs Play Services face detection on camera preview frames and reports each face to
 * NatCamExtended.UpdateFace. The base class calls initialize once on its worker thread and update
 * for each frame. Each face's box gets the same y flip and front-camera x mirroring as the other
 * providers, and is sent with its tracking id and head rotation angles.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamUtilities;

import java.nio.ByteBuffer;
import java.util.List;

public class FaceProvider extends MetadataProvider {

    private FaceDetector detector;
    private ByteBuffer landmarks;

    public FaceProvider (Context context, int format) {
        super(context, format);
    }

    @Override
    public void initialize () {
        // Fast mode without classification or landmarks; tracking is on, so a face keeps the same
        // getId across frames while it stays in view.
        detector = new FaceDetector.Builder(context)
            .setMode(FaceDetector.FAST_MODE)
            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
            .setLandmarkType(FaceDetector.NO_LANDMARKS)
            .setProminentFaceOnly(false)
            .setTrackingEnabled(true)
            .build();
        if (detector == null)
            NatCamUtilities.LogError("Failed to initialize face provider");
    }

    @Override
    public void update () {
        if (detector != null && detector.isOperational()) {
            // The frame was set by checkFrame just before this call, on the same handler thread.
            SparseArray<Face> faces = detector.detect(frame);
            for (int i = 0, len = faces.size(); i < len; i++) {
                Face face = faces.valueAt(i);
                // normalizeRect overwrites the y of the point it is given with the flipped value
                // before building the rect.
                RectF rect = normalizeRect(face.getPosition(), face.getWidth(), face.getHeight());
                // A missing camera counts as rear-facing, so the x coordinate is left unmirrored.
                final boolean isFront = NatCam.getCamera() != null && !NatCam.isRearFacing(NatCam.getCamera().getIndex());
                final float centerX = isFront ? (NatCam.getRenderer().getWidth() - (rect.left + 0.5f * rect.width())) : rect.left + 0.5f * rect.width();
                // eulerZ and eulerY are the face's rotation angles as given by the detector. The y
                // value is the box center, since the box runs down from the flipped top.
                NatCamExtended.UpdateFace(
                    centerX, rect.top - 0.5f * rect.height(),
                    rect.width(), rect.height(), System.currentTimeMillis(),
                    serializeLandmarks(face.getLandmarks(), landmarks), face.getId(),
                    face.getEulerZ(), face.getEulerY()
                );
            }
        }
    }

    private final ByteBuffer serializeLandmarks (List<Landmark> landmarks, ByteBuffer outLandmarks) {
        if (outLandmarks != null) {
            for (Landmark landmark : landmarks) {}
        }
        return outLandmarks;
    }
}
