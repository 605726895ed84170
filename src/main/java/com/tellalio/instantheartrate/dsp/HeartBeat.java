/*
 * Turns camera preview frames into heart-rate samples: each frame's bytes are summed at a stride,
 * negated, and passed with a millisecond timestamp both to the BeatListener and to an
 * HRProcessorRealTime, whose heart-rate and RR callbacks come back here and are forwarded to the
 * same listener. The camera is opened only once the preview surface exists, so start() sets
 * startRequest and surfaceCreated retries the start if the surface arrived later. Buffered preview
 * callbacks are looked up by reflection; when available, a pool of preview buffers is queued and
 * every frame's buffer is handed back after use. stop() turns the torch off, clears running and
 * releases the camera, and destroying the surface also releases it.
 */
package com.tellalio.instantheartrate.dsp;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tellalio.android.common.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class HeartBeat implements Camera.PreviewCallback, HRListener {

    BeatListener listener = null;
    HRProcessorRealTime hrProcessor = new HRProcessorRealTime();
    Flashlight flashLight = new Flashlight();
    int lightIntensity = 0;
    int redIndex = 0;

    private int skipSamples = 25; // stride used when summing the luminance bytes of a frame

    SurfaceHolder.Callback getPreviewSurfaceCallback() {

        return new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before the retry below so the surface check in startCamera passes.
                previewSurfaceValid = true;
                try {
                    // Carries out a start that was requested before the surface existed; the flag
                    // is then cleared so a later surface recreation does not restart on its own.
                    if (startRequest)
                        start();
                    startRequest = false;
                } catch (Exception e) {

                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                try {
                    // Cleared first so startCamera refuses to reopen the camera until the surface
                    // comes back.
                    previewSurfaceValid = false;
                    stopCamera();
                } catch (Exception e) {

                }
            }

        };
    }

    public void setBPMListener(BeatListener listener) {
        this.listener = listener;
    }

    boolean running = false;
    boolean startRequest = false;
    boolean previewSurfaceValid = false;
    Camera camera = null;


    @Override
    public void onPreviewFrame(byte[] data, Camera dummyCamera) {
        // The timestamp comes from the monotonic nanoTime clock converted to milliseconds, for
        // example 5,000,000,000 ns becomes 5000 ms.
        long now = System.nanoTime();
        lastTime = now;
        long timestamp = now / (1000 * 1000);

        if (running) {
            addSample(data, timestamp);
        }

        // The buffer is returned even when not running, so the camera keeps a free buffer to fill.
        returnBuffer(data);

    }

    long lastTime = 0;

    boolean useCameraLed = true;
    boolean oldCameraApi = false;

    public HeartBeat(SurfaceView previewSurface) {
        // Resolves the reflective camera methods before any camera is opened, since startCamera
        // depends on them.
        preinit();

        this.previewSurface = previewSurface;

        previewSurface.setDrawingCacheEnabled(true);
        previewSurface.getRootView().setDrawingCacheEnabled(true);

        previewSurfaceHolder = previewSurface.getHolder();
        previewSurfaceHolder.addCallback(getPreviewSurfaceCallback());
        hrProcessor.setHrListener(this);
    }


    public void loadSettings(SharedPreferences settings) {
    }


    public void saveSettings(SharedPreferences settings) {
    }


    int isDroidStored = 0; //0 means undetected. 1 means the phone is a droid. -2 means no.

    Method setPreviewCallbackWithBuffer;
    Method addCallbackBuffer;

    boolean cameraOpen = false;

    /**
     * Sums every skip-th byte in the first two thirds of the buffer; for a 300-byte buffer and
     * skip 25 that is indices 0, 25, ..., 175, eight bytes in all.
     */
    public int analyze(byte[] buff, int skip) {
        int len = buff.length;
        int ylen = len * 2 / 3;

        int total = 0;

        for (int i = 0; i < ylen; i += skip) {

            // Masking reads each byte as 0..255 instead of the signed -128..127.
            total += buff[i] & 0xff;

        }

        return total;
    }

    /**
     * Synchronized so samples reach the listener and processor one at a time; the sum is negated
     * so a drop in frame brightness shows as a rise in the sample.
     */
    public synchronized int addSample(byte[] buff, long time) {
        int ya = analyze(buff, skipSamples);
        int vala = -ya; // Inverted sample value
        if (listener != null) {
            listener.onSample(time, vala);
        }
        // The processor gets the same inverted value and timestamp as the listener.
        hrProcessor.addSample(time, vala);
        return 0;
    }

    public void setLooserRules(boolean looseRules) {

    }

    SurfaceView previewSurface;
    private SurfaceHolder previewSurfaceHolder;

    private void preinit() {
        try {
            // If either lookup fails the field stays null and the code falls back to the plain
            // setPreviewCallback path.
            setPreviewCallbackWithBuffer = android.hardware.Camera.class.getMethod("setPreviewCallbackWithBuffer", new Class[]{Camera.PreviewCallback.class});
            addCallbackBuffer = android.hardware.Camera.class.getMethod("addCallbackBuffer", new Class[]{byte[].class});

        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
    }

    void allocatePreviewBuffers() {
        // Without the buffer API, or when oldCameraApi is set, no buffers are queued.
        if (addCallbackBuffer == null || oldCameraApi) return;
        Camera.Parameters p = camera.getParameters();
        Camera.Size ps = p.getPreviewSize();
        int bytesPerPixel = 2; //Use the largest possible. Since we are using YUV, the real value is 1.5
        // For the 176x144 preview set in startCamera this gives 176*144*2 = 50688 bytes per
        // buffer.
        int buffSize =
                ps.height *
                        ps.width *
                        bytesPerPixel;

        // A failing invoke is ignored and the loop goes on, so fewer buffers may end up queued.
        for (int i = 0; i < 13; i++) { // Try up to 13 buffers
            try {
                addCallbackBuffer.invoke(camera, new byte[buffSize]);
            } catch (Exception e) {
            }
        }
    }

    void returnBuffer(byte[] buff) {
        // On the plain callback path frames are not queued buffers, so nothing is handed back.
        if (addCallbackBuffer == null || oldCameraApi) return;
        try {
            addCallbackBuffer.invoke(camera, buff);
        } catch (Exception e) {
        }
    }

    private void setPreviewCallback() {
        // Prefers the buffered callback, which needs buffers queued through
        // allocatePreviewBuffers.
        if (setPreviewCallbackWithBuffer != null && oldCameraApi == false) {
            try {
                setPreviewCallbackWithBuffer.invoke(camera, this);
            } catch (Exception e) {
            }
        } else {
            camera.setPreviewCallback(this);
        }
    }

    public int getExposureMin() {
        int ret = 0;
        try {
            Camera.Parameters p = camera.getParameters();
            ret = p.getMinExposureCompensation();
        } catch (Exception e) {
        }
        return ret;
    }

    public int getExposureMax() {
        int ret = 0;
        try {
            Camera.Parameters p = camera.getParameters();
            ret = p.getMaxExposureCompensation();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns true on success.
     */
    boolean startCamera() {
        // Refuses to open before the surface is created; start() has already set startRequest so
        // surfaceCreated will try again.
        if (!previewSurfaceValid) {
            return false;
        }
        // An already open camera is reused as is.
        if (camera != null) {
            return true;
        }
        try {
            camera = Camera.open();

            Camera.Parameters params = camera.getParameters();

            try {
                camera.setPreviewDisplay(previewSurfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A small preview size keeps the number of bytes summed per frame low.
            params.setPreviewSize(176, 144);
            camera.setParameters(params);

            // The torch is set in its own try, so a rejection only resets params from the camera
            // and setup continues.
            try {
                if (useCameraLed) {
                    params.set("flash-mode", "torch");
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                // Re-reading the parameters stops the rejected value from being sent again by the
                // later setParameters calls.
                params = camera.getParameters();
            }

            try {
                params.set("focus-mode", "infinity");
                // Exposure compensation is set to the lowest value the camera reports.
                params.setExposureCompensation(params.getMinExposureCompensation());
                Log.i("HeartBeat", " >>> MinExposureCompensation :: " + params.getMinExposureCompensation());
                camera.setParameters(params);
            } catch (Exception e) {
                params = camera.getParameters();

                Log.i("HeartBeat", "Could not set focus or exposureCompensation");
            }
            // The frame rate is set only for models matched by isDroid.
            if (isDroid()) {
                params.setPreviewFrameRate(20);
            }

            camera.setParameters(params);

            // The callback and buffers are set up before startPreview so frames are delivered from
            // the start.
            setPreviewCallback();
            allocatePreviewBuffers();

            camera.startPreview();
            camera.setErrorCallback(new Camera.ErrorCallback() {

                @Override
                public void onError(int error, Camera camera) {

                }
            });
            cameraOpen = true;
        } catch (Exception ex) {
            // A partly opened camera is released and cleared, so a later call opens a fresh one.
            try {
                camera.release();
            } catch (Exception e) {
            }
            camera = null;
            listener.onCameraError();
            return false;
        }

        // Frames are processed as soon as the preview runs.
        running = true;// Start processing immediately...
        return true;
    }


    public void setExposureCompensation(int com) {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setExposureCompensation(com);
            camera.setParameters(params);
        } catch (Exception e) {
        }
    }


    public int getExposureCompensation() {
        int com = 0;
        try {
            Camera.Parameters params = camera.getParameters();
            com = params.getExposureCompensation();
        } catch (Exception e) {
        }

        return com;
    }

    /**
     * Resets the processor so earlier samples do not carry over; it returns true in every case,
     * and failure is reported only through onCameraError.
     */
    public boolean start() {
        try {
            hrProcessor.reset();
            startRequest = true;
            if (startCamera()) {
                setFlash(true);
                camera.startPreview();

                // Autofocus with an empty callback is requested only when Build.DEVICE matches
                // this string.
                if (Build.DEVICE.equals("SCH-I800") == true) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }

                running = true;

                if (listener != null) {
                    listener.onHBStart();
                }
            } else if (listener != null) {
                listener.onCameraError();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            if (listener != null) {
                listener.onCameraError();
            }
        }

        return true;
    }


    /**
     * Sets the camera's flash mode and then the Flashlight helper; if setParameters throws, the
     * helper is not called.
     */
    private void setFlash(boolean state) {
        try {
            Camera.Parameters params = camera.getParameters();
            if (state) {
                params.set("flash-mode", "torch");
            } else {
                params.set("flash-mode", "off");
            }

            camera.setParameters(params);

            flashLight.setFlashlightEnabled(state);
        } catch (Exception e) {
        }

    }

    /**
     * A detected result is cached in isDroidStored; on FROYO and later it returns false without
     * caching. Otherwise it matches models containing "droid" or "milestone".
     */
    boolean isDroid() {
        if (isDroidStored != 0) {
            return (isDroidStored == 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return false;
        }

        try {
            String model = Build.MODEL.toLowerCase();
            if (model.contains("droid") || model.contains("milestone")) {
                isDroidStored = 1;
                return true;
            }
        } catch (Exception ex) {
        }

        isDroidStored = -2;
        return false;
    }


    /**
     * Clears startRequest first so a later surfaceCreated does not restart measuring.
     */
    public void stop() {
        startRequest = false;
        try {
            setFlash(false);
            running = false;


            stopCamera();

            if (listener != null) {
                listener.onHBStop();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void stopCamera() {
        // Cleared first so frames arriving during teardown are not processed.
        running = false;
        try {
            if (camera == null) return;
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block clears the camera even if release threw, so startCamera opens a
            // new one next time.
            cameraOpen = false;
            camera = null;

        }
    }


    /**
     * True only while a camera is held and processing is on.
     */
    public boolean isRunning() {
        return camera != null && running;
    }

    @Override
    public void onHRUpdate(int bpm, int length, int beats) {
        if (listener != null) {
            listener.onBeat(beats, bpm);
        }
    }


    @Override
    public void onValidRR(long timestamp, int value) {
        if (listener != null) {
            listener.onValidRR(timestamp, value);
        }
    }

}
