/*
 * A gauge drawn on a SurfaceView by its own low-priority thread. While the view is enabled, the
 * thread reads the transmitter's VU level when PTT is active and the receiver's otherwise. It maps
 * that level to needleAngle and repaints about every 100 ms by locking the holder's canvas and
 * calling onDraw. The surface callbacks start and stop this thread. show changes the enable flag
 * at once and posts the visibility change to the Handler created in the constructor.
 */
package com.peltaren.android.hs3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * S-meter whose needle is redrawn on its own thread. needleAngle, in radians, is kept between
 * NEEDLE_START and NEEDLE_STOP.
 */
public class ADSMeter extends SurfaceView implements SurfaceHolder.Callback 
{
	static final long serialVersionUID = 0;
	static final double NEEDLE_START = 0.65;
	static final double NEEDLE_STOP = 2.5;
	protected int height;
	protected int width;
	/**
	 * This is an index into needleColors, so it must be 0 to 3. The constructor sets 2, which is
	 * white.
	 */
	protected int needleColor = 0;
	protected double needleAngle = NEEDLE_START;
	protected boolean enable = false;
	protected Transmitter tx;
	protected Receiver rx;
	protected InputHandler handler;
	SurfaceView myView;
	Handler mHandler;
	protected Bitmap bgImg;
	protected Paint needleColors[];
	protected SMThread _thread;
	
	public ADSMeter(Context context, InputHandler _handler) 
	{
		super(context);
		setEnable(true);
		setNeedleColor(2);
		tx = _handler.getTx();
		rx = _handler.getRx();
		handler = _handler;
		myView = this;
        // The Handler is bound to the looper of the thread that builds the view, and show posts
        // its visibility changes there.
        mHandler = new Handler();
    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
		bgImg = BitmapFactory.decodeResource(getResources(), R.drawable.s_meter, options);
		needleColors = new Paint[4];
		needleColors[0] = new Paint();
		needleColors[1] = new Paint();
		needleColors[2] = new Paint();
		needleColors[3] = new Paint();
		needleColors[0].setColor(Color.rgb(230, 40, 40));
		needleColors[1].setColor(Color.rgb(238, 238, 238));
		needleColors[2].setColor(Color.rgb(255, 255, 255));
		needleColors[3].setColor(Color.rgb(245, 167, 57));
		
		getHolder().addCallback(this);
		// The thread is only created here. It is started later, in surfaceCreated, once a surface
		// exists.
		_thread = new SMThread(getHolder(), this);
		_thread.setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{
		try {
			_thread.setRunning(true);
			_thread.start();
		}
		catch (Exception e) {
			// A Thread can be started only once, so after a destroy and join, start throws and
			// this branch builds a fresh thread for the new surface.
			_thread = new SMThread(getHolder(), this);
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.setPriority(Thread.MIN_PRIORITY);
			_thread.setRunning(true);
			_thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
		boolean retry = true;
		// Clearing the flag lets the run loop end. The join then waits until it has, so nothing
		// draws to the destroyed surface.
		_thread.setRunning(false);
		while (retry) 
		{
			try 
			{
				_thread.join();
				retry = false;
			} 
			catch (InterruptedException e) 
			{
				// we will try it again and again...
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
		width = getWidth();
		height = getHeight();		
		float aspect = (float) width / height;
		int offsetx = 0;
		// This offset moves the pivot below the bottom edge. For 200x100, aspect is 2, so offsety
		// is (int)(50 / 2.0 * 0.8) = 20 and the pivot sits at y 120.
		int offsety = (int) ( ( height / 2 ) / aspect * 0.8);
	
		if ((bgImg != null) && (canvas != null))
		{
			canvas.drawBitmap(bgImg, null, new Rect(0, 0, width, height), null);
			// Needle length: half the diagonal, plus up to 30 px from cos(needleAngle), minus half
			// the height. For 200x100 at needleAngle 0.65: 111.8 + 23.9 - 50 ≈ 85.7.
			final double  r = (( Math.sqrt( Math.pow(width/2, 2) + Math.pow(height/2, 2)) + (30 * Math.abs(Math.cos(needleAngle)))) - ((float) height/2));
			// Clipping off the bottom twentieth (95 of 100 px) hides the part of the needle near
			// the pivot.
			canvas.clipRect(0, 0, width, height - (height/20) );
			// The pivot lies below the bottom edge. Since x subtracts cos(needleAngle)*r, a small
			// angle points left, π/2 points up, and 2.5 points right.
			canvas.drawLine(width/2 + offsetx, height + offsety, width/2 - (int)(Math.cos(needleAngle) * r), height - (int) (Math.sin(needleAngle) * r), needleColors[needleColor]);
		}
	}

	public int getNeedleColor() 
	{
		return needleColor;
	}

	public void setNeedleColor(int needleColor) 
	{
		this.needleColor = needleColor;
	}


	public void setEnable(boolean enable) 
	{
		this.enable = enable;
	}
	
	/**
	 * enable changes right away on the calling thread, while the visibility change runs later on
	 * the Handler's thread.
	 */
	public void show(boolean set)
	{
		if (set) 
		{
			this.enable = true;
			
	        mHandler.post(new Runnable() 
	        {
	            public void run()
	            {
	    			myView.setVisibility(SurfaceView.VISIBLE);
	    		}
	        });			
		} 
		else 
		{
			this.enable = false;
	        mHandler.post(new Runnable() 
	        {
	            public void run() 
	            {
	            	myView.setVisibility(SurfaceView.GONE);
			}
	        });	
		}
	}
	
	class SMThread extends Thread
	{
		private SurfaceHolder _surfaceHolder;
		private ADSMeter _panel;
		private volatile boolean _run = false;
	
		public SMThread(SurfaceHolder surfaceHolder, ADSMeter panel) 
		{
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}
		
		public void setRunning(boolean run)
		{
			_run = run;
		}
		
		/**
		 * onDraw is called directly to paint onto the locked surface canvas instead of going
		 * through view invalidation, hence the lint suppression.
		 */
		@SuppressLint("WrongCall")
		@Override
		public void run()
		{
			while(_run)
			{
				if (_surfaceHolder.getSurface().isValid())
				{
					if (enable)
					{
						if (tx.getPtt())
							needleAngle = NEEDLE_START + ((tx.getVU()/ 90.0 ) * NEEDLE_STOP);
						else
							needleAngle = NEEDLE_START + ((rx.getVU()/ 110.0 ) * NEEDLE_STOP);
					}
					else
						needleAngle = NEEDLE_START;
				
					// Larger values, such as 0.65 + 2.5 = 3.15 for a full-scale tx VU, are capped
					// here.
					if (needleAngle > NEEDLE_STOP)
						needleAngle = NEEDLE_STOP;
		
					
					// The sleep and the repaint happen only while enabled, so a hidden meter is
					// not redrawn.
					if (enable)
					{
						try 
						{
							try 
							{ Thread.sleep(100); } 
							catch(InterruptedException e) {}
							// onDraw checks for a null canvas. An IllegalArgumentException from
							// this block skips straight to the next loop pass.
							Canvas c = _surfaceHolder.lockCanvas();
							_panel.onDraw(c);
							_surfaceHolder.unlockCanvasAndPost(c);
						}
						catch(IllegalArgumentException e)
						{
							continue;
						}
					}
				}	
			}
		}// run
	}//SMThread
}
