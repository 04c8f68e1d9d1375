/*
 * A single-line, pale-yellow text field for typing chat messages. Pressing Enter queues a
 * CHATENTER command with an empty payload and hides the soft keyboard. The typed text is not part
 * of the command and is read back through getChatText. Visibility changes from show are posted to
 * a Handler, and appendText and the two-argument setText edit the field's content.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ADChatInput extends EditText {
	boolean show;
	Context context;
	EditText myView;
	EditText chatInput;
	InputHandler handler;
	Handler mHandler;
	InputMethodManager imm;
	
    public ADChatInput(Context c, InputHandler hndl) {
    	super(c);
    	show = false;
    	context = c;
    	handler = hndl;
    	// Self-reference used inside the listener classes below.
    	chatInput = this;	
    	mHandler = new Handler();

    	// This background is replaced by the pale yellow set below, because the later call wins.
    	setBackgroundColor(Color.BLACK);
    	// This is a one-argument call, so it goes to EditText's own setText and not to the
    	// two-argument overload below.
    	setText("");
    	setPadding(10, 0, 0, 0);
    	
    	setSingleLine();
    	setTextColor(Color.BLACK);
    	setBackgroundColor(Color.rgb(253, 249, 215));
    	setTextSize(11);
    	imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	
    	setOnKeyListener(new OnKeyListener() {
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
 
    	        // Only key-down counts, so one Enter press queues one command instead of one for
    	        // down and one for up.
    	        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
    	                (keyCode == KeyEvent.KEYCODE_ENTER))
    	        {
    	        	sendCommand("CHATENTER", "");
    	        	Log.d("DEBUG","Send chat");
    	        	// The window token picks the window whose soft keyboard is hidden, and flags
    	        	// of 0 hide it however it was shown.
    	        	imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
    	        	
    	            // Returning true consumes Enter, so the single-line field takes no default
    	            // action for it.
    	            return true;
    	        }
    	        return false;
    	    }
    	});
    		    	 
    	
    	setOnFocusChangeListener(new OnFocusChangeListener() {
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    }
    	});   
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
    
    /**
     * Visibility is set on the handler's looper. When hidden with INVISIBLE, the field keeps its
     * space in the layout.
     */
    public void show(boolean b ) {
    	
    	if (b) {
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        setVisibility(View.VISIBLE);
                    }
                });
    	} else {
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        setVisibility(View.INVISIBLE);
                    }
                });
    	}
    }
    
    public void appendText(String chat, String uname) {	    	 
    	chatInput.append(chat);
    }
    
    /**
     * Replaces the whole content, whereas appendText adds to the end of it.
     */
    public void setText(String chat, String uname) { 
    	chatInput.setText(chat);
    }
    
    /**
     * Returns the current content as a String, which is empty if nothing has been typed.
     */
    public String getChatText() { 
    	return chatInput.getText().toString();
    }
  
    
    public void hide(boolean b) {
    	show = b;
    }

}
