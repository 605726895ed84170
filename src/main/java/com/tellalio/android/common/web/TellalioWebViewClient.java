/*
 * Routes URL loads by prefix. http and https go to the WebView, return: ends the activity after
 * reporting its data, window: opens a configured activity, tellalio: hands colon-separated
 * commands to the callback, and openUrl: and any other scheme go out as an ACTION_VIEW intent.
 * Page start, finish and error events are forwarded to the TellalioWebViewClientCallback; an error
 * sets a flag that hides the view when the page finishes. When a callback is set, each page start
 * registers a JSMediator that lets page script hand a string back to a waiting Java thread, which
 * TellalioWebView.executeJavascript reads.
 */
package com.tellalio.android.common.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalio.android.common.Log;

/**
 * Convenience WebViewClient class with some handy built in functionality
 * and designed to handle tellalio: protocol and return: protocol.
 */
public class TellalioWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "TellalioWebViewClient";

    public static final String COM_OPENURL    = "openUrl:";
    public static final String COM_TELLALIO    = "tellalio:";
    public static final String COM_RETURN    = "return:";
    public static final String COM_JAVASCR    = "javascript:";
    public static final String COM_WINDOW    = "window:";



    private Activity activity;
    /**
     * Activity class started for window: URLs; while it is null, those URLs are left to the
     * WebView.
     */
    private Class<?> windowHandlerClass;

    private String logTag = LOG_TAG;
    private TellalioWebViewClientCallback callback;
    /**
     * Set by onReceivedError and cleared in onPageFinished.
     */
    private boolean loadingError = false;
    private boolean logging = false;
    /**
     * Created on the first page start that has a callback and reused for every later page.
     */
    private JSMediator jsMediator;







    /**
     * Constructor method. Only sets the Activity that the webview instance is on.
     *
     * @param activity      Activity that contains the WebView
     */
    public TellalioWebViewClient (Activity activity) {
        this.activity = activity;
    }

    /**
     * Constructor method. Only sets the Activity that the webview instance is on,
     * and the callback listener.
     *
     * @param activity      Activity that contains the WebView
     * @param callback      TellalioWebViewClientCallback listener
     */
    public TellalioWebViewClient (Activity activity, TellalioWebViewClientCallback callback) {
        this( activity );
        setCallback( callback );
    }










    /* PUBLIC API */
    public void setCallback ( TellalioWebViewClientCallback callback ) {
        this.callback = callback;
    }
    public void setLogTag ( String logTag ) {
        this.logTag = LOG_TAG + "." + logTag;
    }
    public void enableLogging ( boolean enable ){
        logging = enable;
    }







    /**
     * Returning true stops the WebView from loading the URL itself; false is returned for http(s)
     * and for window: or unknown URLs that could not be handed off.
     */
    @Override
    public boolean shouldOverrideUrlLoading ( WebView webView, String str ) {

        if ( logging )
            Log.v( logTag, str );

        boolean override = false;

        // Only logged; dispatch continues with any WebView.
        if (!( webView instanceof TellalioWebView ))
            Log.e(LOG_TAG, "Please, provide an TellalioWebView instance as the View parameter!");

        /*
         * Dispatch on the URL prefix. Plain http(s) URLs are left to the WebView,
         * the internal protocols (return:, window:, tellalio:, openUrl:) are handled here.
         */
        if (str.startsWith( "http://" ) || str.startsWith( "https://" )) {
            if ( logging )
                Log.v( logTag, "Normal URL" );

        }
        
        else if (str.startsWith( COM_RETURN )) {
            if ( logging )
                Log.v( logTag, "Return URL" );

            // Example: "return:finish" closes the activity without calling the callback, while
            // "return:42" calls onReturn("42") and then closes it.
            String returnData = str.replace( COM_RETURN, "" );
            if (returnData.equals("finish"))
                activity.finish();
            else {
                if (callback != null)
                    callback.onReturn( returnData );
                activity.finish();
            }
            override = true;
        }
        
        else if (str.startsWith( COM_WINDOW )) {
        	if ( logging )
                Log.v(logTag, "Window URL" );
        	
        	try {
				if (windowHandlerClass != null){
		            Intent windowActivity = new Intent( webView.getContext() , windowHandlerClass );
		            windowActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		            windowActivity.putExtra( "url", str.replace( COM_WINDOW, "" ) );

		            webView.getContext().startActivity( windowActivity );
		            override = true;
				}
			} catch ( Exception e ) {
				Log.e(LOG_TAG, "There was a problem processing a window: url");
			}

        }

        else if (str.startsWith( COM_TELLALIO )) {
            // Example: "tellalio:share:text" gives ["share", "text"]; split drops trailing empty
            // items, and "tellalio:" gives a single empty string.
            final String[] dataArray = str.replace( COM_TELLALIO, "" ).split( ":" );

            if ( logging )
                Log.v( logTag, "Azimio commands cound: %s", dataArray.length );

            if (callback != null)
                callback.onTellalioCommand( dataArray );

            override = true;
        }


        else if (str.startsWith( COM_OPENURL )){
            str = str.replace(COM_OPENURL, "");

            if ( logging )
                Log.v( logTag, "Loading an URL in the system browser: %s", str );

            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( str ) );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            try {
                webView.getContext().startActivity( intent );
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counted as handled even when no activity accepted the intent.
            override = true;
        }
        


        else {
            try {
                if ( logging )
                    Log.v( logTag, "Unknown URL" );

                Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( str ) );
                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                webView.getContext().startActivity( i );
                // Reached only when startActivity succeeds; on failure override stays false and
                // the WebView tries the URL itself.
                override = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return override;
    }

    public void enableWindowTag ( Class clazz ){
    	windowHandlerClass = clazz;
    }

    
    

    @Override
    public void onPageFinished ( WebView view, String url ) {
        // Pushes cookies gathered during the load to persistent storage.
        CookieSyncManager.getInstance().sync();

        // An error during this load hides the view, and clearing the flag lets the next clean load
        // show it again.
        if (loadingError) {
            view.setVisibility( View.INVISIBLE );
            loadingError = false;
        } else
            view.setVisibility( View.VISIBLE );

        if (callback != null)
            callback.onPageFinished( view, url );
    }


    @Override
    public void onPageStarted ( WebView view, String url, Bitmap favicon ) {
        super.onPageStarted( view, url, favicon );

        // The mediator is registered only when a callback exists, so without one executeJavascript
        // falls back to its default result.
        if (callback != null) {
            if (jsMediator == null)
                jsMediator = new JSMediator();
            Log.i(">>>> JS VAR LOADING","Interface added!!");
            // Registered under "JSMediator", the object name that executeJavascript calls in its
            // script.
            view.addJavascriptInterface( jsMediator, JSMediator.CALLBACK_NAME );

            callback.onPageStarted( view, url );
        }
    }




    @Override
    public void onReceivedError ( WebView view, int errorCode, String description, String failingUrl ) {
        super.onReceivedError( view, errorCode, description, failingUrl );

        Log.e(logTag,"Error");
        Log.e(logTag,"Error code  : " + errorCode);
        Log.e(logTag,"Description : " + description);
        Log.e(logTag,"Failing url : " + failingUrl);

        // Recorded for onPageFinished, which decides the view's visibility from it.
        loadingError = true;

        if (callback != null)
            callback.onError( errorCode, description, failingUrl );
    }



    
    
    /*
     * VARIABLE MEDIATOR 
     */
    class JSMediator{
        /**
         * Passes one string from page script to a Java thread: returnVarValue stores it and wakes
         * waiters, and getResult takes it.
         */
        public JSMediator() {}
        public static final String CALLBACK_NAME = "JSMediator";
        /**
         * Called by page script on a WebView thread rather than the UI thread, so access to result
         * goes through the lock.
         */
        @JavascriptInterface
        public void returnVarValue( String result ){
            synchronized ( lock ) {
                this.result = result;
                lock.notifyAll();
            }
        }
        
        /**
         * Waits at most 1000 ms if nothing has arrived, then returns the value or null and clears
         * it, so each value is read once; a value sent after the timeout stays for the next call.
         */
        public String getResult() throws InterruptedException {
            synchronized ( lock ) {
                if ( result == null )
                    lock.wait(1000);
                String r = result;
                result = null;
                return r;
            }
        }
        
        String result;
        Object lock = new Object();
    }
    /**
     * Null until a page start with a callback has created it.
     */
    public JSMediator getMediator(){
        return jsMediator;
    }

}
