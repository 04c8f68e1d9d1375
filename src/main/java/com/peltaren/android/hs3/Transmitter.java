/*
 * Wraps one TxSpeexCodec that sends over the given TCPConnection and forwards every control, level
 * and setting call to it. Most methods first read the codec number from the stored UserData, but
 * both branches call the same codec method, so the number only decides which branch runs, not what
 * is called. setBand is the exception: it forwards only when the number is not 1. Because of that
 * read, ud must be non-null for those methods, while selectCodec, destroy, isRecording,
 * setInputHandler and setReceiver never touch it. login reads its argument instead.
 */
package com.peltaren.android.hs3;

public class Transmitter {

	/**
	 * Set once in the constructor and never reassigned, so every forwarded call ends at this same
	 * codec object.
	 */
	TxSpeexCodec txCodec;
	InputHandler handler;
	/**
	 * Only assigned in the constructor, so each branch test asks this same object for getCodec at
	 * call time and follows any change it reports.
	 */
	UserData ud;
	
	/**
	 * The codec is created and initialised before handler and ud are stored, and tc goes
	 * straight to the codec.
	 */
	public Transmitter(TCPConnection tc, InputHandler h, UserData u) {
		txCodec = new TxSpeexCodec(tc, h);
		txCodec.init();
		handler = h;
		ud = u;
	}
	
	/**
	 * Both branches stop the codec, codec only picks the branch, line is not read, and the result
	 * is always true.
	 */
	public boolean selectCodec(int codec, int line) {
		if (codec == 1) {
			txCodec.stop();
		}
		else {
			txCodec.stop();
		}
		return true;
	}

	/**
	 * Either codec number starts the same codec, so the number has no effect on what start does.
	 */
	public void start() {
		if (ud.getCodec() == 1) {
			txCodec.start();
		}
		else 
		{
			txCodec.start();
		}
	}
	
	public void stop() {
		if (ud.getCodec() == 1) {			
			txCodec.stop();
		}
		else {
			txCodec.stop();
		}
	}
	
	/**
	 * Reads no UserData, so teardown still reaches the codec even when ud was passed as null.
	 */
	public void destroy() {
		txCodec.destroy();	
	}
	
	public int getTicker() {
		if (ud.getCodec() == 1) {			
			return txCodec.getTicker();
		}
		else {
			return txCodec.getTicker();
		}			
	}
	
	public void sendPing() {
		if (ud.getCodec() == 1) {			
			txCodec.sendPing();
		}
		else {
			txCodec.sendPing();
		}	
	}
	
	/**
	 * Only the codec receives the new handler; the handler field here keeps the one given to the
	 * constructor.
	 */
	public void setInputHandler(InputHandler h) {
		txCodec.setInputHandler(h);
	}
	
	public void setReceiver(Receiver r) {		
		txCodec.setReceiver(r);
	}
	
	/**
	 * The parameter hides the field, so the branch test reads the passed UserData and that same
	 * object goes to the codec, while the stored ud is left as it was.
	 */
	public void login(UserData ud) {
		if (ud.getCodec() == 1) {			
			txCodec.login(ud);
		}
		else {
			txCodec.login(ud);
		}		
	}
	
	public void setTicker(short v) {
		if (ud.getCodec() == 1) {			
			txCodec.setTicker(v);
		}
		else {
			txCodec.setTicker(v);
		}	
	}
	
	/**
	 * The one place where the codec number changes behaviour: with codec 1, setBand(3) is dropped
	 * silently and getBand keeps returning whatever the codec already had.
	 */
	public void setBand(int b) {
		if (ud.getCodec() != 1) {
			txCodec.setBand(b);
		}
	}
	
	/**
	 * Unlike setBand, both branches forward, so the band is read back from the codec whatever the
	 * number.
	 */
	public int getBand() {
		if (ud.getCodec() == 1) {
			return txCodec.getBand();
		}
		else {
			return txCodec.getBand();
		}			
	}
	
	public void setQrg(int q) {
		if (ud.getCodec() == 1) {			
			txCodec.setQrg(q);
		}
		else {
			txCodec.setQrg(q);
		}			
	}
	
	public void setPower(int p) {
		if (ud.getCodec() == 1) {			
			txCodec.setPower(p);
		}
		else {
			txCodec.setPower(p);
		}			
	}
	
	public void sendChatMessage(String m) {		
		if (ud.getCodec() == 1) {			
			txCodec.sendChatMessage(m);
		}
		else {
			txCodec.sendChatMessage(m);
		}			
	}
	
	public int getQrg() {
		if (ud.getCodec() == 1) {			
			return txCodec.getQrg();
		}
		else {
			return txCodec.getQrg();
		}			
	}
	
	/*--------------- Vox parameters ------------*/
	public double getVoxGain() {
		if (ud.getCodec() == 1) {			
			return txCodec.getVoxGain();			
		}
		else {
			return txCodec.getVoxGain();
		}			
	}
	
	public int getVoxDelay() {
		if (ud.getCodec() == 1) {			
			return txCodec.getVoxDelay();
		}
		else {
			return txCodec.getVoxDelay();
		}			
	}
	
