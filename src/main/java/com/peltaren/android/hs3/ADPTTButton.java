/*
 * An image button that sends push-to-talk state through InputHandler. Pressing queues PTT_BUTTON
 * ON and shows the on image; releasing or cancelling queues OFF and shows the off image.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class ADPTTButton extends View implements View.OnTouchListener{
	
    Context context;
    boolean state = false;
	protected InputHandler handler;
	int width, height;
	Bitmap imgOff;
	Bitmap imgOn;


    public ADPTTButton(Context context, InputHandler handler, int off, int on) {
    	super(context);
		this.handler = handler;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		imgOff = BitmapFactory.decodeResource(this.getResources(), off, options);
		imgOn  = BitmapFactory.decodeResource(this.getResources(), on, options);
		// Starting size comes from the off image. onDraw replaces it with the view size and
		// stretches the image to fill it.
		height = imgOff.getHeight();
		width = imgOff.getWidth();
		setOnTouchListener(this);
	}
    
    protected void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
    	if (state) { canvas.drawBitmap(imgOn, null, new Rect(0,0,width,height), null);	}
    	else       { canvas.drawBitmap(imgOff, null, new Rect(0,0,width,height), null);}
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returning true consumes the down event, so the matching up or cancel also arrives here.
		// Any other action only triggers a redraw.
		switch(e.getAction()) {		
			case MotionEvent.ACTION_DOWN:
				sendCommand("PTT_BUTTON","ON");
				state = true; break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				sendCommand("PTT_BUTTON","OFF");
				state = false; break;
		}
		invalidate(0, 0, this.getWidth(), this.getHeight());
		return true;
	}
	
	public void sendCommand(String action, String cmd) {
		handler.addCommand(action,cmd);
    }
    
 }
