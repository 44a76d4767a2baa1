// Stand-in for libNatCamExtended, the native half that passes detection and save results into
// Unity: each call is logged under the tag "Unity", as what Unity receives.
package stubs;

import android.util.Log;

import com.pelmeria.natcamextended.NatCamExtended;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(NatCamExtended.class)
public class ShadowNatCamExtended {

    /**
     * Only position, size, value and symbology are logged, and the timestamp and landmarks buffer
     * are dropped, so no test here can check them.
     */
    @Implementation
    protected static void UpdateBarcode(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, String url, int symbology) {
        Log.i("Unity", "UpdateBarcode(" + x + ", " + y + ", " + width + ", " + height + ", " + url + ", " + symbology + ")");
    }

    @Implementation
    protected static void UpdateFace(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, int id, float eulerZ, float eulerY) {
        Log.i("Unity", "UpdateFace(" + x + ", " + y + ", " + width + ", " + height + ", " + id + ", " + eulerZ + ", " + eulerY + ")");
    }

    @Implementation
    protected static void UpdateText(float x, float y, float width, float height, long timestamp, ByteBuffer landmarks, String content) {
        Log.i("Unity", "UpdateText(" + x + ", " + y + ", " + width + ", " + height + ", " + content + ")");
    }

    @Implementation
    protected static void UpdateSave(int mode, String systemPath, int callbackID) {
        Log.i("Unity", "UpdateSave(" + mode + ", " + systemPath + ", " + callbackID + ")");
    }
}
