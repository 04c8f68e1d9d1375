/*
 * A white scrolling panel that shows chat text read-only. appendText adds text to a TextView
 * inside a vertical LinearLayout and then scrolls to the end. show changes visibility through a
 * Handler, so it can be called off the UI thread. hide only records a flag and leaves the screen
 * unchanged.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ADChat extends ScrollView {
	boolean show;
	Context context;
	ScrollView myView;
	InputHandler handler;
	Handler mHandler;
	TextView chatView;
	
    public ADChat(Context c, InputHandler hndl) {
    	super(c);
    	show = false;
    	context = c;
    	handler = hndl;
    	
    	myView = this;
    	// The Handler binds to the looper of the thread running the constructor, so posted
    	// visibility changes run on that thread.
    	mHandler = new Handler();

    	setBackgroundColor(Color.WHITE);
    	
    	LinearLayout ll = new LinearLayout(c);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	
    	
    	chatView = new TextView(c);    	
    	chatView.setMovementMethod(new ScrollingMovementMethod());
    	ll.addView(chatView);
    	// A ScrollView allows only one direct child, so the text view is wrapped in the layout.
    	myView.addView(ll);

    	
    	chatView.setTextColor(Color.BLACK);
    	chatView.setTextSize(11);
    	
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	int action = event.getAction();
    	// Every action falls through to ScrollView's own handling.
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
    
    public void appendText(String chat, String style) {
    	
    	if (chatView != null) {
	    	chatView.append(chat);
	    	// Posting delays the scroll until after the appended text has been laid out, so
	    	// getBottom already includes the new lines.
	    	chatView.post(new Runnable(){
	        	 public void run() {
	        		// scrollTo, not fullScroll: fullScroll moves the focus away from the chat input.
	        		scrollTo(0, chatView.getBottom());
	        	}});
    	}
    }
    
    public void hide(boolean b) {
    	// Only the flag changes; visibility is left as it is.
    	show = b;
    }

}
