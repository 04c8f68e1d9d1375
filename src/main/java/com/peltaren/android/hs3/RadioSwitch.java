/*
 * Draws an on/off switch from three images: when enabled, the on or off image by state; otherwise
 * the disabled image whatever the state. Each is stretched to the view's current size.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class RadioSwitch extends View {
	boolean state = false;
	boolean enabled = true;
	
	Bitmap imgOff, imgOn, imgDisable;
	int height, width;
	Context context;
	
	public RadioSwitch(Context context, int off,int on, int disable)
	{		
		super(context);
		BitmapFactory.Options options = new BitmapFactory.Options();
	    
		options.inScaled = false;

		imgOff = BitmapFactory.decodeResource(getResources(), off, options);
		imgOn = BitmapFactory.decodeResource(getResources(), on, options);
		imgDisable = BitmapFactory.decodeResource(getResources(), disable, options);

		// These follow the off image until the first onDraw replaces them with the view's size.
		height = imgOff.getHeight();
		width = imgOff.getWidth();
		
		
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		width = this.getWidth();
		height = this.getHeight();
		
		if(enabled)
		{
	        if(state)
	        {
	        	canvas.drawBitmap(imgOn, null,
				new Rect(0,0,width,height), null);
	        }
	        else
	        {
		        canvas.drawBitmap(imgOff, null,
				new Rect(0,0,width,height), null);
	        }
		}
		else
		{
			canvas.drawBitmap(imgDisable, null,
			new Rect(0,0,width,height), null);
		}
    }
	
	public boolean isChecked() {
		return(state);
	}
	public void setChecked(boolean state) {
		// Unlike toggle, this does not request a redraw, so the change shows at the next onDraw.
		this.state = state;
	}
	@Override
	public void setEnabled(boolean state) {
		// Only this class's enabled field changes here; the checked state is kept and shows again
		// when re-enabled.
		this.enabled = state;
		invalidate();
	}
	
	
	public void toggle()
	{
		if(state)
			state = false;
		else
			state = true;
		invalidate();
	}
}
