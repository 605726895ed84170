package com.tellalio.android.common.web;

/**
 * This class can be used to provide code wrappers for the JavaScript code.
 * Build the wrapper classes on top of it.
 */
public abstract class JavaScriptWrapper {
	
	private String prefix;
	private TellalioWebView webView;
	private boolean enabled = false;
	

	/**
	 * Used to instantiate the basics for the wrapper
	 * 
	 * @param webView				WebView used to load JavaScript code
	 * @param prefix				Prefix function that we call (call on some module)
	 * @param enabled				Is the wrapper enabled
	 */
	public JavaScriptWrapper( TellalioWebView webView, String prefix, boolean enabled ){
		if (webView == null)
			throw new NullPointerException("TellalioWebView must be set when initializing the wrapper.");
		
		this.prefix = prefix;
		this.webView = webView;
		this.enabled = enabled;
	}
	

	/**
	 * This method will try and execute a JavaScript function. It also improves on the standard API by accepting a generic
	 * arguments array and forwarding it into the function we're trying to execute.
	 * 
	 * @param function				Function that we want to execute
	 * @param arguments				Optional arguments for the function
	 */
	public void run( String function, Object ... arguments ) {
		if ( enabled )
			if (arguments != null && arguments.length != 0)
				execute( String.format( function, arguments ) );
			else 
				execute( function );
	}
	

	/**
	 * This is the simple function for running a code. Avoid raw code calls.<br>
	 * Does not support arguments. 
	 * 
	 * @param function			Function that we want to execute
	 */
	public void run( String function ) {
		if ( enabled )
			if ( function != null && function.length() > 0)
				execute( function );
	}




	/** 
	 * Executing the code
	 * 
	 * @param function 			Function that we want to execute
	 */
	private void execute ( String function ) {
		getWebView().loadUrl( "javascript:" + getPrefix() + function );
	}


	/**
	 * Sets the prefix for the wrapper
	 * @param prefix		The prefix to use when calling the code
	 */
	public void setPrefix ( String prefix ) {
		this.prefix = prefix;
		
	}
	
	/**
	 * Returns the prefix for the wrapper
	 * @return		The prefix to call on javascript functions
	 */
	public String getPrefix () {
		return prefix == null ? "" : prefix;
	}
	
	

	/**
	 * Sets the WebView to use
	 * @param webView		WebView used to evaluate JavaScript
	 */
	public void setWebView ( TellalioWebView webView ) {
		this.webView = webView;
	}

	/**
	 * Gets the WebView to use
	 * @return			WebView
	 */
	public TellalioWebView getWebView () {
		return webView;
	}
	
	



	/**
	 * Enables (true) or disables (false) the Javascript evaluation engine
	 * 
	 * @param enabled		True if the engine is enabled and false otherwise
	 */
	public void setEnabled ( boolean enabled ) {
		this.enabled = enabled;
	}

	/**
	 * Returns true if the JavaScript evaluation engine is enabled and false otherwise
	 * 
	 * @return			True if the engine is enabled and false otherwise
	 */
	public boolean getEnabled () {
		return enabled;
	}

}
