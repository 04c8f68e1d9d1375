/*
 * Builds and runs the radio client: onCreate loads the UI texts, fills the band table and wires
 * one TCPConnection, Transmitter, Receiver, InputHandler and ADSkin together, both directly and by
 * registering each in UserData. It then starts a worker thread running run(). Every method
 * afterwards fetches these components back from UserData. The worker wakes about every 10 ms,
 * takes at most one queued command through processCommand, counts the shared timeOut field toward
 * the inactivity logout, and drives VOX keying. processCommand dispatches on substrings of the
 * command name, so one command can trigger several blocks. The blocks call login, logout and
 * startRadio to move between the login screen and live operation, and popupMessage to post toasts
 * to the UI thread.
 */
package com.peltaren.android.hs3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Main class for the peltaren
 */
public class ADPeltaRen extends Activity implements Runnable {

	/** 
	 * Debug flag
	 */
	static boolean DEBUG = false;
	
	/**
	 * Version number handed to the user data
	 */
	protected String VERSION = "3.0.2.6";
	
	/**
	 * Contains the version which is shown to the user
	 */
	protected String DISPLAYED_VERSION = "3.0.1";
	
	/**
	 * Holds the reference to the application context
	 */
	Context context;
		
	/**
	 * Flag for the first login
	 */
	boolean firstLoggedIn = true;
	
	/**
	 * Blocks the login when set to true
	 */
	boolean inhibitLogin = false;
	
	/**
	 * Port used by TCP connection
	 */
	String TCP_PORT = "18010";

	/** 
	 * Set to false by the Destroy method, when the app 
	 * is shutting down. The main handler loop will exit when set to false.
	 */
	volatile boolean appRunning = true;
	
	/** When the timeout is reached we logout */ 
	int timeOut = 0;

	/**
	 * True when we are in chat mode.
	 */
	boolean chatMode = true;
	
	/**
	 * Holds the thread which processes the commands.
	 */
	Thread thread;
	
	/**
	 * Holds the reference to the user's screen width
	 */
	int screenWidth = 0;
	
	/**
	 * Holds the reference to the user's screen height
	 */
	int screenHeight = 0;
	
	/** 
	 * Contains a reference to the mainSkin
	 */	
	ADSkin mainSkin;
	
    /**
     * Sizes the band table built in onCreate and bounds the band search in validateQrgAndSetBand,
     * so every band index used elsewhere (7 in login, 6 in BAND_SELECTOR) must stay below it.
     */
    static final int BANDS = 12;

    static final int DSB = 0;
	
	static final int CW = 1;

	static final int MAX_VOLUME_LEVEL = 24;

	static final int MAX_MIC_LEVEL = 3;

	static final int MAX_POWER_LEVEL = 4;
	
	/**
	 * Codes in this AUTH_ group are passed as the first argument of UserData.checkCredentials,
	 * along with an index and a name string; all the numbers in the group are distinct.
	 */
	static final int AUTH_RAUDIO = 9;

	static final int AUTH_MODE_CW = 10;

	static final int AUTH_MODE_DSB = 11;
	
	static final int AUTH_VFO = 12;
	
	static final int AUTH_MEMORY = 13;

	static final int AUTH_FILTER = 14;

	static final int AUTH_CH_PLUS = 16;
	
	static final int AUTH_CH_MINUS = 17;
	
	static final int AUTH_CHAT = 18;
	
	static final int AUTH_DIRECT_CLUSTER_SETTING = 19;
	
	static final int AUTH_S_METER = 20;
	
	static final int AUTH_LCD = 21;
	
	static final int AUTH_FFT = 22;
	
	static final int AUTH_VOLUME = 25;
	
	static final int AUTH_MIC = 26;
	
	static final int AUTH_POWER = 27;
	
	static final int AUTH_MONITOR = 28;
	
	static final int AUTH_FFT_QRG_CHANGE = 23;
	
	/**
	 *  allow transmission in this band
	 */
	static final int AUTH_TX_BAND = 6;
	
	/**
	 *  allow reception in this band
	 */
	static final int AUTH_RX_BAND = 5;
	
	/**
	 * AUTH_AGC is not passed to checkCredentials anywhere in this class; AUTH_SIM is, with SPARE1
	 * as its index.
	 */
	static final int AUTH_AGC = 8;
	
	static final int AUTH_SIM = 7;
	
	static final int PASSWORD = 2;
	
    /**
     * Passed as the index argument when the SIM_OFF and FILTER commands check their credentials,
     * in place of a band number.
     */
    static final int SPARE1 = 1;
    
    /**
     * Holds reference to the Utility class
     */
    Utility utility;
    
    /**
     * Contains the methods to process the Command Queue for the Client
     */
	InputHandler handler;
	
    /**
     * Holds all the persistent user data.
     */
    UserData userData;
    
    static final int SPARE3 = 15;
    
    /**
     * Filled in the constructor with the raw text of /proc/cpuinfo, or an empty string if reading
     * fails.
     */
    String cpuInfo;
    
    /**
     * Runs before onCreate, so reading CPU info starts a child process and blocks while the
     * activity object is still being created.
     */
    public ADPeltaRen()
    {
    	cpuInfo=readCPUinfo();
    }
    
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_RECORD_AUDIO = 1;
    
