// Stand-in for Google Play Services' FaceDetector on the phone: operational, and detect returns the
// faces that the device is set to see.
package stubs;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Face;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    public static volatile SparseArray<Face> seen = new SparseArray<>();

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        return seen;
    }
}
