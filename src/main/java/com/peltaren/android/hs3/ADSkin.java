/*
 * Builds and runs the radio screen. draw() creates every view, builds a login layout and a
 * three-column radio layout, and shows the login layout first. setLoginScreenActive swaps the host
 * RelativeLayout between those two layouts. openChat and openCluster place panels over the radio
 * layout, and each closes the other first when that panel's button is checked. Three touch
 * listeners turn presses into named commands that sendCommand hands to the InputHandler. Other
 * callers update the LCD, chat, band selector and switches, many of them through runOnUiThread.
 */
package com.peltaren.android.hs3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View changes made from other threads go through the inherited Activity.runOnUiThread. That
 * method runs the task at once when already on the UI thread and otherwise queues it there.
 */
public class ADSkin extends Activity {
  /**
   * These are view ids set with setId in draw and matched in the touch listeners. Ids compared
   * within one listener must differ, or one press would fire several commands.
   */
  static final int FILTER_BUTTON = 1;
  static final int VOX_BUTTON = 2;
  static final int SIM_BUTTON = 3;
  static final int COMPR_BUTTON = 4;
  static final int AGC_BUTTON = 5;
  static final int DSB_BUTTON = 6;
  static final int MENU_BUTTON = 8;
  static final int CHAT_BUTTON = 10;
  static final int SUBSCRIBE_BUTTON = 11;
  static final int HELP_BUTTON = 12;
  static final int NEWS_BUTTON = 13;
  static final int CLUSTER_BUTTON = 7;
  static final int BOOST_BUTTON = 17;
  static final int LOGOUT_BUTTON = 9;
  static final int PTT_BUTTON = 14;
  static final int PWR_SLIDER = 15;
  static final int CHAT_CLOSE = 16;
  
  
  /**
   * getVersion returns this unchanged.
   */
  protected String VERSION = "Android 3.0.0";
  /**
   * setInfoWebPage sets this, closeInfoWebPage resets it to "", and getInfoWebPage reads it.
   */
  protected String activePage = "";
  /**
   * setDirectInput stores this and getDirectInput returns it; it stays null until the first call.
   */
  protected String directInput;
  /**
   * Receives every command from sendCommand and is passed into most of the custom views built in
   * draw.
   */
  InputHandler handler;
  /**
   * Supplies the pin, the callsign, the band table and the skin used by setDisplayedFrequency.
   */
  UserData ud;
  Context context;
  /**
   * Host container whose children are swapped by setLoginScreenActive and overlaid by the chat and
   * cluster panels.
   */
  RelativeLayout layout;
  
  ADSMeter     smeter;
  ADCluster    cluster;
  ADFFTMonitor fft;
  ADDial       dial;
  ADLCDDisplay lcd;
  ADChat       chat;
  ADChatInput  chatInput;
  ADBorder     cb;
  ADPowerButton logoutButton;
  ADLCDDisplay  lcd1;
  ADLogin login;
  MicSwitch boostButton;
  ADBandSelector bandSelector;
  ADPTTButton    pttButton;
  
  RadioSwitch   	helpButton;
  RadioSwitch	    subscribeButton;
  RadioSwitch	    newsButton;
  RadioSwitch       chatButton;
  RadioSwitch       chatCloseButton;
  RadioSwitch	    clusterButton;
  RadioSwitch	    filterButton;
  RadioSwitch	    simOffButton;
  LinearLayout      radioLayout;
  /**
   * Stays empty until openChat fills it, and closeChat empties it again.
   */
  LinearLayout      chatLayout;
  LinearLayout      loginLayout;
  LinearLayout	    radioControls;
  LinearLayout		leftColumn;
  LinearLayout		middleColumn;
  LinearLayout		rightColumn;
  VerticalSeekBar   powerSlider;
  TextView			pwrLvlLabel;

  
  
  /**
   * Only stores references; no views exist until draw runs. Any method that touches a view field
   * throws NullPointerException if it is called before draw.
   */
  public ADSkin(RelativeLayout layout, Context context, InputHandler handler, UserData ud) {
	  this.handler = handler;
	  this.layout = layout;
	  this.context = context;
	  this.ud = ud;
	  
	  
  }
 
  public void addChatText(String text) {
	
  }
  
