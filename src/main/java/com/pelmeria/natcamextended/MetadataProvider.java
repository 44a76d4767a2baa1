/*
 * Base class for detectors that consume camera preview frames on a dedicated HandlerThread. The
 * constructor starts the thread and queues initialize, so the subclass detector exists before any
 * frame runs. onFrame is called from the preview callback and queues work that rebuilds or reuses
 * a Frame in checkFrame, then calls the subclass update. The frame field is read and written only
 * on the handler thread, while buffer lives on the calling thread.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.google.android.gms.vision.Frame;
import com.pelmeria.natcam.NatCam;

import java.nio.ByteBuffer;

public abstract class MetadataProvider {

    private HandlerThread thread = new HandlerThread("NatCamMetadataThread", 9);
    /**
     * Wraps the caller's array rather than a copy (ByteBuffer.wrap shares it), so reusing one
     * array lets a single Frame see each new preview image.
     */
    protected Frame frame;
    private Handler handler;
    /**
     * Last array passed to onFrame, compared by reference to spot when the camera switches to a
     * different buffer.
     */
    private byte[] buffer;
    private int format;
    protected Context context;

    public MetadataProvider (Context context, int format) {
        thread.start();
        this.context = context;
        this.format = format;
        handler = new Handler(thread.getLooper());
        // Posted without a token, so removeCallbacksAndMessages(this) in onFrame never drops it,
        // and it always runs before the first update.
        handler.post(new Runnable() {
            @Override
            public void run () {
                initialize();
            }
        });
    }

    public final void onFrame (final byte[] data, final int width, final int height, final int orientation) {
        // A different array discards all queued frames (the pending initialize stays) and clears
        // the Frame that wraps the old array.
        if (buffer != data) {
            handler.removeCallbacksAndMessages(this);
            handler.post(new Runnable() {
                @Override
                public void run () {
                    frame = null;
                }
            });
        }
        buffer = data;
        // Tagged with this as the token so a later buffer change can cancel it. The uptime given
        // is now, so it runs in order behind earlier posts.
        handler.postAtTime(new Runnable() {
            @Override
            public void run () {
                checkFrame(data, width, height, orientation);
                update();
            }
        }, this, SystemClock.uptimeMillis());
    }

    /**
     * Keeps the cached Frame only while width, height and rotation still match. Any change, or a
     * null left by onFrame, builds a new Frame around data with the provider's format.
     */
    private void checkFrame (final byte[] data, final int width, final int height, final int orientation) {
        if (frame != null && (frame.getMetadata().getWidth() != width || frame.getMetadata().getHeight() != height || frame.getMetadata().getRotation() != orientation))
            frame = null;
        frame = (frame == null ? new Frame.Builder().setImageData(ByteBuffer.wrap(data), width, height, format).setRotation(orientation).build() : frame);
    }

    protected abstract void initialize ();

    protected abstract void update ();

    /**
     * Bit 3 marks a canted orientation, and the low three bits index a four-entry table, so they
     * must be 0 to 3. Orientation 1 gives 3, and orientation 9 (canted, index 1) gives 1; indexes
     * 0 and 2 are the same either way.
     */
    public static int getMetadataOrientation(byte orientation) {
        boolean canted = (orientation >> 3) == 1;
        orientation &= 7;
        int[] orientations = new int[] { 0, canted ? 1 : 3, 2, canted ? 3 : 1 };
        return orientations[orientation];
    }

    /**
     * Converts a top-left-origin point to a y-up origin using the renderer height, mutating
     * origin. The returned rect's top is the flipped y and its bottom is that value plus height.
     */
    public static RectF normalizeRect (PointF origin, float width, float height) {
        float cameraHeight = NatCam.getRenderer().getHeight();
        origin.y = cameraHeight - origin.y;
        return new RectF(origin.x, origin.y, origin.x + width, origin.y + height);
    }
}
