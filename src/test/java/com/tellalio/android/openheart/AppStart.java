package com.tellalio.android.openheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellalio.android.common.graph.GraphTwo;
import com.tellalio.instantheartrate.dsp.CameraSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start under Robolectric, kept out of the default test run: the README's start command
 * runs it. It shows the launcher Activity, then runs the steps of -Dsteps (default
 * onOff,frames,onOff): a view id is tapped, "frames" feeds the camera with the frames of the
 * -Dsamples file, "back" presses the back key, and a link (tellalio:, window:, return:, openUrl:,
 * http:) goes to the web view's client as a click on the page would. It prints what the screen
 * shows as it changes and saves it after each step to target/screen-<step>.png. Pages load as far as this machine reaches
 * them: a failing one reports its error to the web view's client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    OpenHeartActivity activity;
    Map<String, String> shown = new LinkedHashMap<String, String>();
    String pageLoaded;

    @Test
    public void start() throws Exception {
        activity = Robolectric.buildActivity(OpenHeartActivity.class).setup().get();
        CameraSensor.createSurface((SurfaceView) activity.findViewById(R.id.previewSurface));
        show();
        String[] steps = System.getProperty("steps", "onOff,frames,onOff").split(",");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            System.out.println("> " + step);
            if (step.equals("frames")) {
                feed(new File(System.getProperty("samples", "samples/pulse.csv")));
            } else if (step.equals("back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (step.contains(":")) {
                WebView view = activity.webView;
                if (!activity.webView.getTellalioWebViewClient().shouldOverrideUrlLoading(view, step))
                    view.loadUrl(step);
            } else {
                activity.findViewById(activity.getResources().getIdentifier(step, "id", activity.getPackageName())).performClick();
            }
            ShadowLooper.idleMainLooper();
            show();
            System.out.println("  graph points: " + points(activity.graph));
            save(new File("target/screen-" + (i + 1) + ".png"));
        }
    }

    void feed(File samples) throws Exception {
        List<long[]> tv = CameraSensor.read(samples);
        for (int i = 0; i < tv.size(); i++) {
            CameraSensor.show(activity.heartBeat, i == 0 ? 0 : tv.get(i)[0] - tv.get(i - 1)[0], tv.get(i)[1]);
            show();
        }
    }

    /** Prints each thing on the screen whose state has changed. */
    void show() {
        load();
        TextView lcd = (TextView) activity.lcd.getChildAt(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent started = shadowOf(activity).getNextStartedActivity();
        state("LCD", lcd.getText() + ((lcd.getCurrentTextColor() >>> 24) < 255 ? " (dim)" : ""));
        state("heart", activity.heartOn.getVisibility() == View.VISIBLE ? "heart_on" : "heart_off");
        state("web view", shadowOf(activity.webView).getLastLoadedUrl());
        state("loading progress", activity.loadingProgress.getVisibility() == View.VISIBLE ? "shown" : "hidden");
        state("dialog", dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : "none");
        state("recording", activity.recordingTime.getText().toString());
        state("compensation", activity.compensation.getText().toString());
        state("banner top", banner((ViewGroup) activity.findViewById(R.id.bannerHolderTop)));
        state("banner bottom", banner((ViewGroup) activity.findViewById(R.id.bannerHolderBottom)));
        state("screen", activity.isFinishing() ? "finishing" : "open");
        if (started != null)
            System.out.println("  started: " + started + " " + started.getExtras());
    }

    void state(String name, String value) {
        if (!String.valueOf(value).equals(shown.put(name, String.valueOf(value))))
            System.out.println("  " + name + ": " + value);
    }

    String banner(ViewGroup holder) {
        if (holder.getVisibility() != View.VISIBLE || holder.getChildCount() == 0)
            return "none";
        return shadowOf((WebView) holder.getChildAt(0)).getLastLoadedUrl();
    }

    /** The web view's page load, as far as this machine reaches the page. */
    void load() {
        WebView view = activity.webView;
        String url = shadowOf(view).getLastLoadedUrl();
        if (url == null || url.equals(pageLoaded) || !url.startsWith("http"))
            return;
        pageLoaded = url;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        try {
            new URL(url).openStream().close();
        } catch (Exception e) {
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
        }
        client.onPageFinished(view, url);
    }

    static int points(GraphTwo graph) {
        int n = 0;
        while (n < graph.ypoints.length && graph.ypoints[n] != 0)
            n++;
        return n;
    }

    void save(File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + png);
    }
}
