package com.tellalio.android.common.web;

import android.webkit.WebView;

/**
 * TellalioWebViewClientCallback class provides a simple listener interface used
 * when we want to know when data has been loaded into a view.
 */
public abstract class TellalioWebViewClientCallback {

	abstract public void onPageFinished ( WebView view, String url );
	abstract public void onPageStarted ( WebView view, String url );
	abstract public void onTellalioCommand ( String[] commands );
	abstract public void onProgress ( int percentage );
	abstract public void onError ( int errorCode, String description, String failingUrl );
	abstract public void onReturn ( String str );

}