    /**
     * Click listener that closes the activity.
     */
    View.OnClickListener mBackListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v)
    	{
    		finish();
    	}
    };
    
    View.OnClickListener mClearListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v)
    	{
    	}
    };
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      // Locks the activity to portrait before the layout is inflated.
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	// Runtime permission checks only exist from API 23 on; on older systems the permission is
    	// granted when the app is installed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		showRecordAudioPermission();

    	}

	  handler = new InputHandler();

        super.onCreate(savedInstanceState);
        
        // The application context outlives this activity and is the one later used for toasts and
        // handed to the Receiver.
        context = getApplicationContext();
        
        setContentView(R.layout.adhamsphere_activity);
        
        RelativeLayout layout = (RelativeLayout) findViewById (R.id.RelativeLayout);
        
        utility = new Utility();
        
        userData = new UserData(context);

        // The texts the app shows ship as a key=value file in the assets.
        Properties texts = new Properties();
        // If the asset cannot be opened or read, the exception is swallowed and whatever was
        // loaded so far (possibly nothing) is passed on.
        try {
        	texts.load(getAssets().open("texts.properties"));
        } catch (IOException e) {
        }
        // Properties is a Hashtable of Object keys and values, so the raw Map cast is what lets it
        // be copied into a String map; a properties file only yields String keys and values.
        userData.setTexts(new HashMap<String, String>((Map) texts));
				
		handler.setUserData(userData);
        
        userData.setVersion(VERSION);
        userData.setDisplayedVersion(DISPLAYED_VERSION);
        
        /**
         * Pass the displayed version to the input handler.
         */
        handler.setDisplayedVersion(DISPLAYED_VERSION);

        // The skin gets the handler so that its controls can queue commands for the worker thread.
        mainSkin = new ADSkin(layout,this, handler, userData);
        
        /**
         * Contains the default data for all bands
         */
        BandData bandData[] = new BandData[BANDS];
        // The array index is the band number used across the app (ud.getBand, the BAND_SELECTOR
        // value, band 7 in login), so entries must not be reordered. The fifth argument must parse
        // as an integer, because validateQrgAndSetBand multiplies the band offset by 100000.
        bandData[0] = new BandData(0,1000,99000,25000,"501","6 meters");
        bandData[1] = new BandData(0,1000,99000,25000,"284","10 meters");
        bandData[2] = new BandData(0,1000,99000,50000,"275","11 meters");
        bandData[3] = new BandData(0,1000,99000,50000,"213","15 meters");
        bandData[4] = new BandData(0,1000,99000,30000,"181","17 meters");
        bandData[5] = new BandData(0,1000,99000,50000,"142","20 meters");
        bandData[6] = new BandData(0,1000,99000,10000,"101","30 meters");
        bandData[7] = new BandData(0,1000,99000,55000,"070","40 meters");
        bandData[8] = new BandData(0,1000,99000,48000,"053","60 meters");
        bandData[9] = new BandData(0,1000,99000,50000,"037","80 meters");
        bandData[10] = new BandData(0,1000,99000,25000,"018","160 meters");
        bandData[11] = new BandData(0,1000,99000,64000,"062","48 meters");

        // Must be stored before the worker thread starts, because processCommand clamps
        // frequencies against this table.
        userData.setBandData(bandData);
		
		
        // Built with a default server and TCP_PORT; login replaces the address with setIpPort
        // before it actually connects.
        TCPConnection tc = new TCPConnection(userData.getDefaultServer(2),TCP_PORT);
        
        tc.setHandler(handler);

        Transmitter tx = new Transmitter(tc, handler, userData);
        Receiver rx = new Receiver(tc, handler, userData, context);

        // The handler, receiver and transmitter keep direct references to each other as well as
        // being reachable through UserData.
        handler.setTx(tx);
        handler.setRx(rx);
        /**
         * We provide a reference of the receiver to the transmitter and vice versa.
         */
        rx.setTransmitter(tx);
        tx.setReceiver(rx);
        
        // run, processCommand, login and logout fetch every component from UserData rather than
        // from fields, so all of these registrations must finish before thread.start.
        userData.addTCPConnection(tc);
        userData.addTransmitter(tx);
        userData.addReceiver(rx);
        userData.addInputHandler(handler);
        userData.addSkin(mainSkin);

      		       	
       	/**
       	 * Now the setup is complete: start the applications core thread
       	 */
        thread = new Thread(this);
		// Started before the skin is drawn; it keeps looping until onDestroy clears appRunning.
		thread.start();
		
		/**
		 * Draw the skin
		 */
		mainSkin.draw();

	}
    
	  /**
	   * Requests the permission only when it is missing and the system does not flag a rationale;
	   * when a rationale is flagged, nothing is requested here.
	   */
	  private void showRecordAudioPermission() {
		  int permissionCheck = ContextCompat.checkSelfPermission(this,
			        Manifest.permission.RECORD_AUDIO);

			    // A dialog-free request, so the answer arrives later through
			    // onRequestPermissionsResult.
			    if(permissionCheck != PackageManager.PERMISSION_GRANTED &&
			    		!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
			        requestPermission(Manifest.permission.RECORD_AUDIO,REQUEST_PERMISSION_RECORD_AUDIO);
	  }
 
	      @Override
	      public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
	          // An empty result array means the request was cancelled and is treated like a
	          // denial.
	          switch (requestCode) {
	              case REQUEST_PERMISSION_RECORD_AUDIO: {
	                  if (grantResults.length > 0
	                          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                	  // On a grant, stores the MD5 of the device identifier; this relies on
	                	  // utility and userData having been set by onCreate.
	                	  userData.setIMEIMD5(userData.MD5(utility.getIMEI(context)));
	                      
	                  } else {
		        		    // Denying the audio permission ends the whole process, since the
		        		    // client cannot run without it.
		        		    System.exit(1);
	                  }
	                           }
                return;
	               }
	  }
	  
	  
	  
	  /**
	   * Shows a dialog whose OK button issues the same permission request with the given code.
	   */
	  private void showExplanation(String title,
              String message,
              final String permission,
              final int permissionRequestCode) {
AlertDialog.Builder builder = new AlertDialog.Builder(this);
builder.setTitle(title)
.setMessage(message)
.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int id) {
requestPermission(permission, permissionRequestCode);
}
});
builder.create().show();
}

/**
 * Asks for one permission at a time; the result comes back with the same request code.
 */
