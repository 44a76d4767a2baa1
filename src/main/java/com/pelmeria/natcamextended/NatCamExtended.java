/*
 * Java bridge between the camera preview, the metadata detectors and native code. Enabling
 * detection installs a preview callback on every camera. On its first frame that callback creates
 * one barcode, one face and one text provider, then feeds each frame to all of them. Photos are
 * saved on a separate worker thread, and every result reaches the native library through static
 * native methods.
 */
package com.pelmeria.natcamextended;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDevice;
import com.pelmeria.natcam.NatCamUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NatCamExtended {

    /**
     * Null until the first preview frame with a current camera, then reused for every later frame.
     */
    private static MetadataProvider[] providers;
    private static HandlerThread saveThread;
    private static Handler saveHandler;

    private static String albumName;

    /**
     * Only the first call creates the thread and handler, so saveHandler is set before savePhoto
     * can use it.
     */
    private static void initializeSaveThread () {
        if (saveThread == null) {
            saveThread = new HandlerThread("NatCamSaveThread", 9);
            saveThread.start();
            saveHandler = new Handler(saveThread.getLooper());
        }
    }

    static {
        initializeSaveThread();
    }

    /**
     * Installs or clears the callback on each device index from 0 to getCount() - 1. Passing false
     * stops frames reaching the providers but does not destroy them.
     */
    public static void setDetection (boolean enabled) {
        for (int i = 0; i < NatCamDevice.getCount(); ++i)
            NatCamDevice.getCamera(i).setPreviewCallback(enabled ? MetadataCallback : null);
    }

    /**
     * Writes photo bytes on the save thread using the activity captured at call time. Mode 2 saves
     * through MediaStore and mode 4 saves to an album folder. Any other mode writes nothing and
     * never calls UpdateSave.
     */
    public static void savePhoto (final byte[] photo, final int mode, final int callbackID) {
        final Context context = UnityPlayer.currentActivity;
        saveHandler.post(new Runnable() {
            public void run () {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                try {
                    if (mode == 2) {
                        // The content resolver picks the storage location. The returned URI string
                        // is what UpdateSave reports for mode 2.
                        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        OutputStream stream = context.getContentResolver().openOutputStream(uri);
                        try { stream.write(photo, 0, photo.length); }
                        finally { stream.close(); }
                        UpdateSave(2, uri.toString(), callbackID);
                        NatCamUtilities.LogVerbose("NatCam: Saved photo to gallery: " + uri.toString());
                    }
                    if (mode == 4) {
                        // The folder sits at the top of external storage under albumName, and
                        // mkdirs is a no-op if it already exists.
                        File albumDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/" + albumName);
                        albumDirectory.mkdirs();
                        // Millisecond-resolution timestamps keep names distinct for saves made in
                        // different milliseconds, e.g. photo_2000_01_02_03_04_05_678.png.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                        File photoFile = new File(albumDirectory, "photo_" + dateFormat.format(new Date()) + ".png");
                        FileOutputStream stream = new FileOutputStream(photoFile);
                        try { stream.write(photo, 0, photo.length); }
                        finally { stream.close(); }
                        // Registers the written file's path with MediaStore so it shows in the
                        // gallery; the callback reports the absolute file path.
                        values.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        UpdateSave(4, photoFile.getAbsolutePath(), callbackID);
                        NatCamUtilities.LogVerbose("NatCam: Saved photo to album: " + photoFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Skips frames while no camera is current. Size, format and orientation are read from that
     * camera for every frame.
     */
    private static Camera.PreviewCallback MetadataCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame (byte[] data, Camera camera) {
            if (NatCam.getCamera() != null) {
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                int width = NatCam.getCamera().getPreviewWidth();
                int height = NatCam.getCamera().getPreviewHeight();
                int format = NatCam.getCamera().getFormat();
                int orientation = MetadataProvider.getMetadataOrientation(NatCam.getOrientation());
                // The providers are built once using the format seen on the first frame, and that
                // format stays with each provider's Frame builder afterward.
                providers = (providers == null ? new MetadataProvider[] { new BarcodeProvider(context, format), new FaceProvider(context, format), new TextProvider(context, format)} : providers);
                for (MetadataProvider provider : providers)
                    provider.onFrame(data, width, height, orientation);
            }
        }
    };

    public static void setAlbumName(String name) { albumName = name; }

    /**
     * Implemented in the native library. x and y are the mirrored, y-flipped box center, and
     * timestamp is wall-clock milliseconds.
     */
    public static native void UpdateBarcode(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, String url, int symbology);

    public static native void UpdateFace(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, int id, float eulerZ, float eulerY);

    public static native void UpdateText(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, String content);

    /**
     * Reports a finished save with mode 2 or 4 and the URI or file path that was written.
     */
    private static native void UpdateSave(int mode, String systemPath, int callbackID);

    /**
     * Age in milliseconds of a result stamped with System.currentTimeMillis; a timestamp from 40
     * ms ago returns 40.
     */
    public static long getMetadataTime(long timeStamp) {
        return System.currentTimeMillis() - timeStamp;
    }

    /**
     * Returns false only when Play Services is missing and the error is user-resolvable, showing a
     * notification first. Success and non-resolvable errors both return true.
     */
    public static boolean supportsMetadata () {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (result != ConnectionResult.SUCCESS && GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
            GoogleApiAvailability.getInstance().showErrorNotification(UnityPlayer.currentActivity, result);
            NatCamUtilities.LogError("Barcode and face detection disabled because Play Services is unavailable with reason: " + result);
            return false;
        }
        return true;
    }

    static { System.loadLibrary("NatCamExtended"); }
 }
