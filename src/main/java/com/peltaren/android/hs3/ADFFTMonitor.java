/*
 * Renders a spectrum display on a SurfaceView from a background thread. FFTThread polls rx for FFT
 * data, parses it into the shared peakFreq/peakLevel arrays and peakCount, then calls draw and
 * sleeps 100 ms, repeating while the surface is valid. draw paints a cycling noise backdrop, a
 * marker line at the receive frequency taken from rx, and one tapered bar per parsed peak. A tap
 * maps its x position to a frequency and queues an FFT_QRG_CHANGE command through InputHandler.
 * surfaceCreated starts the thread and surfaceDestroyed stops and joins it, so the drawing loop
 * runs only while a surface exists.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class ADFFTMonitor extends SurfaceView implements SurfaceHolder.Callback{
	static final long serialVersionUID = 0;
	
	Context context;
	int noiseFrame = 0;
/********************** FFT display state *********************/
	int redLine = 55000;
	
	/**
	 * Compared by reference with lastFftData, so the peaks are reparsed only when rx returns a
	 * different array object.
	 */
	byte[] fftData;
	byte[] lastFftData;
	
    boolean kicked = false;
    boolean showFFT = true;
    
    int height, width;

	int lowerQ, upperQ;
    
    String lastError = "";
    
	protected boolean enable = false;
    /**
     * Parsed peaks held as decimal strings. At most 80 entries fit, and draw reads only the first
     * peakCount of them.
     */
    String[] peakFreq = new String[80];
    String[] peakLevel = new String[80];
    int peakCount = 0;
    
    int midQ = 0;
    
    static Paint bg;
    static Paint fg;
    static Paint fgWeak;
    static Paint fgHarder;
    static Paint fgRed;
    boolean drawn = false;
    
    float peakValue = 0f;
    
    double peak = 0;
    double peak1 = 0;

    int noiseOffset  = 0;
    int noiseDelta   = 0;
    int divider      = 0;
    int barOffset    = 0;
    int peakLimit    = 0;
    
    int hd = 0;
    int wd = 0;
    Bitmap bgImg;
    /**
     * Four backdrop frames, drawn in turn, one per draw call.
     */
    Bitmap[] noiseImages = new Bitmap[4];
    
    InputHandler handler;
    Receiver rx;
    Transmitter tx;
    
    Handler mHandler;

    private FFTThread _thread;
    
 /***********************************************************************/
 /*
  * Constructor
  */
    public ADFFTMonitor(Context context, InputHandler handler) {
		super(context);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;		
		noiseImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.bs1,options);
		noiseImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.bs2,options);
		noiseImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bs3,options);
		noiseImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.bs4,options);

		bg = new Paint();
		bg.setColor(Color.rgb(32, 32, 32));
		fg = new Paint();
		fg.setColor(Color.rgb(240, 192, 64));
		fgWeak = new Paint();
		fgWeak.setColor(Color.rgb(66, 66, 66));
		fgHarder = new Paint(0x969696);
		fgHarder.setColor(Color.rgb(150, 150, 150));
		fgRed = new Paint(0xC80000);
		fgRed.setColor(Color.rgb(0, 200, 0));
		
		this.handler = handler;
		this.rx = handler.getRx();
		this.tx = handler.getTx();
		
		// Bound to the looper of the thread that builds the view, so the runnables posted by show
		// run there rather than on the render thread.
		mHandler = new Handler();
		
		OnTouchListener l = new OnTouchListener() {
	        @Override
			public boolean onTouch(View view, MotionEvent event) {
		        // ACTION_MASK strips the pointer index bits so multi-touch actions still match
		        // these cases. Only ACTION_DOWN does anything.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		        	setFreq((int)event.getX());
		        	break;
		        case MotionEvent.ACTION_MOVE:
		        	break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_OUTSIDE:
		        case MotionEvent.ACTION_POINTER_UP:
		        	break;
		        case MotionEvent.ACTION_POINTER_DOWN:
		        	break;
		        }
		        // Returning false leaves the event unconsumed by this listener.
		        return false;
			}
		};
		setOnTouchListener(l);
		
		getHolder().addCallback(this); // registers this view for surface callbacks
		// The thread is built here but started only in surfaceCreated, once there is a surface to
		// lock.
		_thread = new FFTThread(getHolder(), this);
		_thread.setPriority(Thread.MIN_PRIORITY);
	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A Java Thread can be started only once. After surfaceDestroyed has nulled the old
		// thread, a fresh one is built here.
		if (_thread == null) { 
			_thread = new FFTThread(getHolder(), this);
			_thread.setPriority(Thread.MIN_PRIORITY);
		}
		_thread.setRunning(true);
		_thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_thread.setRunning(false);
		// Joining waits for the loop to finish its current lockCanvas and draw before the surface
		// goes away. An interrupt just ends the wait.
		try { _thread.join(); } catch (InterruptedException e) {}
		_thread = null;
	}
	
 	class FFTThread extends Thread {
	    private volatile boolean _run = false;
	    private SurfaceHolder _surfaceHolder;
	    private ADFFTMonitor _panel;

	    public FFTThread(SurfaceHolder surfaceHolder, ADFFTMonitor panel) {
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
	        	if (_surfaceHolder.getSurface().isValid()) {
		        	fftData = rx.getFFTData();
		        	if(fftData != lastFftData) {
		            	lastFftData=fftData;
		            	int count = 0;
		            	// pairs of (frequency, level) bytes, starting at index 2
		            	for (int i = 2; i < fftData.length; i += 2) {
		            		// An odd trailing byte makes fftData[i+1] throw. The catch then drops
		            		// that half pair without counting it, and the same catch skips entries
		            		// beyond the 80-slot arrays.
		            		try {
		            			// The frequency byte 0..255 scales linearly onto 300..100200 Hz.
		            			// For example, 128 gives 128/255*99900+300 ≈ 50445. The level
		            			// keeps only the low five bits, so it ranges over 0..31.
		            			peakFreq[count] = ""+(int)((fftData[i]&0xFF)/255.0*99900+300);
		            			peakLevel[count] = Integer.toString(fftData[i+1]&0x1F);
		            			count++;
		            		} 
		            		catch (ArrayIndexOutOfBoundsException e) {}
		            	}
		            	// Sets how many of the freshly parsed entries draw will read.
		            	_panel.setFFTSize(count);
		        	}
		            // lockCanvas may return null. In that case both the frame and the 100 ms sleep
		            // are skipped.
		            c = _surfaceHolder.lockCanvas();
		            if (c != null) {
		                _panel.draw(c);
		                _surfaceHolder.unlockCanvasAndPost(c);
		            	try {sleep(100);} 
		            	catch (InterruptedException e) {}
		            }  
	        	}
	        }
	    }
 	}
	
	private void setFreq(int x) {
		// Maps a tap to a percentage of the width across a 100 kHz span, after a 2 px offset, then
		// sends it in 1 kHz steps. With width 500 and x 252: (250/500)*100 = 50, which sends
		// "50000". width is the value stored by the last draw.
		int t = (int)Math.floor((x-2.0)/width *100.0);		
		sendCommand("FFT_QRG_CHANGE", Integer.toString(t*1000));
	}

    private void sendCommand(String action, String cmd) {
    	handler.addCommand(action, cmd);
	}


	public void setPeak(int value, int freq) {
	}


	public void setShowFFT(boolean set) {
		this.showFFT=set;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}


	public void setRedLine(int redLine) {
		this.redLine = redLine;
	}
	
    @Override
    public void draw(Canvas canvas) {
        width = this.getWidth();
        height = this.getHeight();
        if (canvas != null) {
        	// noiseFrame++ & 3 cycles through frames 0, 1, 2, 3, and each bitmap is stretched to
        	// the full view.
        	canvas.drawBitmap(noiseImages[(noiseFrame++)&3], null, new Rect(0,0,width,height), null);
        	
        	// Layout values scale with the view. barOffset is a side margin of width/50, and the
        	// bar baseline sits noiseOffset = height/6 above the bottom.
        	barOffset    = width/50;
        	noiseOffset  = height/6;

        	noiseDelta   = (height/10);
        	peakLimit    = (height/4);
        	
        	// Hz per pixel for a 0..100000 Hz span across the width between the margins. With
        	// width 1000, barOffset is 20 and divider is 100000/960 = 104, so 50445 Hz lands at x
        	// = 50445/104 + 20 = 505.
        	divider      = 100000/(width-barOffset*2);
        	
        	for (int i = 0; i < 100000; i += 100) {            
        		peak = noiseOffset + Math.random()*noiseDelta;
        		// The marker is drawn at each 100 Hz step that lies within 100 Hz of redLine. That
        		// gives one line when redLine is a multiple of 100 and two adjacent lines
        		// otherwise.
        		if (Math.abs(i-redLine)< 100) {
        			canvas.drawLine(i/divider + barOffset, height - noiseOffset, i/divider + barOffset, peakLimit, fgRed);
        		}
        	}
        	for(int j=0; j < peakCount; j++) {
    			peakValue = Float.parseFloat(peakLevel[j].trim());
    			int i = Integer.parseInt(peakFreq[j].trim());
    			int baseline = height - noiseOffset;
    			// Each level unit raises the bar 3 px above the baseline. The result is clamped
    			// between 15% of the height from the top and the baseline.
    			int level = (int)(baseline - peakValue*3);
                        if (level  > baseline)  {
                           level = baseline;
                        }
                        if (level < height*.15) {
                           level = (int)(height*.15f);
                        }
    			// Five 1 px lines form a 5 px wide bar. The outer columns stop 2 px and 5 px short
    			// of the tip, which gives a pointed peak.
    			canvas.drawLine(i/divider + barOffset - 2, height - noiseOffset, i/divider - 2 + barOffset, level + 5, fg);
    			
    			canvas.drawLine(i/divider + barOffset - 1, height - noiseOffset, i/divider - 1 + barOffset, level + 2, fg);
    			canvas.drawLine(i/divider + barOffset, height - noiseOffset, i/divider + barOffset, level,     fg);
    			canvas.drawLine(i/divider + barOffset + 1, height - noiseOffset, i/divider + barOffset + 1, level + 2, fg);
    			
    			canvas.drawLine(i/divider + barOffset + 2, height - noiseOffset, i/divider + barOffset + 2, level + 5, fg);
        	}
        	// Read after drawing, so the marker follows the receiver's frequency one frame late.
        	redLine = rx.getQrg();
        }
    }


	public void setFFTSize(int size) {
		peakCount = size;
	}

	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	public int getRedLine() {
		return redLine;
	}


	/**
	 * enable changes at once, while the visibility change is posted to mHandler's looper.
	 */
	public void show(boolean show) {    
	    if (show ) {
	    	enable =true;
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	ADFFTMonitor.this.setVisibility(VISIBLE);
		        }
	    	});
	    }
	    else {
	    	enable =false;
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	ADFFTMonitor.this.setVisibility(GONE);
		        }
	    	});
	    }
	}
}
