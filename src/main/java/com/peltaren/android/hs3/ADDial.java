/*
 * Draws a tuning knob on a SurfaceView and turns circular drags into VFOKNOB step commands for the
 * input handler. onTouchEvent converts the finger position into an angle with getAzi. Once that
 * angle has moved far enough from setAzi, it queues a step of plus or minus increment and updates
 * setAzi. A background ADDThread is started when the surface is created and joined when it is
 * destroyed. While enable is set, it redraws the knob and the grip at setAzi about every 10 ms,
 * and show and setEnable switch that redrawing on and off.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class ADDial extends SurfaceView implements SurfaceHolder.Callback {

    private Canvas offscreen;
    int x = 0, y = 0, knobWidth = 0, knobHeight = 0;
    /**
     * Angle in radians of the last step sent; onDraw places the grip at this angle.
     */
    double setAzi = 0;
    Bitmap knob, grip;
    protected InputHandler handler;
    /**
     * Step size sent with each VFOKNOB command; it is chosen again on every touch.
     */
    protected int increment = 100;
    protected boolean enable  = false;
    
	Context context;
	View myView;
	Handler mHandler;

    
	protected ADDThread _thread;
	
    public ADDial(Context c, InputHandler hndl) {
    	
    	super(c);

    	setEnable(true);
    	handler = hndl;
    	myView = this;	
    	mHandler = new Handler();  
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled decoding keeps the bitmaps at their pixel size, which getAzi uses as the knob's
        // coordinate frame.
        options.inScaled = false;
        knob = BitmapFactory.decodeResource(getResources(), R.drawable.vfobg, options);
        grip = BitmapFactory.decodeResource(getResources(), R.drawable.grip, options);
        getHolder().addCallback(this);
        _thread = new ADDThread(getHolder(), this);
        _thread.setPriority(Thread.MIN_PRIORITY);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {

        try {
            _thread.setRunning(true);
            // A Thread can be started only once. When the surface is recreated, start throws and a
            // fresh thread replaces the finished one.
            _thread.start();
        } catch (Exception e) {
            _thread = new ADDThread(getHolder(), this);
        	_thread.setPriority(Thread.MIN_PRIORITY);
            _thread.setRunning(true);
            _thread.start();        	
        }
  
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

        boolean retry = true;
        // The loop is told to stop and then joined, retrying on interrupt, so no frame is drawn
        // after the surface is gone.
        _thread.setRunning(false);
        while (retry) {
            try {
                _thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	// The knob is drawn in a square whose side is the view height, centred horizontally.
    	// Example: an 800 by 400 view gives xStart 200, a 57 px grip and a grip circle of radius
    	// 100 around the square's centre.
    	int xStart = (getWidth()-getHeight())/2;
    	int width = getHeight();
    	int height = getHeight();
    	knobWidth = width/7;
    	knobHeight = height/7;
    	int xoffset = width/2 - knobWidth/2;
    	int yoffset = height/2 -knobHeight/2;
    	double x = Math.cos(setAzi) * (width / 4);
    	double y = Math.sin(setAzi) * (height / 4);
    	
    	// lockCanvas can return null, in which case nothing is drawn.
    	if (canvas != null) {
    	  canvas.drawBitmap(knob, null, new Rect(xStart,0, width+xStart,height),null);   
    	  // The grip's bottom edge uses xoffset, which equals yoffset because the square's width
    	  // and height are both the view height.
    	  canvas.drawBitmap(grip, null, new Rect((int)x+xoffset+xStart,(int)y+yoffset ,knobWidth+xoffset+(int)x+xStart,knobHeight+xoffset+(int)y),null);
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        int xStart = (getWidth()-getHeight())/2;

        // The touch is shifted into the square and doubled before getAzi compares it with the
        // centre of the knob bitmap's own size.
        double x = event.getX()*2.0-xStart*2;
        double y = event.getY()*2.0;
        double azi = getAzi(x,y);

        // Example: a frequency of 23450 gives steps of 10, while 23300 or 23600 themselves give
        // 100.
        if (handler.getRx().getQrg() > 23300 && handler.getRx().getQrg() < 23600) {
        	increment=10;
        } else {
        	increment=100;
        }
        
        // The turn since the last step, taken the short way round where getAzi wraps.
        double turn = Math.IEEEremainder(azi - setAzi, 2 * Math.PI);
        // 0.12566370614359174 is 2π/50, or 7.2 degrees, so one full turn sends fewer than 50
        // steps. Example: with setAzi 4.6 and azi -1.5, the difference is -6.1, whose remainder is
        // about 0.18, so the wrap counts as one positive step.
        if (turn > 0.12566370614359174) {
        	setAzi = azi;

        	sendCommand("VFOKNOB",""+increment);
        	invalidate(0, 0, getHeight(), getHeight());
        }
         
        if (turn < -0.12566370614359174) {
        	setAzi = azi;
 
        	sendCommand("VFOKNOB","-"+increment);
        	invalidate(0, 0, getHeight(), getHeight());
        }
 
     	// Every touch is consumed, including touches that produce no step.
     	return true;
    }
    
    private void sendCommand(String action,String what){
    	handler.addCommand(action, what);
    }
    
    /**
     * Returns the clockwise angle from the positive x axis in screen coordinates, between -π/2 and
     * 3π/2. The quadrant tests share their edges, so on an axis the last matching test wins. A
     * point straight right of the centre gives 0 and one straight below gives π/2, matching
     * onDraw's cos and sin placement.
     */
    private double getAzi(double x, double y) {
    	  double height = knob.getHeight();
    	  double width = knob.getWidth();

    	  double ym = height/2, xm = width/2;
    	  double theta = 0;
    	  if ((x >= xm) && (y <= ym))
    	    theta = Math.atan((xm - x)/(y - ym));
    	  if ((x >= xm) && (y >= ym))
    	    theta = Math.PI/2 - Math.atan((y - ym)/(xm - x));
    	  if ((x <= xm) && (y >= ym))
    	    theta = Math.PI + Math.atan((xm - x)/(y - ym));
    	  if ((x <= xm) && (y <= ym))
    	    theta = Math.atan((ym - y)/(xm - x)) + Math.PI + Math.PI/2;
    	  return theta-Math.PI/2;
     }
    
    /**
     * enable changes at once, which stops or resumes redraws, while the visibility change is
     * posted to the handler's looper.
     */
    public void show(boolean b ) {   	
    	if (b) {
    		enable = true;
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        myView.setVisibility(View.VISIBLE);
                    }
                });
    	} else {
    		enable = false;
    		mHandler.post(new Runnable() {        			                              
                public void run() {
                        myView.setVisibility(View.INVISIBLE);
                    }
                });
    	}
    }
    
    public void setEnable(boolean b) {
    	enable = b;
    }
    
    class ADDThread extends Thread {
        
        /** Handle to the surface manager object we interact with */
        private SurfaceHolder _surfaceHolder;
        private ADDial _panel;
        /**
         * volatile, so a stop set from another thread is seen by the loop.
         */
        private volatile boolean _run = false;

        public ADDThread(SurfaceHolder surfaceHolder, ADDial panel) {
            _surfaceHolder = surfaceHolder;
            _panel = panel;
        }

        public void setRunning(boolean run) { 
            _run = run;
        }

        @Override
        public void run() {
        	
            Canvas c;
            
            while (_run) {
            	
            	try {
                     Thread.sleep(10);
                 } catch (InterruptedException e) { }
           
            	
                // enable is the outer ADDial field, so hiding the dial pauses drawing without
                // ending the thread.
                if(_surfaceHolder.getSurface().isValid() && enable) {
                	
                	// An IllegalArgumentException from the lock and post calls drops that frame,
                	// and the loop goes on.
                	try {
	                	c = _surfaceHolder.lockCanvas();
	                    _panel.onDraw(c);
	                    _surfaceHolder.unlockCanvasAndPost(c);
                	}catch (IllegalArgumentException e) {
                		
                	}
                }
            }
        }
    }
}
