/*
 * Fronts a single RxSpeexCodec for the rest of the app, and nearly every method forwards to it.
 * Whichever value ud.getCodec() returns, the same codec is reached, except that start and stop do
 * nothing when it returns 1. The codec is built from the TCP connection and input handler given to
 * the constructor, and it is initialised with the context before any other call can reach it.
 */
package com.peltaren.android.hs3;

import android.content.Context;

public class Receiver {
	RxSpeexCodec rxCodec;
	
    UserData ud;
    InputHandler handler;


    public Receiver(TCPConnection tc, InputHandler handler, UserData ud, Context context)
    {
        this.rxCodec = new RxSpeexCodec(tc, handler);
        this.handler = handler;
        this.ud = ud;
        rxCodec.init(context);
    }

    /**
     * The codec argument does not change the path: the codec is stopped, then switched to line,
     * and setLine's result is returned; it is not restarted here.
     */
    public boolean selectCodec(int codec, int line) {
        boolean retVal;

        if(codec==1)
        {
            rxCodec.stop();
            retVal = rxCodec.setLine(line);
        }
        else
        {
            rxCodec.stop();
            retVal = rxCodec.setLine(line);
        }
        return (retVal);
    }

    public void start() {
        // With codec setting 1, the codec keeps whatever run state it had, for example stopped
        // after selectCodec.
        if(ud.getCodec() != 1) rxCodec.start();
    }

    public void stop() {
        if(ud.getCodec() != 1) rxCodec.stop();
    }

    public double getVU() {
        if(ud.getCodec() == 1)
            return(rxCodec.getVU());
        else
            return(rxCodec.getVU());
    }

    public void setTransmitter(Transmitter tx) {
       	// The transmitter is kept only inside the codec; this class has no field for it.
       	rxCodec.setTransmitter(tx);
    }

    public int getQrg() {
        if(ud.getCodec() == 1)
            return(rxCodec.getQrg());
        else
            return(rxCodec.getQrg());
    }

    public float getAgc() {
        if(ud.getCodec() == 1)
            return(rxCodec.getAgc());
        else
            return(rxCodec.getAgc());
    }

    public void setQrg(int qrg) {
        rxCodec.setQrg(qrg);
    }

    public void beep() {
        if(ud.getCodec() == 1)
            rxCodec.beep();
        else
            rxCodec.beep();
    }

    public void beepAlert() {
        if(ud.getCodec() == 1) rxCodec.beepAlert();
        else rxCodec.beepAlert();
    }

    public void setOverride(boolean status) {
        if(ud.getCodec() == 1)
            rxCodec.setOverride(status);
        else
            rxCodec.setOverride(status);
    }

    public void setInputHandler(InputHandler handler) {
        // Only the codec gets the new handler; the handler field keeps the one from the
        // constructor.
        rxCodec.setInputHandler(handler);
    }

    /**
     * Synchronized on this Receiver, so concurrent callers of this method take turns; the other
     * forwarding methods take no lock.
     */
    synchronized public byte[] getFFTData() {

        if(ud.getCodec() == 1)
            return(rxCodec.getFFTData());
        else
            return(rxCodec.getFFTData());
    }
    


	
	public String getClusterData() {
        if(ud.getCodec() == 1)
            return(rxCodec.getClusterData());
        else
            return(rxCodec.getClusterData());
    }

    public String getPrivateData() {
        if(ud.getCodec() == 1)
            return(rxCodec.getPrivateData());
        else
            return(rxCodec.getPrivateData());
    }

    public String getChatData() {
        if(ud.getCodec() == 1)
            return(rxCodec.getChatData());
        else
            return(rxCodec.getChatData());
    }

    public byte[] getCredentials() {
        if(ud.getCodec() == 1)
            return(rxCodec.getCredentials());
        else
            return(rxCodec.getCredentials());
    }

    public void destroy() {
        rxCodec.destroy();
    }

    public void setReceiveOn() {
        if(ud.getCodec() == 1)
            rxCodec.setReceiveOn();
        else
            rxCodec.setReceiveOn();
    }

    public void setReceiveOff() {
        if(ud.getCodec() == 1)
            rxCodec.setReceiveOff();
        else
            rxCodec.setReceiveOff();
    }

    public void setFilter(int value) {
        if(ud.getCodec() == 1)
            rxCodec.setFilter(value);
        else
            rxCodec.setFilter(value);
    }

    public int getFilter() {
        if(ud.getCodec() == 1)
            return(rxCodec.getFilter());
        else
            return(rxCodec.getFilter());
    }

    public void setVolume(int value) {
        if(ud.getCodec() == 1)
            rxCodec.setVolume(value);
        else
            rxCodec.setVolume(value);
    }

    /**
     * Returns the codec's result for the line switch; unlike selectCodec, the codec is not stopped
     * first.
     */
    public boolean setLine(int line) {
        boolean retVal;
        if(ud.getCodec() == 1)
            retVal = rxCodec.setLine(line);
        else
            retVal = rxCodec.setLine(line);
        return retVal;
    }

    public void setAgc(float value) {
        if(ud.getCodec() == 1)
            rxCodec.setAgc(value);
        else
            rxCodec.setAgc(value);
    }

    public void setMode(int mode) {
        if(ud.getCodec() == 1)
            rxCodec.setMode(mode);
        else
            rxCodec.setMode(mode);
    }

    public void setDamper(float damper) {
        if(ud.getCodec() == 1)
            rxCodec.setDamper(damper);
        else
            rxCodec.setDamper(damper);
    }

    public int getMode() {
        if(ud.getCodec() == 1)
            return(rxCodec.getMode());
        else
            return(rxCodec.getMode());
    }

    public String listDevices() {
        if(ud.getCodec() == 1)
            return(rxCodec.listMixers());
        else
            return(rxCodec.listMixers());
    }

    /**
     * Names the callers of this method: frame 0 is this method itself, so frames 1 to 3 are
     * listed, one "Class.method()" per line. With only two frames, one line results; with fewer
     * than two, an empty string is returned.
     */
    public String whoCalledMe() {
        String retVal = "";

        StackTraceElement[] trace = (new Throwable()).getStackTrace();

        if(trace.length < 2) return(retVal);

        for(int i=1; i <= 3 && i < trace.length; i++)
        {
            retVal += trace[i].getClassName() + "." + trace[i].getMethodName() + "()\n";
        }

        return(retVal);
    }

}
