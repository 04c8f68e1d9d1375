/*
 * Shows a vertical column of radio buttons, one per band, and reports the chosen one to the input
 * handler. Each button's id equals its index in bandButtons, so a checked id from the group also
 * works as the array index. A check change queues a BAND_SELECTOR command carrying that index
 * through sendCommand. onMeasure gives every child a tenth of the available height.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ADBandSelector extends RadioGroup{
	
	static final long serialVersionUID = 0L;
	protected int bh, bhd, bw, bwd;
	protected int activeBand;
	protected String bands[] = new String[ADPeltaRen.BANDS];
	protected boolean keyPadMode = false;
	protected InputHandler handler;
	protected String qrgBuild = "";
	protected boolean enable  = false;

	Context context;
	RadioButton bandButtons[];
	
    public ADBandSelector(Context c, InputHandler hndl) {
    	super(c);
    	context = c;
    	handler = hndl;
        bandButtons = new RadioButton[ADPeltaRen.BANDS];
        
        for (int i = 0; i < ADPeltaRen.BANDS; i++) {
        	bandButtons[i] = new RadioButton(c);
        	bandButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        // Each id equals the array index, so getCheckedRadioButtonId can index bandButtons
        // directly.
        bandButtons[0].setText("6"); bandButtons[0].setId(0);
        bandButtons[1].setText("10"); bandButtons[1].setId(1);
        bandButtons[2].setText("11"); bandButtons[2].setId(2);
        bandButtons[3].setText("15"); bandButtons[3].setId(3);
        bandButtons[4].setText("17"); bandButtons[4].setId(4);
        bandButtons[5].setText("20"); bandButtons[5].setId(5);
        bandButtons[7].setText("40"); bandButtons[7].setId(7);
        bandButtons[11].setText("48"); bandButtons[11].setId(11);
        bandButtons[9].setText("80"); bandButtons[9].setId(9);
        bandButtons[10].setText("1.8"); bandButtons[10].setId(10);
        // The order of addView calls sets the on-screen order, which is not index order: index 11
        // sits between 7 and 9, and index 10 comes last.
        addView(bandButtons[0]); addView(bandButtons[1]); addView(bandButtons[2]); addView(bandButtons[3]);
        addView(bandButtons[4]); addView(bandButtons[5]); addView(bandButtons[7]); addView(bandButtons[11]);
        addView(bandButtons[9]); addView(bandButtons[10]);	         	      
       	    		
       	setOnCheckedChangeListener(new OnCheckedChangeListener() {
       		public void onCheckedChanged(RadioGroup rg, int checkedId) {
       			setActiveBand(rg.getCheckedRadioButtonId());
       		}
       	});
       	
        invalidate();
    }

    /**
     * Touches that no button handles are consumed here rather than passed on to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return true;
    }
    
    /**
     * band must be a valid bandButtons index. The command is queued before the button is checked,
     * and checking a button that is already checked does not fire the listener again.
     */
    public void setActiveBand(int band) {
    	sendCommand("BAND_SELECTOR",""+band);
    	activeBand = band;
    	bandButtons[activeBand].setChecked(true);
    }
    
    /**
     * Sets only the field: no command is queued and no button is checked.
     */
    public void restoreActiveBand(int band) {
    	activeBand = band;
    }
    
    public void sendCommand(String action, String cmd) {
    	handler.addCommand(action, cmd);
    }
    
    public void setEnable(boolean e) {
    	enable = e;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Example: a 500 px height spec gives each button 50 px, so the ten buttons added above
    	// fill the height. The heights are set before super measures the children.
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	int currentChildCount = getChildCount();
    	int h = height/10;
    	
    	for (int i = 0; i< currentChildCount;i++) {
    		RadioButton currentChild = (RadioButton)getChildAt(i);
    		currentChild.setHeight(h);
    	}
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
    }
}
