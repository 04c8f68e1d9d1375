/*
 * Draws an LCD-style radio readout on a SurfaceView from LCDThread, which calls onDraw and then
 * sleeps 100 ms, repeating while the surface is valid. Each frame shows a receive or transmit
 * backdrop, the formatted frequency, and timed alert/info and tech messages counted down in
 * frames. Setters called from other code change shared fields that the next frame reads. The view
 * also keeps a nine-slot channel memory of digit strings, with a store cursor memPos, compaction
 * on delete, and a DIRMEM recall command sent through InputHandler. Thread start and stop follow
 * the surface callbacks.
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
import android.view.View;

import java.net.URL;

public class ADLCDDisplay extends SurfaceView implements SurfaceHolder.Callback{
	static final long serialVersionUID = 0;
	double azi = 0;
	double setAzi = 0;
	int direction = 0;
	int filter = 0;
	String qrgString = "07.055.00";
	String alertMessage = "";
	String infoMessage = "";
	String techMessage = "";
	boolean what = false;
	// An empty channel holds "0000000", as deleteActiveChannel leaves it.
	String[] memory = {"0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000", "0000000"};
	boolean receive = true;
	/**
	 * Frames left for the alert/info line. 27 frames with the thread's 100 ms sleep last about 2.7
	 * s plus drawing time.
	 */
	int messageFramesLeft = 0;
	int techFramesLeft = 0;
	int memPos = 0;
	/**
	 * Value 1 is the only mode in which setQrgAndBandForThisMemory sends a command.
	 */
	int vfoMemMode = 0;
	int dsbCwMode = 0;
	URL url;
	boolean enable = true;
	InputHandler handler;
    Thread myThread;
	Bitmap bgImg;
	Bitmap bgImgTx;
	int width, height;
    Paint mPaint;
    Handler mHandler;
    Paint vfoTextColor;
    Paint memTextColor;
    Paint lowTextColor;
    Paint alertTextColor;
    boolean vfoEnable;
    boolean memEnable;
    View myView;
    
    final static int MAX_MEMORY = 9;

    public ADLCDDisplay(Context context, InputHandler handler) {
		super(context);
		context.getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		bgImg   = BitmapFactory.decodeResource(getResources(), R.drawable.lcdrx, options);
		bgImgTx = BitmapFactory.decodeResource(getResources(), R.drawable.lcdtx, options);
		// Initial height comes from the receive image. onDraw replaces width and height with the
		// view size each frame.
		height = bgImg.getHeight();
		mPaint = new Paint();
		mHandler = new Handler();
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		vfoTextColor = new Paint();
		memTextColor = new Paint();
		lowTextColor = new Paint();
		alertTextColor = new Paint();
		lowTextColor.setColor(Color.rgb(50, 50, 50));
		alertTextColor.setColor(Color.rgb(240, 0, 0));
		vfoTextColor.setColor(Color.rgb(240, 240, 240));
		memTextColor.setColor(Color.rgb(120, 120, 120));

    	vfoEnable = true;
    	memEnable = false;
		
    	myView = this;
		
		this.handler = handler;
		
		//add this to start the thread
		getHolder().addCallback(this); // registers this view for surface callbacks
		
		//create the thread
		_thread = new LCDThread(getHolder(), this);
		// Started only in surfaceCreated, once a surface exists.
		_thread.setPriority(Thread.MIN_PRIORITY);
	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A thread can be started only once, so a fresh one replaces the one nulled by
		// surfaceDestroyed.
		if (_thread == null) { 
			_thread = new LCDThread(getHolder(), this);
			_thread.setPriority(Thread.MIN_PRIORITY);
		}
		_thread.setRunning(true);
		_thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_thread.setRunning(false);
		// Waits for the loop to finish its current frame before the surface goes away.
		try { _thread.join(); } catch (InterruptedException e) {}
		_thread = null;
	}
	
	private LCDThread _thread;
	
	class LCDThread extends Thread {
	    private volatile boolean _run = false;
	    private SurfaceHolder _surfaceHolder;
	    private ADLCDDisplay _panel;

	    public LCDThread(SurfaceHolder surfaceHolder, ADLCDDisplay panel) {
	        _surfaceHolder = surfaceHolder;
	        _panel = panel;
	    }

	    public void setRunning(boolean run) {
	        _run = run;
	    }
	    
		/**
		 * onDraw is called directly on the locked canvas instead of through invalidate, which is
		 * the call the lint check flags.
		 */
		@SuppressLint("WrongCall")
		@Override
		public void run() {
	        Canvas c;
	        while (_run) {
	        	if (_surfaceHolder.getSurface().isValid()) {
		            // lockCanvas can return null. onDraw checks for that itself, and the canvas is
		            // posted only when it is real.
		            c = _surfaceHolder.lockCanvas();
	            	_panel.onDraw(c);
		            if (c != null) _surfaceHolder.unlockCanvasAndPost(c);
	            	try {sleep(100);} 
	            	catch (InterruptedException e) {}
	        	}
	        }
	    }
	} 
	
	public void setQrgAndBandForThisMemory(int pos) {
		if (enable) {
			if(vfoMemMode == 1) {
		        // The slot index is sent as text, so pos 3 sends DIRMEM "3". Nothing is sent while
		        // disabled or when vfoMemMode is not 1.
		        handler.addCommand("DIRMEM", ""+pos);
			}			
		}
	}

	public int getMemPos() {
		return memPos;
	}

	public int getMaxChannels() {
		return MAX_MEMORY;
	}

	public void setMemPos(int memPos) {
		this.memPos = memPos;
	}

	
    @Override
    protected void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
     
    	// Vertical layout unit of one fifteenth of the height. The frequency sits five units below
    	// centre and the message line three units from the top.
    	int yOffset = height/15;

    	if(canvas != null) {

		canvas.drawBitmap(bgImg, null, new Rect(0,0,width,height), null);
		if(receive) { 
			canvas.drawBitmap(bgImg, null, new Rect(0,0,width,height), null);
		}
		else {
			canvas.drawBitmap(bgImgTx, null, new Rect(0,0,width,height), null);
		}
   		
   		// Text sizes track the width, so the readout scales with the view.
   		vfoTextColor.setTextSize(width/5);
   		vfoTextColor.setTextAlign(Paint.Align.CENTER);
   		canvas.drawText(qrgString, width/2, height/2+yOffset*5, vfoTextColor);
   		// Each frame decrements the counter, so the message disappears after 27 frames.
   		if (messageFramesLeft > 0) {
   			messageFramesLeft--;
   			// Red when an alert is set, otherwise the frequency colour. showAlert and showInfo
   			// each clear the other string, so only one of the two is drawn.
   			Paint messageColor = alertMessage.length() > 0 ? alertTextColor : vfoTextColor;
   			messageColor.setTextSize(width/14);
   			messageColor.setTextAlign(Paint.Align.CENTER);
   			canvas.drawText(alertMessage + infoMessage, width/2, yOffset*3, messageColor);
   		}
   		if (techFramesLeft > 0) {
   			techFramesLeft--;
   			memTextColor.setTextSize(width/20);
   			memTextColor.setTextAlign(Paint.Align.CENTER);
   			canvas.drawText(techMessage, width/2, height - yOffset, memTextColor);
   		}
	 }
    }
    
    public void setReceiveOn() {
    	receive = true;
    	postInvalidate();
    }
    
    public void setReceiveOff() {
    	receive = false;
    	postInvalidate();
    }
    
    public void setFilter(int type) {
    	filter = type;
    	
    	// invalidate must be called on the UI thread, unlike the postInvalidate used by the
    	// receive setters.
    	invalidate();
    }

    public void setMode(String mode) {
    	
    	invalidate();
    }
    
	public void setDisplay(char[] buffer) {
		qrgString = formatQrg(buffer);
		postInvalidate(0, 0, width, height);
    }

	/**
	 * Inserts a dot before the third and sixth characters and keeps at most seven characters, so
	 * "0705500" becomes "07.055.00". Shorter buffers get only the dots their length reaches:
	 * "0705" gives "07.05".
	 */
	public String formatQrg(char[] buffer) {
		String ret="";
		int len = buffer.length;
		if (len > 7) len = 7;
		for (int i = 0; i < len; i++) {
			if(i==2) ret+=".";
			if(i==5) ret+=".";
			ret+=String.valueOf(buffer[i]);
		}
		return ret;
	}
    
    public void showAlert(String alert) {
    	alertMessage = alert;
    	infoMessage = "";
    	messageFramesLeft = 27;
    }
    
    public void showInfo(String alert) {
    	alertMessage = "";
    	infoMessage = alert;
    	messageFramesLeft = 27;
    }

    /**
     * Ignored while a tech message is still showing, so the first message keeps its full 27
     * frames.
     */
    public void showTech(String tech) {
    	if(techFramesLeft == 0) {
	    	techMessage = tech;
	    	techFramesLeft = 27;
    	}
    }
    
	/**
	 * Writes at memPos, then advances the cursor (wrapping 8 to 0) only if the next slot parses to
	 * 0. If the next slot holds a channel, memPos stays put and the next store overwrites the same
	 * slot. parseInt throws if the next slot is not numeric. An empty qrg skips that check and
	 * always advances.
	 */
	public void storeInMemory(String qrg) {
		memory[memPos] = qrg;
		int peek = memPos+1;
		if (peek > (memory.length -1)) peek = 0;
		int tq = 0;
		if (qrg.length() != 0) tq = Integer.parseInt(memory[peek]);
		if (tq == 0) {
			memPos++;
			if (memPos > (memory.length - 1)) memPos = 0;
		}
	}

	/**
	 * Empty strings are ignored, and pos must be within 0..8.
	 */
	public void storeInMemory(String qrg, int pos) {
		if (qrg.length() != 0) {
			memory[pos] = qrg;
		}
	}

	public void setVfoMemMode(int mode) {
		vfoMemMode = mode;
	}

	public int getVfoMemMode() {
		return vfoMemMode;
	}

	public String getMemory(int pos) {
		return memory[pos];
	}

    public void setCW() {
    	dsbCwMode = 1;
    }
    
	public void setDSB() {
    	dsbCwMode = 0;
    }

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Clears the slot at memPos, then copies every slot that does not contain "0000000" to the
	 * front of a new array padded with "0000000". For example, A, B, C with memPos 1 becomes A, C
	 * followed by empties. memPos itself is not changed.
	 */
	public void deleteActiveChannel() {
		int tempPtr = 0;
		String[] tempMem = new String[MAX_MEMORY];
		for (int i = 0; i < MAX_MEMORY; i++) {tempMem[i] = "0000000";}
		memory[memPos] = "0000000";
		// compact the remaining non-empty channels to the front
		for (int i = 0; i < MAX_MEMORY; i++) { 
			if (!memory[i].contains("0000000")) {
			tempMem[tempPtr] = memory[i]; tempPtr++;
			} 
		}
		memory = tempMem;
	}
	
	

    /**
     * Visibility changes are posted to mHandler so they run on the looper that built the view.
     */
    public void show(boolean show) {    
	    if (show ) {
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	myView.setVisibility(VISIBLE);
		        }
	    	});
	    }
	    else {
	    	mHandler.post(new Runnable() {
		        public void run() {
		        	myView.setVisibility(INVISIBLE);
		        }
	    	});
	    }
    }

}
