/*
 * Extends WebView with JavaScript-enabled settings, back-key history navigation and optional
 * clients that report page events to one TellalioWebViewClientCallback. Every constructor runs
 * init, which applies populateSettings with the cache flag and marks the user agent. standardInit
 * sets up a chrome client for alerts and progress and a TellalioWebViewClient for URL routing. The
 * callback and log tag are stored here and forwarded to that client whenever it exists, so they
 * can be set before or after it is created. executeJavascript asks the page to evaluate an
 * expression and waits on the client's mediator for the answer.
 */
package com.tellalio.android.common.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tellalio.android.common.Log;

import java.io.File;

/**
 * Convenience WebView wrapper with lots of options and built-in tools.
 */
public class TellalioWebView extends WebView {
    private static final String LOG_TAG = "TellalioWebView";

    private String logTag = LOG_TAG;
    private boolean handleBack = true;
    /**
     * Null until enableWebViewClient runs; setParentLogTag, setCallback and executeJavascript
     * check it before use.
     */
    private TellalioWebViewClient webViewClient;
    private TellalioWebViewClientCallback callback;
    /**
     * Starts true, so init applies the cache settings and a later setCacheEnabled(true) changes
     * nothing.
     */
    private boolean enableCache = true;


    private void init () {
        populateSettings( getSettings(), getContext(), enableCache );
        // Set scroll bars visibility
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // The existing agent string gets "(TellalioWebView)" appended directly, with no separating
        // space.
        if (getSettings() != null)
            getSettings().setUserAgentString( getSettings().getUserAgentString() + "(TellalioWebView)" );
    }





    /** CONSTRUCTORS */
    public TellalioWebView (Context context) {
        super(context);
        init();
    }
    public TellalioWebView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public TellalioWebView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }






    /* PUBLIC API */
    public void setParentLogTag ( String log ) {
        // A null suffix restores this view's default tag but leaves the client's tag unchanged; a
        // suffix such as "Main" gives "TellalioWebView.Main" here and "TellalioWebViewClient.Main"
        // on the client.
        if (log == null)
            logTag = LOG_TAG;
        else {
            logTag = LOG_TAG + "." + log;
            if ( webViewClient != null )
                webViewClient.setLogTag( log );
        }
    }

    /**
     * Each call creates a new client, and a callback set earlier through setCallback is handed to
     * it here.
     */
    public void enableWebViewClient ( Activity act ) {
        webViewClient = new TellalioWebViewClient(act);
        if (callback != null)
            webViewClient.setCallback(callback);
        setWebViewClient(webViewClient);
    }
    public void enableWebChromeClient () {
        setWebChromeClient(new WebChromeClient(){

            // Alerts are only logged and confirmed at once, so no dialog appears and the script
            // continues.
            @Override
            public boolean onJsAlert ( WebView view, String url, String message, JsResult result ) {
                Log.d(logTag, message);
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged ( WebView view, int newProgress ) {
                // Progress values from the chrome client run from 0 to 100 and are passed on as a
                // percentage.
                if ( callback != null )
                    callback.onProgress( newProgress );
            }
        });
    }
    
    public void standardInit ( Activity act, String logTag ) {
        if ( logTag != null )
            setParentLogTag( logTag );
        enableWebChromeClient();
        enableWebViewClient( act );
    }


    /**
     * Stored so that a client created later by enableWebViewClient also receives it.
     */
    public void setCallback ( TellalioWebViewClientCallback callback ) {
        this.callback = callback;
        if ( webViewClient != null )
            webViewClient.setCallback( callback );
    }

    /**
     * Enables or disables if we should handle pressing the back key
     *
     * @param handleBack      true or false
     */
    public void setHandleBack ( boolean handleBack ) {
        this.handleBack = handleBack;
    }

    public void setCacheEnabled ( boolean enableCache ) {
        // Settings are reapplied only when the value actually changes.
        if (enableCache != this.enableCache){
            this.enableCache = enableCache;
            populateSettings( getSettings(), getContext(), this.enableCache );
        }
    }


    /**
     * Executes the loadUrl method on the WebView on the UI thread.
     *
     * @param str      Url to load
     */
    public void threadLoad ( String str ) {
        Log.v( logTag, str );

        // Posting to the main looper lets callers on any thread request a load, since WebView
        // calls belong on the UI thread; the load runs later, not before this method returns.
        new Handler( Looper.getMainLooper() ).post( new Runnable() {

            @Override
            public void run () {
                Log.e(">ThreadedUrlLoader<","Loading url on the UI thread. Expeliarmus!");
                loadUrl( str );
            }
        } );
    }


    /**
     * Sets all the WebSetting we want to set.
     *
     * @param webSettings      WebView settings that we want to set
     * @param context         WebView context
     * @param enableCache     Whether the cache and DOM storage should be enabled
     * @return   Modified WebSetings instance
     */
    public static WebSettings populateSettings ( WebSettings webSettings, Context context, boolean enableCache ) {
        if (webSettings == null)
            return null;

        // Allow javascript
        webSettings.setJavaScriptEnabled( true );
        // Allow javascript calls to open a window automatically
        webSettings.setJavaScriptCanOpenWindowsAutomatically( true );

        // Enable cache
        if (enableCache) {
            // A non-null context is needed whenever the cache is enabled.
            File cacheDirectory = new File( context.getCacheDir().getAbsolutePath() );
            Log.i(LOG_TAG, cacheDirectory.getAbsolutePath());

            if ( !cacheDirectory.exists() ) {
                Log.i(LOG_TAG, "Creating cache dir! " + (cacheDirectory.mkdir() ? "Success" : "Failed"));
            }
            // Only the enabled branch touches the cache directory and DOM storage.
            webSettings.setDomStorageEnabled( true );
        }

        // Disable zooming
        webSettings.setSupportZoom( false );

        return webSettings;
    }




    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        // Back is consumed only when handleBack is set and the history has a previous page;
        // otherwise default key handling runs, so back on the first page reaches the activity.
        if (handleBack)
            if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
                goBack();
                return true;
            } else
                return super.onKeyDown( keyCode, event );
        else
            return super.onKeyDown( keyCode, event );
    }




    /**
     * Must match JSMediator.CALLBACK_NAME, the name under which the client registers the mediator.
     */
    final static String MEDIATOR_NAME = "JSMediator";
    public String executeJavascript ( String code, String defaultResult ) {
        // Example: code "document.title" becomes
        // "javascript:JSMediator.returnVarValue(document.title)", so the page passes the value
        // back through the mediator.
        loadUrl( String.format( "javascript:%s.returnVarValue(%s)", MEDIATOR_NAME, code ));
        String result = null;
        try {
            // With no client, or before a page start has created the mediator, nothing waits and
            // defaultResult is returned; otherwise getResult blocks for up to one second.
            if ( webViewClient != null && webViewClient.getMediator() != null )
                result = webViewClient.getMediator().getResult();
        } catch ( InterruptedException e ) {
            e.printStackTrace();
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return result == null ? defaultResult : result;

    }


    public TellalioWebViewClient getTellalioWebViewClient() {
        return webViewClient;
    }


}
