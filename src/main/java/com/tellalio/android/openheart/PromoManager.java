/*
 * Shows a web-view promo banner in one of two host layouts, picked by a JSON parameter string. The
 * constructor empties both holders; manage parses the string into a PromoViewParams, then either
 * builds a new web view in the chosen holder at the requested height and loads the fixed URL, or
 * hides that holder. Parse failures fall back to defaults.
 */
package com.tellalio.android.openheart;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellalio.android.common.web.TellalioWebView;

import org.json.JSONObject;

public class PromoManager {
	
	private String defaultUrl;
	private LinearLayout top, bottom; 
	
	public PromoManager(LinearLayout topView, LinearLayout bottomView, String url) {
		top = topView;
		bottom = bottomView;
		defaultUrl = url;		
		top.removeAllViews();
		bottom.removeAllViews();
	}
	
	
	
	/**
	 * {"enabled":true, 
	 * "top":true, 
	 * "height": 100 
	 * }
	 */
	public boolean manage(String webParams, Activity act) {
		// If the JSON is malformed, the defaults remain (enabled false, top true), so a bad string
		// hides the top holder.
		PromoViewParams params = new PromoViewParams(webParams);	
		if (params.enabled) {		
			addPromoView (params.top?top:bottom, act, params.height, defaultUrl);
		} else {
			if (params.top) {
				top.setVisibility(View.GONE);
			} else {
				bottom.setVisibility(View.GONE);
			}
		}
		return true;
	}
	
		
	/**
	 * Clearing the old children means repeated calls keep at most one promo web view per holder.
	 */
	private void addPromoView(LinearLayout parent, Activity act, int height, String url) {
		if (parent.getChildCount()>0) {
			parent.removeAllViews();
		}
		TellalioWebView promo = new TellalioWebView(act);
		promo.enableWebChromeClient();
		promo.enableWebViewClient(act);
		promo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
		promo.setBackgroundColor(Color.TRANSPARENT);
		parent.addView(promo);
		// Visibility is restored because an earlier disabled call may have set this holder to
		// GONE.
		parent.setVisibility(View.VISIBLE);
		promo.loadUrl(url);
		
	}
	
	class PromoViewParams {
	    public static final String PARAM_ENABLED = "enabled"; //boolean
	    public static final String PARAM_HEIGHT = "height"; //number of pixels
	    public static final String PARAM_WIDTH = "widht"; //number of pixels
	    public static final String PARAM_TOP = "top"; //boolean
	    public static final String PARAM_URL = "url";
	    
	    
	    public int width = ViewGroup.LayoutParams.FILL_PARENT; //number of pixels
	    public int height = 80; //number of pixels	    
	    public boolean top = true; //boolean
	    public boolean enabled = false;   
	    /**
	     * This is a non-static inner class, so it reads the enclosing manager's defaultUrl.
	     */
	    public String url = defaultUrl;
	   
	  
	    
	    PromoViewParams(String webParams) {
	    	try {    		
		    	JSONObject params = new JSONObject(webParams);
		    	if (params.has(PARAM_ENABLED)) {
		    		// getBoolean throws on a non-boolean value, which ends parsing there: keys
		    		// read earlier stay set and later ones keep their defaults.
		    		this.enabled = params.getBoolean(PARAM_ENABLED);
		    	}
		    	if (params.has(PARAM_HEIGHT)) {
		    		// optInt keeps the current 80 px when the value is not numeric.
		    		this.height = params.optInt(PARAM_HEIGHT, this.height);
		    	}
		    	if (params.has(PARAM_TOP)) {
		    		this.top = params.getBoolean(PARAM_TOP);
		    	}	
		    	
	    	} catch(Exception e ) {
	    		e.printStackTrace();
	    	}
	    }	    
	}
}
