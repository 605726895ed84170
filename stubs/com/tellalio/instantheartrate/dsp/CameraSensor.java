package com.tellalio.instantheartrate.dsp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the phone's camera sensor and preview surface, for Robolectric runs only; not part
 * of the app. It turns brightness samples, "t,v" lines as DataStorage writes them, into 176x144
 * preview frames and hands each one, at its time, to Robolectric's shadow camera that HeartBeat
 * opened.
 */
public class CameraSensor {

    static final int FRAME_BYTES = 176 * 144 * 3 / 2;
    /** HeartBeat sums every 25th byte of the luminance plane. */
    static final int SKIP = 25;

    public static List<long[]> read(File csv) throws IOException {
        List<long[]> samples = new ArrayList<long[]>();
        BufferedReader in = new BufferedReader(new FileReader(csv));
        for (String line; (line = in.readLine()) != null; ) {
            String[] tv = line.trim().split(",");
            if (tv.length == 2)
                samples.add(new long[]{Long.parseLong(tv[0]), Long.parseLong(tv[1])});
        }
        in.close();
        return samples;
    }

    /** The preview surface comes up, as the window would make it on a phone. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
    }

    /** A frame whose summed luminance is -value, the sample that HeartBeat makes of it. */
    public static byte[] frame(long value) {
        byte[] frame = new byte[FRAME_BYTES];
        int ylen = FRAME_BYTES * 2 / 3;
        int n = (ylen + SKIP - 1) / SKIP;
        long sum = Math.max(0, Math.min(-value, 255L * n));
        Arrays.fill(frame, 0, ylen, (byte) (sum / n));
        for (int i = 0; i < sum % n; i++)
            frame[i * SKIP]++;
        return frame;
    }

    /** Lets afterMs pass on the main looper, then shows the frame of value to the open camera. */
    public static void show(HeartBeat heartBeat, long afterMs, long value) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        if (heartBeat.camera != null)
            shadowOf(heartBeat.camera).invokePreviewCallback(frame(value));
    }
}
