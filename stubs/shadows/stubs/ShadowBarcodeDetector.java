// Stand-in for Google Play Services' BarcodeDetector on the phone: operational, and detect returns the
// barcodes that the device is set to see.
package stubs;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.barcode.Barcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {

    public static volatile SparseArray<Barcode> seen = new SparseArray<>();

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        return seen;
    }
}
