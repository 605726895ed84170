/*
 * Wraps android.util.Log with static helpers. Every v/d/i/w/e overload funnels into logIt, which
 * drops messages below Config.Log.LEVEL, builds the tag from Config.Log.TAG plus an optional
 * caller tag, and calls the matching android.util.Log method. The format overloads run
 * String.format before the level check, so formatting is paid for even when the message is then
 * dropped. exception prints a stack trace only while Config.Log.EXCEPTIONS is true.
 */
package com.tellalio.android.common;

public final class Log {
    public final static int VERBOSE = android.util.Log.VERBOSE;
    public final static int DEBUG = android.util.Log.DEBUG;
    public final static int INFO = android.util.Log.INFO;
    public final static int WARNING = android.util.Log.WARN;
    public final static int ERROR = android.util.Log.ERROR;
    /**
     * Android's levels run from VERBOSE (2) to ERROR (6), so using 9 as Config.Log.LEVEL makes
     * logIt drop every message sent through these helpers.
     */
    public final static int SUPPRESS = 9;
    
    static public void v(String text) {
        logIt(VERBOSE, null, text);

    }
    static public void d(String text) {
        logIt(DEBUG, null, text);

    }
    static public void i(String text) {
        logIt(INFO, null, text);
    }

    static public void w(String text) {
        logIt(WARNING, null, text);
    }
    static public void e(String text) {
        logIt(Log.ERROR, null, text);
    }
    
    static public void v(String tag, String text) {
        logIt(VERBOSE, tag, text);
    }
    static public void d(String tag, String text) {
        logIt(DEBUG, tag, text);
    }
    static public void i(String tag, String text) {
        logIt(INFO, tag, text);
    }
    static public void w(String tag, String text) {
        logIt(WARNING, tag, text);
    }
    static public void e(String tag, String text) {
        logIt(Log.ERROR, tag, text);
    }

    
    /**
     * The arguments are formatted here, before logIt decides whether the level passes.
     */
    static public void v(String tag, String format, Object...args) {
        logIt(VERBOSE, tag, String.format(format, args));
    }
    
    
    static public void d(String tag, String format, Object...args) {
        logIt(DEBUG, tag, String.format(format, args));
    }
    static public void i(String tag, String format, Object...args) {
        logIt(INFO, tag, String.format(format, args));
    }
    static public void w(String tag, String format, Object...args) {
        logIt(WARNING, tag, String.format(format, args));
    }
    static public void e(String tag, String format, Object...args) {
        logIt(Log.ERROR, tag, String.format(format, args));
    }
    
    static public void exception(Exception ex)
    {
    	logException(ex);
    	
    }
    
    static private void logException(Exception ex)
    {
    	if(Config.Log.EXCEPTIONS == true)
    	{
    		ex.printStackTrace();
    	}
    	
    }

    static private void logIt(int level, String tag, String text) {
        // Relies on Android's ordering VERBOSE < DEBUG < INFO < WARN < ERROR. For example, with
        // LEVEL = INFO, d() returns here.
        if (level < Config.Log.LEVEL) 
        	return;
        
        String finalTag;
        // A null tag gives "IHR2"; the tag "Graph" gives "IHR2.Graph".
        if (tag == null) {
            finalTag = String.format("%s", Config.Log.TAG);
        } else {
            finalTag = String.format("%s.%s", Config.Log.TAG, tag);
        }
        
        switch(level) {
        case android.util.Log.ERROR:
        	android.util.Log.e(finalTag,text);
        	return;
        case android.util.Log.INFO:
        	android.util.Log.i(finalTag,text);
        	return;
        case android.util.Log.DEBUG:
        	android.util.Log.d(finalTag,text);
        	return;
        case android.util.Log.VERBOSE:
        	android.util.Log.v(finalTag,text);
        	return;
        case android.util.Log.WARN:
        	android.util.Log.w(finalTag,text);
        	return;
        // A level outside the five (e.g. SUPPRESS) can pass the filter but is silently not
        // written.
        default:
        	break;
        }        
    }

}
