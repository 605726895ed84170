/*
 * Robolectric tests of the launcher screen. Each test builds a new Activity and attaches a camera
 * surface, then drives it in one of three ways: by tapping views, by feeding frames from
 * samples/pulse.csv through CameraSensor.show, or by calling the web view's client directly. The
 * assertions check the LCD digits, the heart icon, the graph, the web view's last URL, dialogs and
 * started intents.
 */
package com.tellalio.android.openheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellalio.android.common.Config;
import com.tellalio.android.common.web.TellalioWebView;
import com.tellalio.instantheartrate.dsp.CameraSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OpenHeartActivityTest {

    OpenHeartActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(OpenHeartActivity.class).setup().get();
        // The sensor must be on the preview surface before any test starts the measurement and
        // feeds frames.
        CameraSensor.createSurface((SurfaceView) activity.findViewById(R.id.previewSurface));
    }

    /** Feeds the frames of the samples file from fromMs up to toMs; returns how often the heart changed. */
    int feed(long fromMs, long toMs) throws Exception {
        // Starting at fromMs makes the first delay count from the start of the window; for
        // example, a first frame at 1010 with fromMs 1000 gets a 10 ms delay.
        long last = fromMs;
        int changes = 0;
        // The whole file is read on each call, and frames outside [fromMs, toMs) are skipped.
        for (long[] tv : CameraSensor.read(new File("samples/pulse.csv"))) {
            if (tv[0] >= fromMs && tv[0] < toMs) {
                boolean on = activity.heartOn.getVisibility() == View.VISIBLE;
                CameraSensor.show(activity.heartBeat, tv[0] - last, tv[1]);
                last = tv[0];
                // onBeat flips the heart once per beat, so the count of changes is the count of
                // beats in the window.
                if (on != (activity.heartOn.getVisibility() == View.VISIBLE))
                    changes++;
            }
        }
        return changes;
    }

    /** The LCD's live digits, drawn over its faint "888". */
    TextView digits() {
        // Child 1 of the LCD holds the live digits.
        return (TextView) activity.lcd.getChildAt(1);
    }

    String lcd() {
        return digits().getText().toString();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void startsWithTheMainScreenAndTheResultPage() {
        assertTrue(activity.findViewById(R.id.heartRate_LCD).isShown());
        assertTrue(activity.findViewById(R.id.graph).isShown());
        // Expects the result URL formatted with the test build's version name, 1.0.
        assertEquals(String.format(Config.Result.URL, "1.0"), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void measuresTheBpmAndDrawsThePulse() throws Exception {
        tap(R.id.onOff);
        assertTrue(activity.heartBeat.isRunning());
        assertEquals("---", lcd());
        // After one blink interval the digits are hidden, which shows that the LCD blinks while
        // waiting.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, digits().getVisibility());

        // Twelve seconds of frames must give at least 4 beats and a BPM within 3 of 72.
        assertTrue(feed(1000, 13000) >= 4);
        assertEquals(72, Integer.parseInt(lcd().trim()), 3);
        assertEquals(View.VISIBLE, digits().getVisibility());
        // The page must get the shown BPM, and the beat count must begin with the digit 1.
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:HeartRate.onBpm(" + lcd().trim() + ",1"));
        // Index 99 is nonzero only once at least a hundred points have been drawn.
        assertTrue(activity.graph.ypoints[99] != 0);

        // The second window, from 14 s to 24 s, holds a faster pulse of about 100 BPM, within 4.
        feed(14000, 24000);
        assertEquals(100, Integer.parseInt(lcd().trim()), 4);
        // A direct update of (90, 1500, 3) must show 90 and reach the page as a count of 3.
        activity.heartBeat.onHRUpdate(90, 1500, 3);
        assertEquals("90", lcd().trim());
        assertEquals("javascript:HeartRate.onBpm(90,3)", shadowOf(activity.webView).getLastLoadedUrl());

        tap(R.id.onOff);
        assertFalse(activity.heartBeat.isRunning());
        // Stopping blanks the LCD through showStopped("").
        assertEquals("", lcd());
    }

    @Test
    public void recordsAndSharesTheSamples() throws Exception {
        tap(R.id.onOff);
        tap(R.id.debug_toggleRecording);
        // Frames from 1 s up to 3.1 s span just over 2 s from the first stored sample, shown in
        // whole seconds as "2 s".
        feed(1000, 3100);
        assertEquals("2 s", activity.recordingTime.getText().toString());
        tap(R.id.debug_toggleRecording);

        // After the second toggle, the counter holds the path that ending the recording returned.
        String path = activity.recordingTime.getText().toString();
        assertTrue(path, path.matches(".*/hrData/\\d+_measurement\\.csv"));
        List<String> lines = Files.readAllLines(new File(path).toPath());
        assertTrue(lines.size() > 30);
        // The first stored line is a time and a negative value, separated by a comma.
        assertTrue(lines.get(0).matches("\\d+,-\\d+"));
        // Ending the recording offers the file through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(ShadowLog.getLogsForTag("IHR2.DataStorage").isEmpty());
    }

    @Test
    public void changesTheExposureWithinItsRange() {
        tap(R.id.onOff);
        int min = activity.heartBeat.getExposureMin();
        int max = activity.heartBeat.getExposureMax();
        // The display must read the minimum after one decrease, because a step below the range is
        // refused.
        tap(R.id.debug_decreaseCompensation);
        assertEquals(String.valueOf(min), activity.compensation.getText().toString());
        // max - min + 1 increases are one more than needed to go from min to max, so the last one
        // is refused and the value stays at max.
        for (int i = min; i <= max; i++)
            tap(R.id.debug_increaseCompensation);
        assertEquals(max, activity.heartBeat.getExposureCompensation());
        assertEquals(String.valueOf(max), activity.compensation.getText().toString());
    }

    @Test
    public void showsProgressAndTheDialogOfAFailingPage() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The client is called directly, so no network is needed to show progress and the error.
        client.onPageStarted(activity.webView, "http://x.example/", null);
        assertEquals(View.VISIBLE, activity.loadingProgress.getVisibility());
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://x.example/");
        client.onPageFinished(activity.webView, "http://x.example/");
        assertEquals(View.GONE, activity.loadingProgress.getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_pageNotAvailable_title), shadowOf(dialog).getTitle().toString());
        // The positive button reloads the page and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dispatchesTheLinksOfThePage() {
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A window: link is consumed and starts an intent; building a new screen from that intent
        // must load the link's URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "window:http://w.example/"));
        Intent window = shadowOf(activity).getNextStartedActivity();
        OpenHeartActivity opened = Robolectric.buildActivity(OpenHeartActivity.class, window).setup().get();
        assertEquals("http://w.example/", shadowOf(opened.webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(view, "openUrl:http://o.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A plain https link isn't consumed, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://h.example/"));

        shadowOf(view).setCanGoBack(true);
        // With page history present, back is consumed and goes back exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // A return: link is consumed and finishes the screen.
        assertTrue(client.shouldOverrideUrlLoading(view, "return:done"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsAndRunsScriptsFromTheUiThread() {
        // Here the second argument comes back as the result.
        assertEquals("none", activity.webView.executeJavascript("1", "none"));

        final Thread[] loader = new Thread[1];
        TellalioWebView web = new TellalioWebView(activity) {
            @Override
            public void loadUrl(String url) {
                loader[0] = Thread.currentThread();
            }
        };
        // threadLoad posts the load; after the main looper idles, loadUrl must have run on the
        // test's own thread, which is the main thread under Robolectric.
        web.threadLoad("http://t.example/");
        ShadowLooper.idleMainLooper();
        assertEquals(Thread.currentThread(), loader[0]);
    }

    @Test
    public void promoCommandShowsAndHidesTheBanner() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        ViewGroup bottom = (ViewGroup) activity.findViewById(R.id.bannerHolderBottom);
        // This promo command must show the bottom banner loading the free promo URL at a height of
        // 50.
        client.shouldOverrideUrlLoading(activity.webView,
                "tellalio:promo:%7B%22enabled%22%3Atrue%2C%22top%22%3Afalse%2C%22height%22%3A50%7D");
        assertEquals(View.VISIBLE, bottom.getVisibility());
        WebView promo = (WebView) bottom.getChildAt(0);
        assertEquals(Config.Promo.URL_FREE, shadowOf(promo).getLastLoadedUrl());
        assertEquals(50, promo.getLayoutParams().height);

        // A command without the enable flag must hide the bottom banner again.
        client.shouldOverrideUrlLoading(activity.webView, "tellalio:promo:%7B%22top%22%3Afalse%7D");
        assertEquals(View.GONE, bottom.getVisibility());
    }
}
