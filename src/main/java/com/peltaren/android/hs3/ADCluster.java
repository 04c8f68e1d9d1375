/*
 * Embeds a remote cluster web page in a WebView and turns certain link taps into commands for the
 * input handler. Every page URL is built from the user's callsign, an MD5 of the PIN and a random
 * atom value, so each load asks for a distinct URL. The Callback inspects each navigation. qrginfo
 * links queue a frequency selection and close the cluster popup, qsledit and external links ask
 * for a separate web page, and internal links switch this view to the logbook page. show(true)
 * fetches the cluster page again each time the view is made visible.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ADCluster extends WebView {
	boolean show;
	WebView myView;
	InputHandler handler;
	Handler mHandler;
	
	public ADCluster(Context c, InputHandler hndl) {
    	super(c);
    	show = false;
    	// handler must be set before the reload below, because the overridden reload reads user
    	// data from it.
    	handler = hndl;
    	
        setWebViewClient(new Callback());
        getSettings().setJavaScriptEnabled(false);
        
        getSettings().setAllowFileAccess(false);
        // reload is overridden, so this call and the loadUrl after it each start a fresh load of
        // the cluster page.
        reload();
        
        loadUrl("https://www.radio-portal.example/phonecluster_hs3.php?c=" + handler.getUserData().getCallsign() +
				"&p=" + handler.getUserData().MD5(handler.getUserData().getPin()) + "&atom=" + Math.random());
        
    	myView = this;
    	
        //Set up the zoom settings so it can zoom out    		    		
		getSettings().setLoadWithOverviewMode(true);	        
		// A wide viewport together with overview mode scales the page to fit the view width at
		// first.
		getSettings().setUseWideViewPort(true);	
		getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		getSettings().setDisplayZoomControls(false);
		getSettings().setSupportZoom(true);	        	
    	
    	mHandler = new Handler(); 
    	setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	int action = event.getAction();
    	switch (action) {       
    	  default:
    		return super.onTouchEvent(event);
    	}
    	
    }
    
    private void sendCommand(String action, String cmd) {
    	handler.addCommand(action, cmd);
    }
    
    public void show(boolean b ) {
    	
    	if (b) {
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        myView.setVisibility(View.VISIBLE);
                        
                        // Each show loads the page again with a new atom value.
                        myView.loadUrl("https://www.radio-portal.example/phonecluster_hs3.php?c=" + handler.getUserData().getCallsign() +
                                "&p=" + handler.getUserData().MD5(handler.getUserData().getPin()) + "&atom=" + Math.random());
                    }
                });
    	} else {
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        myView.setVisibility(View.INVISIBLE);
                    }
                });
    	}
    }
    
    public void hide(boolean b) {
    	show = b;
    }

	/**
	 * Rebuilds the cluster URL instead of reloading the current page, so after an internal jump to
	 * the logbook, reload returns to the cluster page.
	 */
	@Override
	public void reload() {
        loadUrl("https://www.radio-portal.example/phonecluster_hs3.php?c=" + handler.getUserData().getCallsign() +
				"&p=" + handler.getUserData().MD5(handler.getUserData().getPin()) + "&atom=" + Math.random());
	}
	
	
	
	private class Callback extends WebViewClient{ 
        /**
         * The checks are independent, so a URL containing several markers triggers each one. Only
         * the internal case returns early, which skips the qsledit and external checks.
         */
        public boolean shouldOverrideUrlLoading(WebView wview, String newUrl) {
        	
        		if (newUrl.indexOf("qrginfo") != -1) {
        			
        			// The full URL is passed on as the payload.
        			sendCommand("CLUSTER_FREQUENCY_SELECT",newUrl);
        			sendCommand("POPUP_CLUSTER","OFF");
        		}
        		
        		if (newUrl.indexOf("internal") != -1) {
        			wview.loadUrl("https://www.radio-portal.example/mobilelogbook.php?c=" + handler.getUserData().getCallsign() +
							"&p=" + handler.getUserData().MD5(handler.getUserData().getPin()) + "&atom=" + Math.random());
        			return(true);
        		}
        		
        		if (newUrl.indexOf("qsledit") != -1) {
        			sendCommand("OPEN_WEB_PAGE","https://www.radio-portal.example/qsledit.php" );
        		}
        		
        		if (newUrl.indexOf("external") != -1) {
        			sendCommand("OPEN_WEB_PAGE",newUrl);
        		}
        		
                // Returning false lets the WebView load the URL itself, so qrginfo, qsledit and
                // external links also navigate inside this view.
                return(false);
        }
	}    

}
