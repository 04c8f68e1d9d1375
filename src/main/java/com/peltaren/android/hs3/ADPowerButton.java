/*
 * A custom view that stretches two bitmaps, a background and then a power icon, over its whole
 * area on every draw, and passes command and parameter pairs straight on to the shared
 * InputHandler. isChecked returns the state field, which starts out false.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class ADPowerButton extends View 
{
	Context context;
	boolean state = false; 
	protected InputHandler handler;
	Bitmap bgImg;
	Bitmap powerImg;
	int height;
	int width;
	
	public ADPowerButton(Context context, InputHandler handler) 
	{
		super(context);
		this.handler = handler;
    	BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, both bitmaps are decoded at their pixel size rather than scaled for
        // screen density. width and height keep the background's size only until the first onDraw
        // replaces them with the view's size.
        options.inScaled = false;
		bgImg = BitmapFactory.decodeResource(getResources(), R.drawable.logout, options);
		powerImg = BitmapFactory.decodeResource(getResources(), R.drawable.power, options);
    	this.height = bgImg.getHeight();
    	this.width = bgImg.getWidth();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{	
		width = getWidth();
		height = getHeight();
		// Both bitmaps go into the same full-view rect, so the icon is drawn over the background
		// and each is stretched to the view whatever its aspect ratio.
		canvas.drawBitmap(bgImg, null, new Rect(0, 0, width, height), null);
		canvas.drawBitmap(powerImg, null, new Rect(0, 0, width, height), null);
	}
	
	public void sendCommand(String command, String param)
	{
		// This only forwards to the handler, so handler must be non-null by the time this is
		// called.
		handler.addCommand(command, param);
	}
	
	public boolean isChecked() 
	{
		return this.state;
	}
}
