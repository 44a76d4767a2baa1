// Stand-in for Google Play Services' TextRecognizer on the phone: operational, and detect returns the
// text blocks that the device is set to see.
package stubs;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.gms.vision.text.TextBlock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextRecognizer.class)
public class ShadowTextRecognizer {

    public static volatile SparseArray<TextBlock> seen = new SparseArray<>();

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected SparseArray<TextBlock> detect(Frame frame) {
        return seen;
    }
}
