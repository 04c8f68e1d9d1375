/*
 * Shows a login web page in a WebView and turns its navigation into app commands. The Callback
 * client inspects each URL. For a login URL, it saves the callsign and password from the query
 * string into UserData and its stored preferences, then queues REAL_LOGIN through InputHandler.
 * Other URL patterns queue POWER_OFF or load the registration page. Every page load carries the
 * stored callsign, a uid from UserData and a random rnd value.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.Random;

public class ADLogin extends WebView{
	boolean show = false;
	InputHandler handler;
	UserData ud;
    WebView myView;    
    Handler mHandler;
    
	public ADLogin(Context context, InputHandler handler, UserData ud) {
		super(context);
		this.handler = handler;
		this.ud = ud;
	    setWebViewClient(new Callback(this));
	    // JavaScript and file access are turned off before the first load.
	    getSettings().setJavaScriptEnabled(false);
	    getSettings().setAllowFileAccess(false);
	    loadUrl("https://www.app-service.example/plogin_am2.php?callsign="+this.ud.getUserPreference("storedcallsign")+"&uid="+this.ud.getIMEIMD5()+"&rnd="+getSeed());
	    myView = this;
	    mHandler = new Handler();
	}
	
    public boolean onTouchEvent(MotionEvent event) {
    	final int action = event.getAction();

    	switch (action) {
    	default:
    	return super.onTouchEvent(event);
    	
    	}
    }


    
    private class Callback extends WebViewClient {  
    	WebView webView;
    	
    	public Callback(WebView wv) {
    		super();
    		webView = wv;
    	}
    	
		public void onPageFinished(WebView view, String url) {
			// Zoom and wide viewport are reset off for every page and turned back on only for URLs
			// containing either of the two matched substrings.
			getSettings().setBuiltInZoomControls(false);
			getSettings().setSupportZoom(false);
			getSettings().setUseWideViewPort(false);
			
			if (url.indexOf("paypal")!=-1) {
				getSettings().setBuiltInZoomControls(true);
				getSettings().setSupportZoom(true);
				getSettings().setUseWideViewPort(true);
			}
			if (url.indexOf("/password")!=-1) {
				getSettings().setBuiltInZoomControls(true);
				getSettings().setSupportZoom(true);
				getSettings().setUseWideViewPort(true);
			}

			
			// Handles the same URL shape as shouldOverrideUrlLoading, so the login is caught in
			// whichever callback sees it.
			if (url.indexOf("callsign")!=-1 && url.indexOf("login=+LOGIN+")!=-1) { 
	    		Map<String, String> udata = ud.getUtility().getQueryMap(url);
	    		ud.setCallsign(udata.get("callsign"));
	    		ud.setPin(udata.get("password"));
	    		ud.setUserPreference("storedcallsign", udata.get("callsign"));
	    		ud.setUserPreference("storedpassword", udata.get("password"));
	    		sendCommand("REAL_LOGIN", "ON");
			}
		}
		
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d("DEBUG", "SHOULDOVERRIDE");
		// Only URLs containing plogin are inspected. "exit" is checked before "register", and both
		// before the login form.
		if (url.indexOf("plogin")!=-1) {
			if (url.indexOf("exit")!=-1) {
				sendCommand("POWER_OFF", "OFF");
				return false;
			}

			else if (url.indexOf("register")!=-1) {
		    	webView.loadUrl("https://www.app-service.example/pregister_am2.php?uid="+ud.getIMEIMD5()+"&rnd="+getSeed());
		    	// Returning true cancels the requested navigation because the registration page is
		    	// loaded in its place.
		    	return true;
			}

			else if (url.indexOf("callsign")!=-1 && url.indexOf("login=+LOGIN+")!=-1) { 
	    		Map<String, String> udata = ud.getUtility().getQueryMap(url);
	    		ud.setCallsign(udata.get("callsign"));
	    		ud.setPin(udata.get("password"));
	    		ud.setUserPreference("storedcallsign", udata.get("callsign"));
	    		ud.setUserPreference("storedpassword", udata.get("password"));
	    		sendCommand("REAL_LOGIN", "ON");
	    		return true;
			}
		}
		
    	// Any other URL is loaded directly into this view.
    	webView.loadUrl(url);

    	return false;
	  }  
	}
	
	
	private String getSeed() {
		   // Seeded from the clock, giving a value from 0 to 99999 that is appended as rnd on each
		   // load.
		   Random generator = new Random(System.currentTimeMillis());
		   return ""+generator.nextInt(100000);
	}

	
    private void sendCommand(String action, String cmd) {
		handler.addCommand(action, cmd);
	}




	public void show(boolean show) {    
	    if (show ) {
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	myView.setVisibility(VISIBLE);
		        	// Reloads the login page each time the view is shown, using the stored
		        	// callsign or an empty string.
		        	myView.loadUrl("https://www.app-service.example/plogin_am2.php?callsign="+ud.getPreference("storedcallsign", "")+"&uid="+ud.getIMEIMD5()+"&rnd="+getSeed());
		        }
	    	});
	    }
	    else {
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	myView.setVisibility(INVISIBLE);
		        }
	    	});
	    }
	}


	public void loadTheUrl(String url) {
		// Appends uid with "?", so url must not already carry a query.
		loadUrl(url+"?uid="+ud.getIMEIMD5());
	}


	public void hide(boolean show) {
		this.show = show;
	}
    
}
