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
	protected String bands[] = new String[12];
	protected boolean keyPadMode = false;
	protected InputHandler handler;
	protected String qrgBuild = "";
	protected boolean enable  = false;

	Context context;
	RadioButton bandButts[];
	
    public ADBandSelector(Context c, InputHandler hndl) {
    	super(c);
    	context = c;
    	handler = hndl;
        bandButts = new RadioButton[12];
        
        for (int i = 0; i < 12; i++) {
        	bandButts[i] = new RadioButton(c);
        	bandButts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        bandButts[0].setText("6"); bandButts[0].setId(0);
        bandButts[1].setText("10"); bandButts[1].setId(1);
        bandButts[2].setText("11"); bandButts[2].setId(2);
        bandButts[3].setText("15"); bandButts[3].setId(3);
        bandButts[4].setText("17"); bandButts[4].setId(4);
        bandButts[5].setText("20"); bandButts[5].setId(5);
        bandButts[7].setText("40"); bandButts[7].setId(7);
        bandButts[11].setText("48"); bandButts[11].setId(11);
        bandButts[9].setText("80"); bandButts[9].setId(9);
        bandButts[10].setText("1.8"); bandButts[10].setId(10);
        addView(bandButts[0]); addView(bandButts[1]); addView(bandButts[2]); addView(bandButts[3]);
        addView(bandButts[4]); addView(bandButts[5]); addView(bandButts[7]); addView(bandButts[11]);
        addView(bandButts[9]); addView(bandButts[10]);	         	      
       	    		
       	setOnCheckedChangeListener(new OnCheckedChangeListener() {
       		public void onCheckedChanged(RadioGroup rg, int checkedId) {
       			setActiveBand(rg.getCheckedRadioButtonId());
       		}
       	});
       	
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return true;
    }
    
    public void setActiveBand(int band) {
    	sendCommand("BAND_SELECTOR",""+band);
    	activeBand = band;
    	bandButts[activeBand].setChecked(true);
    }
    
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
