/*
 * Checks NatCamRecorder from two sides. First, that start and stop change NatCam.frameHook only on
 * a render pass, with the encoder thread starting and ending around them. Second, that an
 * encoder's drain and release write a track to the muxer's file. The second test builds the codec
 * and muxer by hand and leaves the encoder's own loop out.
 */
package com.pelmeria.natcamprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class NatCamRecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The phone's H.264 encoder, here one that passes its input through
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    private static Thread encoderThread() {
        // Finds the recorder's worker by its thread name among live threads, and null means no
        // such thread is running.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("NatCam Video Encoder")) return thread;
        return null;
    }

    @Test
    public void recordingStartsAndStopsOnTheRenderThread() throws Exception {
        final NatCamRecorder recorder = new NatCamRecorder();
        final String path = new File(folder.getRoot(), "clip.mp4").getAbsolutePath();
        // The two rounds check that the same recorder can start again after it has stopped.
        for (int recording = 0; recording < 2; recording++) {
            // Called with no GL context current, start leaves NatCam.frameHook null, and the
            // recorder becomes the hook only on the next render pass.
            TestHost.offRenderThread(() -> recorder.start(path, 640, 480, 30, 4000000));
            assertNull(NatCam.frameHook);
            TestHost.renderThread();
            assertSame(recorder, NatCam.frameHook);
            final Thread encoder = encoderThread();
            assertNotNull(encoder);
            // seenFrame stays false until the hook's onFrame is called, here with 3 and 1000L.
            assertFalse(recorder.seenFrame());
            NatCam.frameHook.onFrame(3, 1000L);
            assertTrue(recorder.seenFrame());
            // Like start, stop clears the hook only on the following render pass, and after that
            // the encoder thread must end within the 5 second join.
            recorder.stop();
            TestHost.renderThread();
            assertNull(NatCam.frameHook);
            encoder.join(5000);
            assertFalse(encoder.isAlive());
        }
    }

    @Test
    public void drainMuxesTheOutputAndReleaseFinishesTheFile() throws Exception {
        final MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 640, 480), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The pass-through codec gets one 6-byte input at time 0, then an empty buffer flagged end
        // of stream at 33000. This gives one output frame followed by the end flag.
        int input = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(input).put(new byte[] { 0, 0, 0, 1, 101, 42 });
        codec.queueInputBuffer(input, 0, 6, 0, 0);
        input = codec.dequeueInputBuffer(0);
        codec.queueInputBuffer(input, 0, 0, 33000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        final File file = new File(folder.getRoot(), "drained.mp4");
        final NatCamRecorder recorder = new NatCamRecorder();
        recorder.muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The anonymous encoder empties initialize, frameAvailable and run, so only
        // NatCamEncoder's drainEncoder and release are exercised.
        final NatCamEncoder encoder = new NatCamEncoder() {
            @Override public void initialize(NatCamRecorder.RecorderConfig config) { }
            @Override public void frameAvailable(long timestamp) { }
            @Override public void run() { }
        };
        // drainEncoder reaches the muxer through this weak reference to the recorder.
        encoder.recorder = new WeakReference<>(recorder);
        encoder.encoder = codec;
        encoder.bufferInfo = new MediaCodec.BufferInfo();
        // With true and the end-of-stream buffer already queued, draining adds the output's track
        // to the muxer as track 0.
        encoder.drainEncoder(true);
        assertEquals(0, encoder.trackIndex);
        encoder.release();
        // Release drops the codec reference and leaves a non-empty file, which shows the muxer has
        // written its output.
        assertNull(encoder.encoder);
        assertTrue(file.length() > 0);
    }
}
