/*
 * Draws one of four images, chosen by a state of 0 to 3 and stretched to fill the view; toggle
 * steps the state round from 3 back to 0 and redraws.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class MicSwitch extends View {


	Bitmap imgOff, imgOn, imgDisable;
	int height, width;
	
	Bitmap img[] = new Bitmap[4];
	Context context;
	int state = 0;
	boolean enabled = true;
	
	public MicSwitch(Context context, int level0, int level1, int level2, int level3)
	{		
		super(context);
		BitmapFactory.Options options = new BitmapFactory.Options();
	    
		// Decodes at the resources' pixel size, without density scaling.
		options.inScaled = false;

		img[0] = BitmapFactory.decodeResource(getResources(), level0, options);
		img[1] = BitmapFactory.decodeResource(getResources(), level1, options);
		img[2] = BitmapFactory.decodeResource(getResources(), level2, options);
		img[3] = BitmapFactory.decodeResource(getResources(), level3, options);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		width = this.getWidth();
		height = this.getHeight();
		
		// A null source rect takes the whole bitmap.
		canvas.drawBitmap(img[state], null,
				new Rect(0,0,width,height), null);
    }
	
	public int getState() {
		return(state);
	}
	
	public void setState(int value)
	{
		// Callers must pass 0 to 3, since onDraw indexes img with it; no redraw is requested.
		state = value;
	}
	
	public void toggle()
	{
		state++;
		if(state > 3) state = 0;
		invalidate();
	}
}
