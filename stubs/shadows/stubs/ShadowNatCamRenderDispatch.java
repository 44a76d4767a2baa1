// Stand-in for libNatCamRenderDispatch, the native half that runs on Unity's render thread:
// ContextActive answers whether a GL context is current there (true unless set otherwise).
package stubs;

import com.pelmeria.natcam.NatCamRenderDispatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NatCamRenderDispatch.class)
public class ShadowNatCamRenderDispatch {

    public static volatile boolean contextActive = true;

    @Implementation
    protected static boolean ContextActive() {
        return contextActive;
    }
}