	public void setVoxGain(double g) {
		if (ud.getCodec() == 1) {			
			txCodec.setVoxGain(g);
		}
		else {
			txCodec.setVoxGain(g);
		}			
	}
	
	public void setVoxDelay(int d) {
		if (ud.getCodec() == 1) {			
			txCodec.setVoxDelay(d);
		}
		else {
			txCodec.setVoxDelay(d);
		}			
	}
	
	/* Compander parameters ---------------------*/
	public int getComp() {
		if (ud.getCodec() == 1) {
			return txCodec.getComp();
		}
		else {
			return txCodec.getComp();
		}	
	}
	
	public void setComp(int m) {
		if (ud.getCodec() == 1) {
			txCodec.setComp(m);
		}
		else {
			txCodec.setComp(m);
		}	
	}
	
	public double getAttack() {
		if (ud.getCodec() == 1) {			
			return txCodec.getAttack();
		}
		else {
			return txCodec.getAttack();
		}			
	}
	
	public double getRelease() {
		if (ud.getCodec() == 1) {			
			return txCodec.getRelease();
		}
		else {
			return txCodec.getRelease();
		}			
	}
	
	public double getThresh() {
		if (ud.getCodec() == 1) {			
			return txCodec.getThresh();
		}
		else {
			return txCodec.getThresh();
		}			
	}
	
	public void setMode(int m) {
		if (ud.getCodec() == 1) {			
			txCodec.setMode(m);
		}
		else {
			txCodec.setMode(m);
		}			
	}
	
	public void setAttack(double a) {
		if (ud.getCodec() == 1) {			
			txCodec.setAttack(a);
		}
		else {
			txCodec.setAttack(a);
		}			
	}
	
	public void setRelease(double r) {
		if (ud.getCodec() == 1) {			
			txCodec.setRelease(r);
		}
		else {
			txCodec.setRelease(r);
		}					
	}
	
	public void setThresh(double t) {
		if (ud.getCodec() == 1) {			
			txCodec.setThresh(t);
		}
		else {
			txCodec.setThresh(t);
		}					
	}
	
	/**
	 * Maps to the codec's getVu, while getRealVU below asks for getRealVu, so the two readings
	 * come from separate codec methods.
	 */
	public double getVU() {
		if (ud.getCodec() == 1) {			
			return txCodec.getVu();
		}
		else {
			return txCodec.getVu();
		}			
	}

	public double getRealVU() {
		if (ud.getCodec() == 1) {			
			return txCodec.getRealVu();
		}
		else {
			return txCodec.getRealVu();
		}			
	}
	
	/**
	 * Both branches press the same codec PTT; setPttOff below releases it the same way.
	 */
	public void setPttOn() {
		if (ud.getCodec() == 1) {			
			txCodec.setPttOn();
		}
		else {
			txCodec.setPttOn();
		}			
	}
	
	public void setSimOff(int s) {
		if (ud.getCodec() == 1) {			
			txCodec.setSimOff(s);
		}
		else {
			txCodec.setSimOff(s);
		}			
	}
	
	public int getSimOff() {
		if (ud.getCodec() == 1) {			
			return txCodec.getSimOff();
		}
		else {
			return txCodec.getSimOff();
		}			
	}
	
	public boolean getPtt() {
		if (ud.getCodec() == 1) {			
			return txCodec.getPtt();
		}
		else {
			return txCodec.getPtt();
		}			
	}
	
	public double getBoost() {
		if (ud.getCodec() == 1) {			
			return txCodec.getBoost();
		}
		else {
			return txCodec.getBoost();
		}		
	}
	
	public boolean getBoostStatus() {
		if (ud.getCodec() == 1) {			
			return txCodec.getBoostStatus();
		}
		else {
			return txCodec.getBoostStatus();
		}		
	}
	
	public void setPttOff() {
		if (ud.getCodec() == 1) {			
			txCodec.setPttOff();
		}
		else {
			txCodec.setPttOff();
		}		
	}
	
	public void setMicLevel(int l) {
		if (ud.getCodec() == 1) {			
			txCodec.setMicLevel(l);
		}
		else {
			txCodec.setMicLevel(l);
		}		
	}
	
	/**
	 * Only stores the boost value in the codec; setBoostOn and setBoostOff below switch it, and
	 * getBoostStatus reports that switch.
	 */
	public void setBoost(double b) {
		if (ud.getCodec() == 1) {			
			txCodec.setBoost(b);
		}
		else {
			txCodec.setBoost(b);
		}		
	}
	
	public void setBoostOn() {
		if (ud.getCodec() == 1) {			
			txCodec.setBoostOn();
		}
		else {
			txCodec.setBoostOn();
		}		
	}
	
	public void setBoostOff() {
		if (ud.getCodec() == 1) {			
			txCodec.setBoostOff();
		}
		else {
			txCodec.setBoostOff();
		}		
	}
	
	/**
	 * Like destroy, this reads no UserData and goes straight to the codec.
	 */
	public boolean isRecording() {
		return txCodec.isRecording();
	}
}
