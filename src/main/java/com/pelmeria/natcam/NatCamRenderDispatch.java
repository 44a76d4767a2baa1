/*
 * Runs render delegates on the render thread. A delegate dispatched on the recorded render thread
 * while a native context is active runs at once; otherwise it waits in a queue. Invoke records the
 * calling thread's id, then drains the keyed queue and then the plain queue. Keyed dispatch keeps
 * at most one pending delegate per key.
 */
package com.pelmeria.natcam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class NatCamRenderDispatch {

    /*
    Delegates
     */

    public interface RenderDelegate {
        public void Invoke();
    }

    /*
    Interface
     */

    public static void Dispatch(RenderDelegate delegate) {
        // renderThread starts at -1, which no thread id matches, so until Invoke first runs every
        // delegate is queued.
        if (targetThread() && ContextActive()) delegate.Invoke();
        else
            synchronized (queueFence) {
                queue.add(delegate);
            }
    }

    public static void Dispatch(RenderDelegate delegate, int key) {
        synchronized (queueFence) {
            // A key already pending drops the new delegate and keeps the first; keyed delegates
            // run in ascending key order because the map is a TreeMap.
            if (keyedQueue.containsKey(key)) return;
            if (targetThread() && ContextActive()) delegate.Invoke();
            else keyedQueue.put(key, delegate);
        }
    }

    /*
    Implementation
     */

    private static final native boolean ContextActive();

    private final static Object queueFence = new Object();
    private static volatile long renderThread;
    private static List<RenderDelegate> queue = new ArrayList<>();
    private static Map<Integer, RenderDelegate> keyedQueue = new TreeMap<>();

    // Runs all pending delegates on the calling render thread and records that thread
    private final static void Invoke() {
        if (!ContextActive())
            NatCamUtilities.LogVerbose("RenderDispatch failed to invoke because there is no context");
        else {
            // Delegates run while holding queueFence on this thread, so one that dispatches again
            // runs at once instead of changing the lists during iteration.
            renderThread = android.os.Process.myTid();
            synchronized (queueFence) {
                for (RenderDelegate d : keyedQueue.values()) d.Invoke();
                for (RenderDelegate d : queue) d.Invoke();
                queue.clear();
                keyedQueue.clear();
            }

        }
    }

    private static boolean targetThread() {
        return android.os.Process.myTid() == renderThread;
    }

    /*
    Bindings
     */

    static {
        renderThread = -1L;
        // Loads the native library that provides ContextActive.
        System.loadLibrary("NatCamRenderDispatch");
    }
}
