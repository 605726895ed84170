/*
 * The launcher Activity ties a camera-driven HeartBeat measurement to its display. HeartBeat
 * reports through the BeatListener callbacks: start, beat, sample, stop and errors. Each callback
 * updates the LCD, the heart icon or the graph, and each beat also goes to the result web page
 * through ResultWrapper. onCreate must run first, since it finds every view, builds HeartBeat on
 * the preview surface and loads the page. ResultCallback turns web view events into the loading
 * indicator, an error dialog and promo commands for PromoManager. The debug controls toggle sample
 * recording in DataStorage and step the camera's exposure compensation.
 */
package com.tellalio.android.openheart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.tellalio.android.common.Config;
import com.tellalio.android.common.DataStorage;
import com.tellalio.android.common.Log;
import com.tellalio.android.common.graph.GraphTwo;
import com.tellalio.android.common.web.JavaScriptWrapper;
import com.tellalio.android.common.web.TellalioWebView;
import com.tellalio.android.common.web.TellalioWebViewClientCallback;
import com.tellalio.android.openheart.view.LCD;
import com.tellalio.instantheartrate.dsp.BeatListener;
import com.tellalio.instantheartrate.dsp.HeartBeat;

import java.net.URLDecoder;

/**
 * The launcher screen: the measurement with its LCD, heart and graph, the debug controls, the
 * result page and the promo banners.
 */
public class OpenHeartActivity extends Activity implements BeatListener {

    private static final String LOG_TAG = "OpenHeartActivity";
    /**
     * The blink period handed to lcd.blink while waiting for the first beat; a steady value is
     * always shown after lcd.blink(0).
     */
    private static final int BLINK_INTERVAL = 500;

    HeartBeat heartBeat;
    LCD lcd;
    GraphTwo graph;
    View heartOn, heartOff, onOff, loadingProgress;
    TextView recordingTime, compensation;
    TellalioWebView webView;
    ResultWrapper result;
    PromoManager promoManager;
    /**
     * Time stamp of the first sample stored in the current recording, or 0 before one arrives;
     * onSample counts the shown seconds from it.
     */
    long recordingStart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        CookieSyncManager.createInstance(this);

        lcd = findViewById(R.id.heartRate_LCD);
        graph = findViewById(R.id.graph);
        heartOn = findViewById(R.id.heart_on);
        heartOff = findViewById(R.id.heart_off);
        loadingProgress = findViewById(R.id.loading_progress);
        recordingTime = findViewById(R.id.debug_recordingTime);
        compensation = findViewById(R.id.debug_compensation);
        findViewById(R.id.debug).setVisibility(Config.Build.DEBUG ? View.VISIBLE : View.GONE);
        // The LCD stays dim until a measurement starts.
        lcd.setDim(true);

        heartBeat = new HeartBeat(findViewById(R.id.previewSurface));
        // Every HeartBeat callback below arrives on this Activity.
        heartBeat.setBPMListener(this);