private void requestPermission(String permissionName, int permissionRequestCode) {
ActivityCompat.requestPermissions(this,
new String[]{permissionName}, permissionRequestCode);
}
	  
	/**
	 * Run method. Gets executed when the thread is started. 
	 * Keeps looking for CommandMessages, which it handles using the processCommand method. 
	 */
	public void run()
	{
		InputHandler handler;
		// Counts loop iterations left before VOX may release the transmitter; reloaded while audio
		// is loud and counted down while it is quiet.
		int voxTimer = 0;
		
		/** 
		 * Fetch the TCP connection to this server.
		 */
		UserData ud = userData;
		TCPConnection tc = ud.getTCPConnection();
		handler = ud.getInputHandler();
		tc.setHandler(handler);
		
		/**
		 * Fetch the transmitter object from the User data object
		 */
		Transmitter tx = ud.getTransmitter();
		
		/*
		 * Running thread will keep looking for new commands 
		 */
		while(appRunning)
		{
			try
			{
				// Each pass sleeps 10 ms and then handles at most one queued command, so a backlog
				// of n commands takes at least n×10 ms to drain.
				Thread.sleep(10);
				processCommand(ud);
			}
			catch(InterruptedException e)
			{
				// An interrupt is turned into a DEBUG_MESSAGE command rather than ending the loop;
				// only appRunning stops it.
				handler.addCommand("DEBUG_MESSAGE", "9901", e.getMessage());
			}
			
			/*
			 * Check if the timeout has been reached
			 */
			if(timeOut++ == ud.getTimeoutDelay()*6000)
			{
				if(ud.isLoggedIn())
				{
					logout(ud);
					mainSkin.addClusterLine(ud.getText("TEXT_INACTIVITY"),ud.getText("TEXT_SERVER_STOPPED_COLOR"));
				}
			}
			
			/*
			 * Give it a bit more time to login if still waiting.
			 */
			if(tc.isConnected() && !ud.isLoggedIn()) {
				// REAL_LOGIN zeroes timeOut, so a connected client has about 1000 passes (over 10
				// s) to reach the logged-in state through CREDENTIALS before it is logged out.
				if(timeOut > 1000)
				{
					logout(ud);
					mainSkin.addClusterLine(ud.getText("TEXT_SERVER_OFFLINE"),ud.getText("TEXT_SERVER_OFFLINE_COLOR"));
				}

			}
				
			/*
			 * Check if VOX is on (and we are logged in)
			 */
			if(ud.isLoggedIn())
			{
				// VOX only acts while logged in and while the skin's VOX control is on; it keys
				// the transmitter by queueing PTT_BUTTON commands, so the same credential check
				// applies as for a manual press.
				if(mainSkin.getVoxStatus())
				{
					double vuLevel = tx.getRealVU();
					// Higher gain lowers the threshold: a gain of 4 gives 25.0. A gain of 0 gives
					// Infinity in double arithmetic, so VOX never triggers.
					double voxThreshold = 100.0 / tx.getVoxGain();
					// Converts the delay to loop passes of roughly 10 ms; for example, 500 gives
					// 50 passes of hang time.
					int voxDelayTicks = tx.getVoxDelay() / 10;
					// Keys up only when PTT is not already on, so a loud signal queues a single ON
					// rather than one per pass.
					if(vuLevel > voxThreshold && !tx.getPtt())
					{
						handler.addCommand("PTT_BUTTON","ON");
					}
				
					// Release needs the hang counter to be already at zero; because it is
					// decremented further down, OFF is queued on the pass after the counter
					// reaches zero.
					if(vuLevel < voxThreshold && tx.getPtt() && voxTimer == 0)
					{
						handler.addCommand("PTT_BUTTON","OFF");
					}
				
					// A level exactly equal to the threshold neither reloads nor decrements the
					// counter.
					if(vuLevel > voxThreshold)
						voxTimer = voxDelayTicks;
				
					if(vuLevel < voxThreshold)
					{
						voxTimer--;
						if(voxTimer < 0)
							voxTimer = 0;
					}
				}
			}
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	
    /**
     * Menu ids matched in onOptionsItemSelected.
     */
    private static final int BACK_ID = Menu.FIRST;
    private static final int CLEAR_ID = Menu.FIRST + 1;
        
	/**
	 * Creates the menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        
        return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}
	
	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Only BACK_ID closes the activity; other ids fall through to the default handling.
	   switch (item.getItemId()) {
       case BACK_ID:
           finish();
           return true;
       case CLEAR_ID:
           return true;
	   }
	   return super.onOptionsItemSelected(item);
    }
	    
	
	/**
	 * Called from the worker loop, and also from startRadio while it waits, which itself runs
	 * inside a CREDENTIALS command, so calls can nest. Blocks are tested in a fixed order with
	 * contains(), so a name matching several keys runs each matching block; for example, POWER_OFF
	 * also runs the POWER block. An early return skips every later block.
	 */
	public void processCommand(UserData ud) {
		Receiver rx;
		Transmitter tx;
		ADSkin skin;
		InputHandler handler;
		BandData[] bandData;
		Command cmd;
		rx = ud.getReceiver();
		tx = ud.getTransmitter();
		skin = ud.getSkin();
		handler = ud.getInputHandler();
		bandData = ud.getBandData();
		try {
			// An empty queue (null) or a CommandException leaves everything unchanged for this
			// pass.
			cmd = handler.getNextCommand();
			if (cmd==null) {
				return;
			}
		} catch (CommandException e1) {
			return;
		}

		// Tuning commands zero timeOut, which counts as user activity for the inactivity logout.
		if(cmd.getCmd().contains("VFOKNOB"))
		{
			timeOut = 0;
			int qrg = rx.getQrg();
			int band = ud.getBand();
			
			// The VFO value is a signed step added to the current frequency. A non-numeric value
			// throws NumberFormatException out of processCommand, and run catches only
			// InterruptedException, so it ends the worker loop.
			qrg += Integer.parseInt(cmd.getValue());
			
			// Clamps to the current band's limits: with a lower limit of 1000 and a frequency of
			// 1200, a step of -500 gives 700, which is raised to 1000.
			if(qrg < bandData[band].getLower())
				qrg = bandData[band].getLower();
			
			if(qrg > bandData[band].getUpper())
				qrg = bandData[band].getUpper();
			
			tx.setQrg(qrg);
			rx.setQrg(qrg);
			skin.setDisplayedFrequency(ud);
		}
		// A bandscope click sets an absolute frequency, but only when credentials allow it;
		// otherwise this block does nothing.
		if(cmd.getCmd().contains("FFT_QRG_CHANGE"))
			if(ud.checkCredentials(AUTH_FFT_QRG_CHANGE,1,"FFT_QRG_CHANGE"))
			{
				timeOut = 0;
				int band = ud.getBand();
				int newQrg = Integer.parseInt(cmd.getValue());
	 						
				if(newQrg < bandData[band].getLower())
					newQrg = bandData[band].getLower();
				
				if(newQrg > bandData[band].getUpper())
					newQrg = bandData[band].getUpper();
				
				tx.setQrg(newQrg);
				rx.setQrg(newQrg);
				skin.setDisplayedFrequency(ud);
			}
		// Same absolute tune and clamping as the bandscope path, but without a credential check.
		if(cmd.getCmd().contains("SET_QRG"))
		{
			timeOut = 0;
			int band = ud.getBand();
			int newQrg = Integer.parseInt(cmd.getValue());
 						
			if(newQrg < bandData[band].getLower())
				newQrg = bandData[band].getLower();
			
			if(newQrg > bandData[band].getUpper())
				newQrg = bandData[band].getUpper();
			
			tx.setQrg(newQrg);
			rx.setQrg(newQrg);
			skin.setDisplayedFrequency(ud);
		}
		// Any value containing ON opens the popup; every other value closes it.
		if(cmd.getCmd().contains("POPUP_CLUSTER"))
		{
			if(cmd.getValue().contains("ON"))
				skin.openCluster();
			else
				skin.closeCluster();
		}
		if(cmd.getCmd().contains("POPUP_CHAT"))
		{
			if(cmd.getValue().contains("ON"))
				skin.openChat();
			else
				skin.closeChat();
		}
		// Sets the receiver filter without checking credentials; the later FILTER block then runs
		// for the same command, checks credentials and sets the filter again.
		if(cmd.getCmd().contains("FILTER"))
		{
			if(cmd.getValue().contains("ON"))
				rx.setFilter(1);
			else
				rx.setFilter(0);
		}
		
		// Restores receive, unlike PTT_BUTTON OFF, and also clears the skin's PTT-pressed state.
		if(cmd.getCmd().contains("CONTROL_MESSAGE"))
		{
			if(cmd.getValue().contains("PTT_OFF"))
			{
				tx.setPttOff();
				rx.setReceiveOn();
				skin.setReceiveOn();
				rx.setOverride(false);
				skin.setPttClicked(false);
			}
		}
		
		// Transmitting needs the TX permission for the current band; without it the command is
		// dropped here.
		if(cmd.getCmd().contains("PTT_BUTTON") && ud.checkCredentials(AUTH_TX_BAND,ud.getBand(),"TRANSMIT_BAND"))
		{
			timeOut = 0;
			String r = cmd.getValue();
			// OFF is tested first; a value of OFF does not contain ON, so only one branch runs.
			if(r.contains("OFF")) 
			{
				tx.setPttOff();
				rx.setReceiveOn();
				skin.setReceiveOn();
				rx.setOverride(false);
			}
			// Receive is switched off and overridden before the transmitter is keyed, while the
			// OFF branch unkeys the transmitter before receive comes back.
			if(r.contains("ON")) 
			{
				rx.setReceiveOff();
				rx.setOverride(true);
				skin.setReceiveOff();
				tx.setPttOn();
			}
		}
		
		// Enter in the chat line queues CHATBUTTON, which is handled on a later pass instead of
		// here.
		if(cmd.getCmd().contains("CHATENTER"))
			handler.addCommand("CHATBUTTON", "");
			
		if(cmd.getCmd().contains("CHATBUTTON"))
		{
			if(ud.checkCredentials(AUTH_CHAT,1,"CHATBUTTON"))
			{
				// An empty chat line is ignored.
				String chatMessage = skin.getChatLine();
				
				if(chatMessage.length() > 0)
				{
					// Caps outgoing chat at 200 characters; the slash commands below are matched
					// after this cut.
					if(chatMessage.length() > 200)
					{
						chatMessage = chatMessage.substring(0, 200);
					}
					
					// Lines starting with /agc are local commands: they set the receiver AGC,
					// clear the line and return without sending anything. The return also skips
					// every later block for this command.
					if(chatMessage.startsWith("/agc1"))
					{
						rx.setAgc(1.2f);
						skin.setAGC2();
						skin.setChatLine("");
						return;
					}
					if(chatMessage.startsWith("/agc2"))
					{
						rx.setAgc(1.4f);
						skin.setAGC2();
						skin.setChatLine("");
						return;
					}
					if(chatMessage.startsWith("/agc3"))
					{
						rx.setAgc(1.8f);
						skin.setAGC1();
						skin.setChatLine("");
						return;
					}
					// /agc4 leaves the skin's AGC indicator unchanged, unlike the other three.
					if(chatMessage.startsWith("/agc4"))
					{
						rx.setAgc(2.0f);
						skin.setChatLine("");
						return;
					}
										
					tx.sendChatMessage(chatMessage);
					skin.setChatLine("");
					skin.setChatFocus();
				}
			}
			else
			{
				// Fixed text shown whenever the chat credential check fails.
				popupMessage("We are sorry. You can not send chat messages in trial mode. Please " +
						"consider a subscription!");
			}
		}

		// The busy notice goes to the cluster after logout has already switched the skin to the
		// login screen.
		if(cmd.getCmd().contains("SERVER_FULL"))
		{
			logout(ud);
			skin.addClusterLine(ud.getText("TEXT_SERVER_BUSY"),ud.getText("TEXT_SERVER_BUSY_COLOR"));
		}
		
		// Any command containing POWER with a value containing OFF logs out, including a POWER_OFF
		// command.
		if(cmd.getCmd().contains("POWER"))
			if(cmd.getValue().contains("OFF"))
			{
				logout(ud);
			}
		
		if (cmd.getCmd().contains("SET_PWR"))
		{
			int pwr = Integer.parseInt(cmd.getValue());
			// The received level is shifted by 2 before reaching the transmitter: 1 becomes 3.
			// login sets 6 directly, without this shift.
			tx.setPower(pwr+2);
		}
		
		// Logs out first so the connection is closed, then ends the whole process.
		if (cmd.getCmd().contains("POWER_OFF"))
		{
			logout(ud);
			System.exit(0);
		}
						
		// Ignored once logged in, so a repeated CREDENTIALS command cannot restart the radio.
		if(cmd.getCmd().contains("CREDENTIALS"))
		{
			if(!ud.isLoggedIn())
			{
				ud.setCredentials(rx.getCredentials());
				// startRadio can hold this thread for about 10 s while it waits for the
				// transmitter to start.
				startRadio(ud);
			}
		}
		
		// The value is a band index into the band table, checked against receive rights for that
		// band; a failed check makes the skin show the previous band again.
		if(cmd.getCmd().contains("BAND_SELECTOR"))
		{
			int band = Integer.parseInt(cmd.getValue());
			if(ud.checkCredentials(AUTH_RX_BAND,band,"BAND_PICKED"))
			{
				// With codec 1 only band 6 can be selected; any other choice is reverted and
				// returns early.
				if(ud.getCodec() == 1 && band != 6)
				{
					skin.restoreActiveBand(ud.getBand());
					return;
				}else
				{
					// Only bands 0 and 1 allow the SIM-off control; choosing a higher band also
					// forces SIM back on.
					if(band < 2)
					{
						skin.setSimOffButtonEnable(true);
					}else
					{
						skin.setSimOffButtonEnable(false);
					}
					// The beep sounds before the band changes, and the frequency display is
					// refreshed afterwards.
					rx.beep();
					tx.setBand(band);
					ud.setBand(band);
					if(band > 1)
					{
						tx.setSimOff(0);
						skin.setSimOffButtonOnOff(false);
					}
					skin.setDisplayedFrequency(ud);
				}
			}else
			{
				skin.restoreActiveBand(ud.getBand());
			}
		}
		
		// Logs out without leaving the app; startRadio queues this command when the transmitter
		// does not start.
		if(cmd.getCmd().contains("REAL_LOGOUT"))
		{
			logout(ud);
		}
		
		// Logs out, then hands the URL to whatever app handles ACTION_VIEW; this starts the
		// activity from the worker thread.
		if(cmd.getCmd().contains("OPEN_WEB_PAGE"))
		{
			logout(ud);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd.getValue()));
			startActivity(i);
		}
		
		// Logs out, then loads the page inside the skin.
		if(cmd.getCmd().contains("OPEN_IN_PAGE"))
		{
			logout(ud);
			skin.loadTheUrl(cmd.getValue());
		}
		
		if(cmd.getCmd().contains("REAL_LOGIN"))
		{
			
			// A value containing ON starts a login, unless inhibitLogin is set.
			if(cmd.getValue().contains("ON") && inhibitLogin == false) 
			{
				/*
				 * Drop any open connection before logging in.
				 */
				TCPConnection tc = ud.getTCPConnection();
				// Any previous session is torn down and the logged-in flag is cleared first, so
				// login takes its fresh-login path.
				tc.disconnect("Bye");
				tc.flushAll();
				ud.setLoggedIn(false);

				timeOut = 0;
				
				// Resets the inactivity limit that run compares against timeOut.
				ud.setTimeoutDelay(15000);
				
				ud.setOldVersion("2.0.19");
				
				
				/*
				 * Get the frequency and set it to rx and tx
				 */
				if(rx.getQrg() == 0)
				{
					// A frequency of 0 means none was ever set, so a default is applied; login
					// sets the same frequency again.
					tx.setQrg(55000);
					rx.setQrg(55000);
				}
				
				/*
				 * Start logging into the server... 
				 */
				login(ud);
			}
		}
		
		if(cmd.getCmd().contains("SIM_OFF")) 
		{
			// SIM_OFF uses SPARE1 as its index; without credentials the button is simply switched
			// back off.
			if(ud.checkCredentials(AUTH_SIM,SPARE1,"SIM_OFF"))
			{
				// SIM-off is refused above band 1, and the button is reset to off.
				if(ud.getBand() > 1)
				{
					skin.showAlert(ud.getText("TEXT_SIM_OFF"));
					skin.setSimOffButtonOnOff(false);
				}
				else
				{
					if(cmd.getValue().contains("ON"))
					{
						skin.showInfo(ud.getText("TEXT_SET_SIM_OFF"));
						tx.setSimOff(1);
					}
					else
					{
						skin.showInfo(ud.getText("TEXT_SET_SIM_ON"));
						tx.setSimOff(0);
					}
				}
			}else {
				skin.setSimOffButtonOnOff(false);

			}
		}
		
		// Credential-checked filter: when denied, the skin shows filter 0 but this block does not
		// change the receiver.
		if(cmd.getCmd().contains("FILTER")) {
			int filt=0;
			if(ud.checkCredentials(AUTH_FILTER,SPARE1,"FILTER"))
			{
				if(cmd.getValue().contains("ON"))
					filt=1;
				skin.setFilter(filt);
				rx.setFilter(filt);
			}else {
				skin.setFilter(0);
			}
		}

		// The value names the feature that was refused. ALERT_MESSAGE also contains ALERT, so it
		// runs through this block too.
		if(cmd.getCmd().contains("ALERT"))
		{
			rx.beepAlert();
			showErrorMessageBasedOnAlert(ud,cmd.getValue());
		}
		
		if(cmd.getCmd().contains("RX_MESSAGE"))
		{
			skin.showTech(cmd.getValue());
		}
		
		// The value is a URL; the spot frequency is fetched synchronously on the worker thread.
		if(cmd.getCmd().contains("CLUSTER_FREQUENCY_SELECT"))
		{
			String spotUrl = cmd.getValue();
			String data = userData.getUtility().simpleHTMLGet(spotUrl,"");
			Log.d("DEBUG","NR:"+data);
			// Scales the fetched number by 1000 and truncates it when passed on: "7.074" gives
			// 7074. A non-numeric body throws out of processCommand.
			double frequency = Double.parseDouble(data)*1000;
			// The returned string is not used here; only the retune side effect matters.
			validateQrgAndSetBand(ud,(int) frequency);
		}
		
		// Cluster and chat lines are only added to the display while chatMode is on.
		if(cmd.getCmd().contains("CLUSTER_MESSAGE") && chatMode)
		{
			skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_CLUSTER_MSG_COLOR"));
		}
		
		// Private messages are dropped while logged out; the toast appears whether or not chatMode
		// is on.
		if(cmd.getCmd().contains("PRIVATE_MESSAGE") && ud.isLoggedIn())
		{
			if(chatMode)
			{
				rx.beepAlert();
				skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_PRIVATE_MSG_COLOR"));
			}
			// popupMessage posts to the UI thread, so it can be called from the worker.
			popupMessage(cmd.getValue());
		}
		
		if(cmd.getCmd().contains("CHAT_MESSAGE") && chatMode)
		{
			skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_CHAT_MSG_COLOR"));
		}
		
		if(cmd.getCmd().contains("INFO_MESSAGE"))
		{
			if(chatMode)
				skin.addClusterLine(cmd.getValue(), "bold_blue");
			popupMessage(cmd.getValue());
		}
		
		if(cmd.getCmd().contains("RX_EXCEPTION"))
		{
			popupMessage("RX_EXCEPTION:"+cmd.getValue());
		}
		
		if(cmd.getCmd().contains("TX_EXCEPTION"))
		{
			popupMessage("TX_EXCEPTION:"+cmd.getValue());
		}
		
		// The mic value is scaled and offset: 2 gives 25, and 0 gives the 5 that login sets.
		if(cmd.getCmd().contains("BOOST_MIC"))
		{
			tx.setMicLevel(Integer.parseInt(cmd.getValue())*10 +5);
		}

		
		// Reaches the ALERT block above first, so it beeps twice and also goes through the alert
		// dispatcher.
		if(cmd.getCmd().contains("ALERT_MESSAGE"))
		{
			rx.beepAlert();
			skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_ALERT_MSG_COLOR"));
			popupMessage("test:"+cmd.getValue());
		}
		
		if(cmd.getCmd().contains("SERVER_MESSAGE"))
		{
			skin.addClusterMessage(cmd.getValue(),ud.getText("TEXT_SERVER_MSG_COLOR"));
		}
		
		// Every COMMAND_MESSAGE shows a toast; the reload_settings text additionally adds a
		// cluster note.
		if(cmd.getCmd().contains("COMMAND_MESSAGE"))
		{
			if(cmd.getValue().contains("reload_settings"))
				skin.addClusterMessage("SERVER: Settings restored\n",ud.getText("TEXT_ALERT_MSG_COLOR"));
			popupMessage("COMMAND_MESSAGE:"+cmd.getValue());
		}
		
		/*
		 * Kicked by the server: log out and show the reason.
		 */
		if(cmd.getCmd().contains("KICKED"))
		{
			// Logs out before showing the reason, so the login screen is already active when the
			// message appears.
			logout(ud);
			popupMessage(cmd.getValue());
			skin.addClusterLine(cmd.getValue(),ud.getText("TEXT_KICK_MSG_COLOR"));
			if(cmd.getValue().startsWith("WRONG PIN"))
			{
			}
		}
	}
	
	/**
	 * Logs out of the server and stops the TCP connection, receiver and transmitter.
	 * @param ud - Instance of user data
	 */
	public void logout(UserData ud)
	{
		// Returns the skin to the login screen first, then clears the logged-in flag, stops
		// reception, disconnects and stops both audio paths, in that order. timeOut is not reset
		// here.
		ud.getSkin().setLoginScreenActive(true);
		Receiver rx = ud.getReceiver();
		Transmitter tx = ud.getTransmitter();
		TCPConnection tc = ud.getTCPConnection();
		// Clearing this flag stops the VOX and timeout checks in run from acting.
		ud.setLoggedIn(false);
		rx.setReceiveOff();
		tc.disconnect("Bye");
		rx.stop();
		tx.stop();
		
	}

	
	/**
	 * Start logging into the server.
	 * If no TCP connection is active, start it.
	 * After it, start the receiver and transmitter.
	 * Set band 7 (40 meters)
	 * @param ud - Instance of user data
	 */
	public void login(UserData ud)
	{
		// Connects only when no connection is open. The logged-in flag itself is only set later,
		// by startRadio on CREDENTIALS.
		TCPConnection tc = ud.getTCPConnection();
		Transmitter tx = ud.getTransmitter();
		Receiver rx = ud.getReceiver();
		boolean status;
		ADSkin skin = ud.getSkin();
		// Sets the address and initial damper and boost before connecting.
		if(!tc.isConnected())
		{	
			tc.setIpPort("login.example","8010");
			rx.setDamper(1);
			tx.setBoost(1.0f);
			status = tc.connect();
			// If the connection fails, nothing else happens and no message is shown here.
			if(!status)
				return;
		}
		
		// REAL_LOGIN clears the flag before calling, so this path sends the login and starts both
		// audio paths.
		if(!ud.isLoggedIn())
		{
			skin.addClusterLine(ud.getText("TEXT_LOGGING_IN")+ud.getCallsign()+"...",ud.getText("TEXT_LOGGING_IN_COLOR"));
			tx.login(ud);
			rx.start();
			tx.start();
			// These defaults replace whatever band and frequency were set before, including the
			// frequency REAL_LOGIN just set.
			tx.setPower(6);
			tx.setMicLevel(5);
			tx.setBand(7);
			ud.setBand(7);
			tx.setQrg(55000);
			rx.setQrg(55000);
			skin.setActiveBand(7);
		}else
		{
			// Reached only if already logged in: logs out and prints the welcome lines instead.
			logout(ud);
			startMessage(ud);
		}
	}
		
	/**
	 * Method is called by the skin when the user clicks a cluster frequency
	 */	 
	public String validateQrgAndSetBand(UserData ud, int frequency)
	{
		Receiver rx = ud.getReceiver();
		Transmitter tx = ud.getTransmitter();
		BandData[] bandData = ud.getBandData();
		ADSkin skin = ud.getSkin();
		String r;
		int qrg;
		
		// The input is an absolute frequency, and the band table holds frequencies relative to
		// each band's offset.
		int userQrg = frequency;
		int band = ud.getBand();
		qrg = rx.getQrg();
				
		int theLow;
		// -1 means no band has matched yet.
		int theBand=-1;
		int theHigh;
		// The bounds are strict, so a value exactly on a band edge matches no band; if ranges
		// overlapped, the last matching index would win.
		for(int i=0; i < BANDS; i++) {
			// Offset "070" parses as 70 and adds 7,000,000 to both limits; a frequency of
			// 7,055,000 lies in that band if it falls strictly inside the shifted limits.
			theLow = bandData[i].getLower() + (Integer.parseInt(bandData[i].getBandOffset())*100000);
			theHigh = bandData[i].getUpper() + (Integer.parseInt(bandData[i].getBandOffset())*100000);
			if(userQrg > theLow && userQrg < theHigh)
				theBand = i;
		}
			
		// On a match the band, the SIM-off state and the frequency all change; otherwise the
		// receiver and transmitter are left alone.
		if(theBand != -1)
		{
			band = theBand;
			skin.setActiveBand(theBand);
			ud.setBand(theBand);
			if(theBand > 1)
			{
				tx.setSimOff(0);
				skin.setSimOffButtonOnOff(false);
			}
			// Subtracts the offset again: 7,055,000 − 7,000,000 = 55,000.
			qrg = userQrg - (Integer.parseInt(bandData[band].getBandOffset())*100000);
			rx.setQrg(qrg);
			tx.setQrg(qrg);
			// String concatenation, not addition: "070" followed by 55000 gives "07055000".
			r = bandData[band].getBandOffset()+qrg;
		}
		else
		{
			// With no matching band, the result is built from the current band and current
			// frequency.
			r = bandData[band].getBandOffset()+qrg;
		}
		
		return r;
		
	}
	
	/**
	 * The first branch wins when logged out. Otherwise keys are tested in order with contains(),
	 * so an alert matching several keys takes the first; for example, BAND_PICKED is tested before
	 * BAND_SELECTOR. An unknown alert is shown as-is.
	 */
	public void showErrorMessageBasedOnAlert(UserData ud, String alert) {
			
			ADSkin skin = ud.getSkin();
			InputHandler handler = ud.getInputHandler();
			BandData[] bandData = ud.getBandData();
			
			// Because the other branches run only while logged in, the PRIVATE_MESSAGE commands
			// they queue will pass processCommand's logged-in check unless a logout happens first.
			if(!ud.isLoggedIn()) {
				skin.showAlert(ud.getText("TEXT_PLEASE_LOGIN"));
			} else if(alert.contains("CLUSTER_FREQUENCY_SELECT")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_CLUSTER_JUMP"),ud));
			}else if(alert.contains("DSB_CW_BUTTON")) {
				skin.showAlert(directMessage(ud.getText("TEXT_CW_AVAILABLE")));
				// Queued, not shown directly: processCommand handles it on a later pass, adding a
				// cluster line and a toast.
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_CW"),ud));
			}else if(alert.contains("MAX_POWER_LEVEL")) {
				skin.showAlert(directMessage(ud.getText("TEXT_MAX_POWER")));
			}else if(alert.contains("MAX_MIC_LEVEL")) {
				skin.showAlert(directMessage(ud.getText("TEXT_MAX_MIC_LEVEL")));
			}else if(alert.contains("AGC_BUTTON")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_AGC"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_AGC"),ud));
			}else if(alert.contains("MAX_VOLUME_LEVEL")) {
				skin.showAlert(directMessage(ud.getText("TEXT_MAX_VOLUME")));
			}else if(alert.contains("FFT_QRG_CHANGE")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_BANDSCOPE_JUMP"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_FREQUENCY_JUMP"),ud));
			}else if(alert.contains("TRANSMIT_BAND")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_TX_ON")+bandData[ud.getBand()].getName(),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_TX_ON")+bandData[ud.getBand()].getName(),ud));
			}else if(alert.contains("BAND_PICKED")) {
				// BAND_PICKED is the name sent by BAND_SELECTOR's credential check, so it uses its
				// own wording.
				skin.showAlert(directMessage(ud.getText("TEXT_BAND_FOR_SUBSCRIBERS")));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
			}else if(alert.contains("BAND_SELECTOR")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_BAND_SELECTOR"),ud));
			}else if(alert.contains("VOLUME_KNOB")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_VOLUME_LEVEL_INFO"),ud));
			}else if(alert.contains("MIC_KNOB")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_MIC_LEVEL_INFO"),ud));
			}else if(alert.contains("POWER_KNOB")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_POWER_LEVEL_INFO"),ud));
			}else if(alert.contains("SIM_OFF")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_NO_SIM_MODE"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_NO_SIM_MODE"),ud));
			}else if(alert.contains("PTT_BUTTON")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_TRANSMITTER"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_TRANSMITTER"),ud));
			}else if(alert.contains("RELIABLE")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_RELIABLE_AUDIO"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_RELIABLE_AUDIO"),ud));
			}else if(alert.contains("MONITOR")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_MONITOR"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MONITOR"),ud));
			}else if(alert.contains("FILTER")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_FILTERS"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_FILTERS"),ud));
			}else if(alert.contains("CH_PLUS")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
			}else if(alert.contains("CH_MINUS")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_STEP_BUTTONS"),ud));
			}else if(alert.contains("CHATBUTTON")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_CHAT"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_CHAT"),ud));
			}else if(alert.contains("MONITOR")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_MONITOR"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MONITOR"),ud));
			}else if(alert.contains("MEMORY")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_MEMORY_MODE"),ud));
				handler.addCommand("PRIVATE_MESSAGE",upgradeMessage(ud.getText("TEXT_MEMORY_MODE"),ud));
			}else if(alert.contains("VFOKNOB")) {
				skin.showAlert(accountMessage(ud.getText("TEXT_VFO"),ud));
			}else {
				// Fallback: shows the alert text itself.
				skin.showAlert(alert);
			}
	}
	
	/**
	 * Creates subscriber only message for the cluster
	 * @param module a message to show
	 * @param ud - Instance of user data
	 * @return A message for the cluster
	 */
	public String accountMessage(String module, UserData ud) {
		// Appends the subscribers-only suffix from the texts table to the given text.
		return module+ud.getText("TEXT_AVAILABLE_TO_SUBSCRIBERS_ONLY");
	}
	
	/**
	 * @param module A message
	 * @return The message
	 */
	public String directMessage(String module) {
		return module;
	}
	
	/**
	 * @param module A message
	 * @return The message with an upgrade message
	 */
	public String upgradeMessage(String module, UserData ud) {
		// The leading newline starts the upgrade notice on its own line in the cluster.
		return  "\n"+module+ud.getText("TEXT_UPGRADE_MSG");
	}
	
	/**
	 * Starts the receiver and transmitter
	 * @param ud - Instance of user data
	 */
	public void startRadio(UserData ud)
	{
		// Runs on the worker thread from within processCommand, so it blocks other commands except
		// those it drains itself while waiting.
		ADSkin skin = ud.getSkin();
		Receiver rx = ud.getReceiver();
		Transmitter tx = ud.getTransmitter();
		//Set the flag in the instance of userData.
		ud.setLoggedIn(true);
		
		//Show the message that the user has logged in.
		skin.addClusterLine(ud.getText("TEXT_PIN_OK")+ud.getCallsign()+ud.getText("TEXT_LOGGED_IN"),ud.getText("TEXT_PIN_OK_COLOR"));
		
		//Check whether the transmitter is recording
		boolean testTx = tx.isRecording();
		// The waiting toast appears only when the transmitter is not already recording.
		if(!testTx) {
			/**
			 * If the TX was NOT started, display an alert 
			 */
			popupMessage("Waiting for TX to start");
		}
		// Counts one-second waits, up to 10.
		int i=0;
		/**
		 * Now wait a bit (10 seconds) and test if the TX will start
		 */
		while(i<10 && testTx==false) {
			try {
				Thread.sleep(1000);
				// Keeps draining one queued command per second, so UI actions are not entirely
				// frozen during the wait.
				processCommand(ud);
			} catch (InterruptedException e) {
			}	
			testTx = tx.isRecording();
			i++;
		}
		// Only once the transmitter records does reception start and the login screen close.
		if(testTx)
		{
			rx.setReceiveOn();
			skin.setLoginScreenActive(false);
		} else {
			popupMessage("Cannot start TX...");
			// Queues the logout through the handler field instead of calling logout directly, so
			// it runs on a later pass.
			handler.addCommand("REAL_LOGOUT", "OFF");
		}
	}
		
	/**
	 * Shows a welcome message in the cluster.
	 * @param ud - Instance of user data
	 */
	public void startMessage(UserData ud)
	{
		// Adds three cluster lines: welcome, client version and skin version.
		ADSkin skin = ud.getSkin();
		skin.addClusterLine(ud.getText("TEXT_WELCOME"),ud.getText("TEXT_WELCOME_COLOR"));
		skin.addClusterLine(ud.getText("TEXT_CLIENT_VERSION")+getVersion(),ud.getText("TEXT_CLIENT_VERSION_COLOR"));
		skin.addClusterLine(ud.getText("TEXT_SKIN_VERSION")+skin.getVersion(),ud.getText("TEXT_SKIN_VERSION_COLOR"));
	}
	
	
	/**
	 * Returns the Version of the application
	 * @return application version 
	 */
	public String getVersion()  {
		// Returns the version shown to users, not the VERSION value stored in UserData.
		return DISPLAYED_VERSION;
	}
	
	
	/**
	 * Restores the old state of VFO.
	 * @param ud - Instance of user data
	 */
	public void restoreVfoState(UserData ud)
	{
		// Reinstates the band and frequency saved in UserData.
		ADSkin skin = ud.getSkin();
		Receiver rx = ud.getReceiver();
		Transmitter tx = ud.getTransmitter();
		// Band, SIM-off state and frequency are restored together, and the display is refreshed
		// last.
		tx.setBand(ud.getOldBand());
		ud.setBand(ud.getOldBand());
		if(ud.getOldBand() > 1)
		{
			tx.setSimOff(0);
			skin.setSimOffButtonOnOff(false);
		}
		tx.setQrg(ud.getOldQrg());
		rx.setQrg(ud.getOldQrg());
		skin.setDisplayedFrequency(ud);
	}
	
	/**
	 * Can be called from any thread; the toast is built and shown on the UI thread.
	 */
	public void popupMessage(final String message)
	{
		// runOnUiThread is needed because views and toasts must be created on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView textview = new TextView(context);
				textview.setText(message);
				textview.setBackgroundColor(Color.rgb(204, 204, 204));
				textview.setTextColor(Color.rgb(192, 0, 0));
				textview.setTextSize(18);
				textview.setPadding(10, 10, 10, 10);
	
				// A custom view replaces the standard toast look: red text on grey, centred, shown
				// for the long duration.
				Toast toast = new Toast(context);
				toast.setView(textview);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}


	/**
	 * Pause state. Called when the Activity loses focus. 
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/** 
	 * Stop state. Called when the Activity is no longer visible.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}
	/** 
	 * Destroy state. Called by the operation system to free up resources.
	 */
	@Override
	protected void onDestroy()
	{
		// Logs out so the connection and audio are stopped before the worker loop is told to end.
		super.onDestroy();
		logout(userData);
		// The worker sees the volatile flag at the top of its next pass and leaves the loop; the
		// thread is not joined.
		appRunning = false;
		// Only drops the reference; the thread itself ends on its own.
		if (thread!=null) {
			thread = null;
		}
		
		
		finish();
	}	
		
	/**
	 * Reads /proc/cpuinfo by running cat and collecting its output.
	 */
	private  String readCPUinfo() {
		String result="";
		try {
	        // Absolute path to cat, so no shell or PATH lookup is involved.
	        String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
	        ProcessBuilder cmd = new ProcessBuilder(args);
	        
	        Process process = cmd.start();
	        InputStream in = process.getInputStream();
	        byte[] re = new byte[1024];
	        int n;
	        // Reads in 1024-byte chunks until end of stream (-1).
	        while((n = in.read(re)) != -1){
	            System.out.println(new String(re, 0, n));
	            // Each chunk is decoded on its own with the default charset and appended, and is
	            // also printed to standard output.
	            result=result+(new String(re, 0, n));
	    }
	    in.close();
	    } catch(IOException ex){
	    ex.printStackTrace();
	    }
	     // On IOException the text read so far is returned, possibly empty.
	     return result;
	}
		
}