  public void draw() {
  	int width;
  	int height;
  	// The display size in pixels is used only to size the power slider.
  	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  	Display display = wm.getDefaultDisplay();
	height = display.getHeight();
	width = display.getWidth();
	fft = new ADFFTMonitor(context, handler);
	chatLayout = new LinearLayout(context);
	chatLayout.setScrollContainer(false);
	chatLayout.setOrientation(LinearLayout.VERTICAL);
	leftColumn = new LinearLayout(context);
	leftColumn.setOrientation(LinearLayout.VERTICAL);
	leftColumn.setGravity(Gravity.CENTER_HORIZONTAL);
	middleColumn = new LinearLayout(context);
	middleColumn.setOrientation(LinearLayout.VERTICAL);
	middleColumn.setGravity(Gravity.CENTER_HORIZONTAL);
	rightColumn = new LinearLayout(context);
	rightColumn.setOrientation(LinearLayout.VERTICAL);
	rightColumn.setGravity(Gravity.CENTER_HORIZONTAL);
	leftColumn.setScrollContainer(false);
	middleColumn.setScrollContainer(false);
	rightColumn.setScrollContainer(false);
	lcd = new ADLCDDisplay(context, handler);
	lcd.setScrollContainer(false);
	smeter = new ADSMeter(context, handler);
	dial = new ADDial(context, handler);
  	// This one params object is shared by every left-column switch, so changing it later changes
  	// all of them at once.
  	LinearLayout.LayoutParams buttonParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  	buttonParms.setMargins(0, 0, 0, 5);
  	// The slider gets a tenth of the display width and a fifth of its height. For example, 1080 x
  	// 1920 gives 108 x 384 pixels.
  	LinearLayout.LayoutParams powerSliderParms = new LinearLayout.LayoutParams(width/10, height/5, 0);
  	powerSliderParms.setMargins(0, 10, 0, 0);
  	LinearLayout.LayoutParams powerLabelParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
  	powerLabelParms.setMargins(0, 0, 0, 10);
  	LinearLayout.LayoutParams lcdParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  	lcdParms.setMargins(10, 5, 10, 10);
  	LinearLayout.LayoutParams dialParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
  	dialParms.setMargins(0,20,0,20);
  	// The four drawables are the switch's level images. Its presses go to msOnTouchListener, not
  	// rsOnTouchListener.
  	boostButton = new MicSwitch(context, R.drawable.mlevel0, R.drawable.mlevel1, R.drawable.mlevel2, R.drawable.mlevel3);
	boostButton.setOnTouchListener(msOnTouchListener);
	boostButton.setId(BOOST_BUTTON);
	chatButton = new RadioSwitch(context, R.drawable.chat_off, R.drawable.chat_on, R.drawable.chat_off);
	chatButton.setOnTouchListener(rsOnTouchListener);
	chatButton.setId(CHAT_BUTTON);
	leftColumn.addView(chatButton, buttonParms);
	clusterButton = new RadioSwitch(context, R.drawable.cluster_off, R.drawable.cluster_on, R.drawable.chat_off);
	clusterButton.setOnTouchListener(rsOnTouchListener);
	clusterButton.setId(CLUSTER_BUTTON);
	leftColumn.addView(clusterButton, buttonParms);
	simOffButton = new RadioSwitch(context, R.drawable.sim_off, R.drawable.sim_on, R.drawable.sim_disable);
	simOffButton.setOnTouchListener(rsOnTouchListener);
	simOffButton.setId(SIM_BUTTON);
	// Starts disabled and is enabled only by setSimOffButtonEnable(true).
	simOffButton.setEnabled(false);
	leftColumn.addView(simOffButton, buttonParms);
	powerSlider = new VerticalSeekBar(context, handler);
	powerSlider.setId(PWR_SLIDER);
	// The slider range is 0 to 10 and starts at the midpoint, 5.
	powerSlider.setMax(10);
	powerSlider.setProgress(5);
	leftColumn.addView(powerSlider, powerSliderParms);
	pwrLvlLabel = new TextView(context);
	pwrLvlLabel.setText("Tx Pwr");
	pwrLvlLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	pwrLvlLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	leftColumn.addView(pwrLvlLabel, powerLabelParms);
	helpButton = new RadioSwitch(context, R.drawable.help, R.drawable.help, R.drawable.help);
	helpButton.setOnTouchListener(rsOnTouchListener);
	helpButton.setId(HELP_BUTTON);
	leftColumn.addView(helpButton, buttonParms);
	subscribeButton = new RadioSwitch(context, R.drawable.subscribe, R.drawable.subscribe, R.drawable.subscribe);
	subscribeButton.setOnTouchListener(rsOnTouchListener);
	subscribeButton.setId(SUBSCRIBE_BUTTON);
	leftColumn.addView(subscribeButton, buttonParms);
	logoutButton = new ADPowerButton(context, handler);
	// The logout button uses its own listener, which sends the logout command on every press.
	logoutButton.setOnTouchListener(pbOnTouchListener);
	logoutButton.setId(LOGOUT_BUTTON);
	leftColumn.addView(logoutButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	pttButton = new ADPTTButton(context, handler, R.drawable.ptt_button, R.drawable.ptt_button_on2);
	pttButton.setId(PTT_BUTTON);
	// Top to bottom, the middle column holds the LCD, S-meter, dial and PTT button.
	middleColumn.addView(lcd, lcdParms);
	middleColumn.addView(smeter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	middleColumn.addView(dial, dialParms);
	middleColumn.addView(pttButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
	bandSelector = new ADBandSelector(context, handler);
	rightColumn.addView(bandSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	// In the right column, the boost switch has FILL_PARENT height and weight 12 against the band
	// selector's 1.
	rightColumn.addView(boostButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 12));
	loginLayout = new LinearLayout(context);
	loginLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
	radioControls = new LinearLayout(context);
	radioControls.setScrollContainer(false);
	radioControls.setGravity(Gravity.CENTER_HORIZONTAL);
	radioControls.setOrientation(LinearLayout.HORIZONTAL);
	radioControls.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
	// With FILL_PARENT widths, LinearLayout shares the negative leftover width by weight, so a
	// larger weight ends up narrower. For example, at 1000 px each column first measures 1000,
	// leaving -2000. Split 2:1:2, this makes left 200, middle 600 and right 200.
	radioControls.addView(leftColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
	radioControls.addView(middleColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	radioControls.addView(rightColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
	radioLayout = new LinearLayout(context);
	radioLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	radioLayout.setOrientation(LinearLayout.VERTICAL);
	radioLayout.addView(fft, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
	radioLayout.addView(radioControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	cluster = new ADCluster(context, handler);
	chat = new ADChat(context, handler);
	cb = new ADBorder(context, 260, 32, handler);
	RelativeLayout.LayoutParams cbInputParms = new RelativeLayout.LayoutParams(260, 31);
	cbInputParms.leftMargin = 61;
	cbInputParms.topMargin = 64;
	cb.setVisibility(View.VISIBLE);
	chatInput = new ADChatInput(context, handler);
	chatCloseButton = new RadioSwitch(context, R.drawable.chat_close, R.drawable.chat_close, R.drawable.chat_close);
	chatCloseButton.setOnTouchListener(rsOnTouchListener);
	chatCloseButton.setId(CHAT_CLOSE);
	// The login view is the only child of loginLayout and gets the user data for its fields.
	login = new ADLogin(context, handler, ud);
	login.setVisibility(View.VISIBLE);
	loginLayout.addView(login);
	// The login layout is shown first, and the radio layout appears only after
	// setLoginScreenActive(false).
	setLoginScreenActive(true);
  }
  public void setLoginScreenActive(boolean mode) {
	  runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			  if (mode==false) {
				  // This also removes any cluster or chat panel that openCluster or openChat had
				  // added.
				  layout.removeAllViewsInLayout();
				  layout.setScrollContainer(false);
				  layout.addView(radioLayout);
			  } else {
				  layout.removeAllViewsInLayout();
				  layout.addView(loginLayout);
			  }
		  }
	  });
	  
  }
  /**
   * Appends to the chat view with a trailing newline; addClusterMessage appends the text as it is.
   */
  public void addClusterLine(String msg, String style) {
	  runOnUiThread (new Runnable() {
		  @Override
		  public void run() {
			  chat.appendText(msg + "\n", style);
		  }
	  });
  }
  public boolean getVoxStatus() {
	  return false;
  }
  public String getPassword() {
	  return ud.getPin();
  }
  public String getCallsign() {
	  return ud.getCallsign();
  }
  /**
   * The string is the band offset followed by the qrg padded to 5 digits: offset "142" and qrg
   * 55000 give "14255000", of which setDisplay shows "1425500". An out-of-range band index
   * throws. The text goes to the skin held by ud, which need not be this instance.
   */
  public void setDisplayedFrequency(UserData ud) {
		BandData[] bandData = ud.getBandData();
		int band = ud.getBand();
		Receiver rx = ud.getReceiver();
		int qrg = rx.getQrg();
		ADSkin skin = ud.getSkin();
		String frequency = bandData[band].getBandOffset() + qrgFormatter(qrg);	
		skin.setDisplay(frequency);
	}
	public void setDisplay(String freq) {
		char[]qrgBuf = new char[7];
		// Only a too-short string is caught; a null freq throws NullPointerException.
		try {
			freq.getChars(0, 7, qrgBuf, 0);
		} catch (StringIndexOutOfBoundsException e) {
			// shorter input leaves the buffer blank
		}
		// Strings longer than seven characters are cut to their first seven.
		lcd.setDisplay(qrgBuf);
	}
	/**
	 * Pads values to 5 digits: 1250 gives "01250" and 999 gives "00999", while 12345 is unchanged.
	 */
	public String qrgFormatter(int qrg) {
		String rq = "" + qrg;
		// The minus sign counts toward the five characters, so -5 becomes "000-5".
		while (rq.length() < 5) {
			rq = "0" + rq;
		}
		return rq; 
	}
	
  public void setReceiveOn() {
	  lcd.setReceiveOn();
  }
  public void setReceiveOff() {
	  lcd.setReceiveOff();
  }
  public void setPttClicked(boolean state) {
	  // postInvalidate is used because callers may be off the UI thread; the PTT button redraws
	  // later from the new state.
	  pttButton.state = state;
	  pttButton.postInvalidate();
  }
  /**
   * The only path from this class to the InputHandler. All three touch listeners use it.
   */
  public void sendCommand(String cmd, String value) {
      handler.addCommand(cmd, value);
  }
  public void showInfo(String alert) {
	  lcd.showInfo(alert);
  }
  public void setDSB() {
	  
  }
  public void setCW() {
	  
  }
  public void setAGC1() {
	  
  }
  public void setAGC2() {
	  
  }
  public void setFilter(int type) {
	  
  }
  public void setComprButtonOnOff(boolean state) {
	  
  }
  public void setCodecButtonOnOff(boolean state) {
	  
  }
  public boolean getAgcStatus() {
	  return false;
  }
  public int getVfoMemMode() {
	  return 0;
  }
  public int getMemPos() {
	  return 0;
  }
  public int getVolumeLevel() {
	  return 10;
  }
  public String getInfoWebPage() {
	  return activePage;
  }
  public void setButtonClusterText(String label) {
	 
  }
  public void setButtonVolumeText(String label) {
	  
  }
  public void setButtonPowerText(String label) {
	  
  }
  public void setButtonMicText(String label) {
	  
  }
  public int getPowerLevel() {
	  return 10;
  }
  public void closeInfoWebPage() {
	  activePage = "";
  }
  public void setChatFocus() {
	  runOnUiThread(new Runnable(){
		  @Override
		  public void run() {
			  chatInput.requestFocus();
		  }
	  });
  }
  public void setInfoWebPage(String url) {
	  activePage = url;
  }
  public void setMemPos(int pos) {
	  
  }
  public String getMemory(int pos) {
	  return "";
  }
  
  public void setActiveBand(int band) {
	  runOnUiThread(new Runnable(){
		  @Override
		  public void run() {
			  bandSelector.setActiveBand(band);
		  }
	  });
  }
  public void setSimOffButtonOnOff(boolean state) {
	  runOnUiThread(new Runnable(){
		  @Override
		  public void run() {
			  simOffButton.setChecked(state);
			  simOffButton.invalidate();
		  }
	  });
  }
  /**
   * Unlike setDisplay, the whole input is passed to the LCD without being cut to seven characters.
   */
  public void setDirectInput(String input) {
	  directInput = input;
	  lcd.setDisplay(input.toCharArray());
  }
  public int getMicLevel() {
	  return 10;
  }
  public void setSmeterNeedleColor(int needleColor) {
	  
  }
  public int getSmeterNeedleColor() {
	  return 0;
  }
  public boolean isVisible() {
	  return true;
  }
  public int getXpos() {
	  return 0;
  }
  public int getYpos() {
	  return 0;
  }
  public void setChatLine(String chat) {
	  runOnUiThread(new Runnable(){
		  @Override
		  public void run() {
			  chatInput.setText(chat);
		  }
	  });
  }
  public String getChatLine() {
	  return chatInput.getChatText();
  }
  public void clearCluster() {
	  
  }
  public int getMaxChannels() {
	  return 1;
  }
  public void setCallsignColor(Paint paint) {
	  
  }
  public void resetCallsignColor() {
	  
  }
  public void setVolumeEnable(boolean state) {
	  
  }
  public void setLCDEnable(boolean state) {
	  
  }
  public void setVfoMemModeButtonEnable(boolean state) {
	  
  }
  public void setChPlusButtonEnable(boolean state) {
	  
  }
  public void setChMinusButtonEnable(boolean state) {
	  
  }
  public void setAgcButtonEnable(boolean state) {
	  
  }
  public void setBandEnable(boolean state) {
	  
  }
  public void setVfoEnable(boolean state) {
	  
  }
  public void setSmeterEnable(boolean state) {
	  
  }
  public void setFFTEnable(boolean state) {
	  
  }
  public void setPowerLevelEnable(boolean state) {
	  
  }
  public void setMicLevelEnable(boolean state) {
	  
  }
  public void setPowerButtonEnable(boolean state) {
	  
  }
  public void setClusterButtonEnable(boolean state) {
	  
  }
  public void setHelpButtonEnable(boolean state) {
	  
  }
  public void setDsbCwButtonEnable(boolean state) {
	  
  }
  public void setSimOffButtonEnable(boolean state) {
	  runOnUiThread(new Runnable(){
		  @Override
		  public void run() {
			  simOffButton.setEnabled(state);
			  // Disabling also unchecks the switch, so a disabled switch never shows as on.
			  if (!state) {simOffButton.setChecked(false);}
		  }
	  });
  }
  public void setVoxButtonEnable(boolean state) {
	  
  }
  public void setComprButtonEnable(boolean state) {
	  
  }
  public void setCodecButtonEnable(boolean state) {
	  
  }
  public void setSubscribeButtonEnable(boolean state) {
	  
  }
  public void setSettingsButtonEnable(boolean state) {
	  
  }
  public void setPTTEnable(boolean state) {
	  
  }
  public void setFilterOnOffButtonEnable(boolean state) {
	  
  }
  public void setLabelBandScopeText(String label) {
	  
  }
  public void setLabelVolumeText(String label) {
	  
  }
  public void setLabelPowerText(String label) {
	  
  }
  public void setLabelMicText(String label) {
	  
  }
  public void setButton11Text(String label) {
	  
  }
  public void setButton12Text(String label) {
	  
  }
  public void setButton21Text(String label) {
	  
  }
  public void setButton22Text(String label) {
	  
  }
  public void setButton31Text(String label) {
	  
  }
  public void setButton32Text(String label) {
	  
  }
  public void setButton41Text(String label) {
	  
  }
  public void setButton42Text(String label) {
	  
  }
  public void setButton51Text(String label) {
	  
  }
  public void setButton52Text(String label) {
	  
  }
  public void setButton61Text(String label) {
	  
  }
  public void setButton62Text(String label) {
	  
  }
  public void showAlert(String alert) {
	  lcd.showAlert(alert);
  }
  public void setVfoMemMode(int mode) {
	  
  }
  public void setClusterVisible(boolean state) {
	  
  }
  public void restoreActiveBand(int band) {
	  bandSelector.restoreActiveBand(band);
  }
  public void setCallsignStatus(boolean status) {
	  
  }
  public String getVersion() {
	  return VERSION;
  }
  public void storeInMemory(String qrg) {
	  
  }
  public void storeInMemory(String qrg, int pos) {
	  
  }
  public void setVolumeLevel(int vol) {
	  
  }
  public void setMicLevel(int level) {
	  
  }
  public void setPowerLevel(int level) {
	  
  }
  public void addClusterMessage(String msg, String style) {
	  runOnUiThread (new Runnable() {
		  @Override
		  public void run() {
			  chat.appendText(msg, style);
		  }
	  });
  }
  public String getDirectInput() {
	  return directInput;
  }
  public void setKeyPadMode(boolean state) {
	  
  }
  public void showTech(String alert) {
	  lcd.showTech(alert);
  }
  public void openCluster() {
	  runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			  // Closes an open chat panel first, so only one panel covers the radio layout.
			  if (chatButton.isChecked()) {
				  closeChat();
				  chatButton.toggle();
			  }
			  RelativeLayout.LayoutParams clusterParams = new RelativeLayout.LayoutParams(
					  RelativeLayout.LayoutParams.FILL_PARENT,
					  RelativeLayout.LayoutParams.FILL_PARENT);
			  // The panel starts below the FFT monitor and two button heights. For example, 400 +
			  // 80 + 80 puts its top 560 px down.
			  clusterParams.topMargin = fft.height + chatButton.height + clusterButton.height;
			  layout.addView(cluster, clusterParams);
			  // The cluster view is reloaded each time it is attached.
			  cluster.reload();
		  }
	  });
  }
  public void openChat() {
	  runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			  // Closes an open cluster panel first, mirroring openCluster.
			  if (clusterButton.isChecked()) {
				  closeCluster();
				  clusterButton.toggle();
			  }
			  // With FILL_PARENT heights, the weights act inversely. The chat text, at weight 1,
			  // gets most of the height, and the input and close button, at weight 6, get the
			  // least.
			  LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 6);
			  LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
			  LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 6);
			  // chatLayout must be empty here. Adding a view that already has a parent throws
			  // IllegalStateException, so every openChat needs a closeChat before the next one.
			  chatLayout.addView(chatInput, inputParams);
			  chatLayout.addView(chat, chatParams);
			  chatLayout.addView(chatCloseButton, closeParams);
			  // Index 1 places the panel after the radio layout at index 0, so RelativeLayout
			  // draws it on top.
			  layout.addView(chatLayout, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			  // Taking focus first lets showSoftInput target the chat input field.
			  chatInput.setFocusableInTouchMode(true);
			  chatInput.requestFocus();
			  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
		  }
	  });
	  
  }
  public void closeCluster() {
	  runOnUiThread (new Runnable() {
		  @Override
		  public void run() {
			  layout.removeView(cluster);
		  }
	  });
	  
  }
  public void loadTheUrl(String url) {
	  login.loadTheUrl(url);
  }
  public void closeChat() {
	  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	  // The keyboard is hidden before the view removal is queued, while chatInput still has its
	  // window token.
	  imm.hideSoftInputFromWindow(chatInput.getApplicationWindowToken(), 0);
	  runOnUiThread (new Runnable() {
		  @Override
		  public void run() {
			  layout.removeView(chatLayout);
			  // Detaches the input, chat and close views so a later openChat can add them again.
			  chatLayout.removeAllViews();
			  // Resets the chat switch here, so closing with the close button also shows the chat
			  // button as off.
			  chatButton.setChecked(false);
		  }
	  });
  }
  
  /**
   * Attach only to RadioSwitch views, or the cast throws. A press toggles the switch before its
   * command is sent, so commands on ACTION_DOWN report the new checked state.
   */
  View.OnTouchListener rsOnTouchListener = new View.OnTouchListener() {
		 public boolean onTouch(View view, MotionEvent event) {
			 // The cast throws ClassCastException for any view that is not a RadioSwitch.
			 RadioSwitch sw = (RadioSwitch) view;
		  final int action = event.getAction();
		  // The mask strips the pointer index bits, so multi-touch actions still match these
		  // cases.
		  switch (action & MotionEvent.ACTION_MASK) {
	         case MotionEvent.ACTION_DOWN:
	        	 	// Toggling first means each command below reports the state after the press.
	        	 	// For example, a checked filter switch becomes unchecked and sends FILTER OFF.
	        	 	sw.toggle();
	        	 	if (view.getId() == FILTER_BUTTON) {
	        	 		if (!sw.isChecked()) {
	        	 			sendCommand("FILTER", "OFF");
	        	 		} else {
	        	 			sendCommand("FILTER", "ON");
	        	 		}
	        	 	}
	        	 	if (view.getId() == CLUSTER_BUTTON) {
	        	 		if (!sw.isChecked()) {
	        	 			sendCommand("POPUP_CLUSTER", "OFF");
	        	 		} else {
	        	 			sendCommand("POPUP_CLUSTER", "ON");
	        	 		}
	        	 	}
	        	 	if (view.getId() == CHAT_BUTTON) {
	        	 		if (!sw.isChecked()) {
	        	 			sendCommand("POPUP_CHAT", "OFF");
	        	 		} else {
	        	 			sendCommand("POPUP_CHAT", "ON");
	        	 		}
	        	 	}
	        	 	if (view.getId() == SIM_BUTTON) {
	        	 		if (!sw.isChecked()) {
	        	 			sendCommand("SIM_OFF", "OFF");
	        	 		} else {
	        	 			sendCommand("SIM_OFF", "ON");
	        	 		}
	        	 	}
	        	 	if (view.getId() == HELP_BUTTON) {
	        	 		sendCommand("OPEN_WEB_PAGE", "https://www.radio-portal.example/radiohelp.php");
	        	 	}
	        	 	if (view.getId() == BOOST_BUTTON) {
	    				sendCommand("BOOST_MIC", "" + boostButton.getState());
	    			}
	        	 	if (view.getId() == SUBSCRIBE_BUTTON) {
	    		    	sendCommand("OPEN_WEB_PAGE", "https://www.radio-portal.example/subscribe.php?callsign=" + ud.getCallsign());
	    				// The subscribe press ends the switch here. The other cases reach the
	    				// break through the ACTION_UP case.
	    				break;
	    		    }
	        	 	if (view.getId() == CHAT_CLOSE) {
	        	 		// The close button is itself a RadioSwitch and was toggled above;
	        	 		// closeChat runs after that toggle.
	        	 		closeChat();
	        	 	}
	         // ACTION_DOWN falls through to here, where the only step is break.
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_POINTER_DOWN:
	             break;
	         case MotionEvent.ACTION_POINTER_UP:
	          case MotionEvent.ACTION_MOVE:
	             break;
	         }
		 // Returning false leaves the event to the view's own onTouchEvent as well.
		 return false;
		 }
	 };
	 
	 /**
	  * Same pattern for the mic switch: a press steps it, then sends the new state.
	  */
	 View.OnTouchListener msOnTouchListener = new View.OnTouchListener() {
		 public boolean onTouch(View view, MotionEvent event) {
			 // The cast throws for any view that is not a MicSwitch.
			 MicSwitch sw = (MicSwitch) view;
		  final int action = event.getAction();
		  switch (action & MotionEvent.ACTION_MASK) {
	         case MotionEvent.ACTION_DOWN:
	        	 	sw.toggle();
	        	 	if (view.getId() == BOOST_BUTTON) {
	    				// Sends the level the switch holds after the toggle above.
	    				sendCommand("BOOST_MIC", "" + boostButton.getState());
	    			}
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_POINTER_DOWN:
	             break;
	         case MotionEvent.ACTION_POINTER_UP:
	          case MotionEvent.ACTION_MOVE:
	        	  break;
	         }
		 return false;
		 }
	 };
	 View.OnTouchListener pbOnTouchListener = new View.OnTouchListener() {
		 // There is no cast here, so this listener works on any view.
		 public boolean onTouch(View view, MotionEvent event) {
		  final int action = event.getAction();
		  switch (action & MotionEvent.ACTION_MASK) {
	         case MotionEvent.ACTION_DOWN:
	        	 // Sent on every press with no confirmation step.
	        	 sendCommand("REAL_LOGOUT", "OFF");
	         case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_POINTER_DOWN:
	             break;
	         case MotionEvent.ACTION_POINTER_UP:
	          case MotionEvent.ACTION_MOVE:
	             break;
	         }
		 return false;
		
		 }
	 };
}