        onOff = findViewById(R.id.onOff);
        onOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the measurement is toggled here; the button's look changes later, in
                // onHBStart and in showStopped.
                if (heartBeat.isRunning())
                    heartBeat.stop();
                else
                    heartBeat.start();
            }
        });
        findViewById(R.id.debug_toggleRecording).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataStorage storage = DataStorage.get(OpenHeartActivity.this);
                if (storage.isRunning()) {
                    // Whatever end returns replaces the seconds counter; in the tests it is the
                    // path of the saved CSV file.
                    recordingTime.setText(storage.end(true, null, true));
                } else {
                    // Cleared so that onSample takes the first sample of the new recording as time
                    // zero.
                    recordingStart = 0;
                    storage.start();
                }
            }
        });
        findViewById(R.id.debug_increaseCompensation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCompensation(1);
            }
        });
        findViewById(R.id.debug_decreaseCompensation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCompensation(-1);
            }
        });

        promoManager = new PromoManager(findViewById(R.id.bannerHolderTop),
                findViewById(R.id.bannerHolderBottom), Config.Promo.URL_FREE);

        webView = findViewById(R.id.webView);
        webView.standardInit(this, LOG_TAG);
        webView.setCallback(new ResultCallback());
        // A window: link on the page starts a new instance of this screen, which loads the link's
        // URL from its "url" extra below.
        webView.getTellalioWebViewClient().enableWindowTag(OpenHeartActivity.class);
        result = new ResultWrapper(webView);

        // A URL passed in the intent wins over the result page; with neither a URL nor
        // Config.Result.ENABLED, no page is loaded.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        } else if (Config.Result.ENABLED) {
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // The result URL is a format filled with the package's version name, for example
                // "1.0" under the tests.
                webView.loadUrl(String.format(Config.Result.URL, version));
            } catch (Exception e) {
                // If the version can't be read, the error is logged and no page is loaded.
                Log.exception(e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause keeps the measurement from running in the background; the stopped
        // state then reaches the screen through onHBStop.
        if (heartBeat.isRunning())
            heartBeat.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The web view sees the key first, for example back moves back in its page history; the
        // Activity's default runs only when the web view doesn't consume the key.
        return webView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    void changeCompensation(int step) {
        int value = heartBeat.getExposureCompensation() + step;
        // A step out of range is refused but the current value is still shown, for example at the
        // minimum a -1 step leaves the value unchanged.
        if (value >= heartBeat.getExposureMin() && value <= heartBeat.getExposureMax())
            heartBeat.setExposureCompensation(value);
        compensation.setText(String.valueOf(heartBeat.getExposureCompensation()));
    }

    void showProgress(boolean show) {
        // Returns when the indicator is already in the requested state, so the show or hide
        // animation doesn't replay.
        if (show == (loadingProgress.getVisibility() == View.VISIBLE))
            return;
        loadingProgress.startAnimation(AnimationUtils.loadAnimation(this,
                show ? R.anim.progress_show : R.anim.progress_hide));
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void showHeart(boolean on) {
        // Exactly one of the two heart images is visible; INVISIBLE keeps both in the layout so
        // the swap doesn't move anything.
        heartOn.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        heartOff.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shared by a normal stop, which passes an empty text, and by both error callbacks, which pass
     * "Err".
     */
    void showStopped(String text) {
        lcd.blink(0);
        lcd.setValue(text);
        lcd.setDim(true);
        showHeart(false);
        onOff.setBackgroundResource(R.drawable.monitor_state_off);
    }

    /** HeartBeat hands the number of beats counted so far and the BPM. */
    @Override
    public void onBeat(int countTotal, int bpm) {
        lcd.blink(0);
        lcd.setDim(false);
        lcd.setValue(bpm);
        // Flips the heart on each beat, so it alternates between on and off from beat to beat.
        showHeart(heartOn.getVisibility() != View.VISIBLE);
        // The page receives the BPM first and the beat count second, as
        // HeartRate.onBpm(bpm,count).
        result.showBpm(bpm, countTotal);
    }

    @Override
    public void onHBError() {
        showStopped("Err");
    }

    @Override
    public void onHBStart() {
        lcd.setValue("---");
        lcd.setDim(false);
        lcd.blink(BLINK_INTERVAL);
        onOff.setBackgroundResource(R.drawable.monitor_state_on);
    }

    @Override
    public void onHBStop() {
        showStopped("");
    }

    @Override
    public void onCameraError() {
        showStopped("Err");
    }

    @Override
    public void onSample(long timeStamp, float sample) {
        graph.addPoint(timeStamp, sample);
        // The counter updates only when AddSample returns true and a recording runs; for example,
        // a first stored sample at 1000 ms and a later one at 3050 ms show 2050 / 1000 = "2 s".
        if (DataStorage.AddSample(timeStamp, (int) sample) && DataStorage.get(this).isRunning()) {
            if (recordingStart == 0)
                recordingStart = timeStamp;
            recordingTime.setText((timeStamp - recordingStart) / 1000 + " s");
        }
    }

    @Override
    public void onValidRR(long timeStamp, int rr) {
        // Valid RR intervals are only logged.
        Log.v(LOG_TAG, "RR %d ms at %d", rr, timeStamp);
    }

    /** Hands each new reading to the result page. */
    class ResultWrapper extends JavaScriptWrapper {
        ResultWrapper(TellalioWebView webView) {
            // "HeartRate." is put before each call, so showBpm runs HeartRate.onBpm(bpm,count) on
            // the page.
            super(webView, "HeartRate.", Config.Result.ENABLED);
        }

        void showBpm(int bpm, int countTotal) {
            run("onBpm(%d,%d)", bpm, countTotal);
        }
    }

    class ResultCallback extends TellalioWebViewClientCallback {
        @Override
        public void onPageFinished(WebView view, String url) {
            showProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url) {
            showProgress(true);
        }

        @Override
        public void onTellalioCommand(String[] commands) {
            // Commands come as a name followed by its argument; the i + 1 bound keeps a trailing
            // name without an argument from being read.
            for (int i = 0; i + 1 < commands.length; i++) {
                if ("promo".equals(commands[i])) {
                    try {
                        // The argument is URL-decoded as UTF-8 before PromoManager gets it; any
                        // failure is logged and the loop goes on.
                        promoManager.manage(URLDecoder.decode(commands[i + 1], "UTF-8"), OpenHeartActivity.this);
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }
            }
        }

        @Override
        public void onProgress(int percentage) {
            // Any value below 100 shows the indicator; 100 hides it.
            showProgress(percentage < 100);
        }

        @Override
        public void onError(int errorCode, String description, String failingUrl) {
            // The positive button reloads the page; the negative one has no listener and only
            // closes the dialog.
            new AlertDialog.Builder(OpenHeartActivity.this)
                    .setTitle(R.string.alert_pageNotAvailable_title)
                    .setPositiveButton(R.string.alert_pageNotAvailable_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            webView.reload();
                        }
                    })
                    .setNegativeButton(R.string.alert_pageNotAvailable_negative, null)
                    .show();
        }

        /** TellalioWebViewClient ends the screen after this. */
        @Override
        public void onReturn(String str) {
            // Only logs the value.
            Log.i(LOG_TAG, "return: " + str);
        }
    }
}
