package com.peltaren.android.hs3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Wraps one client socket. Failing calls do not throw: they record a status code and message for
 * getLastError/getLastErrorText, and most also mark the connection down.
 */
public class TCPConnection {
	
	Socket socket;
	BufferedReader input;
	OutputStream output;
	InputStream rawInput;
	
	static final int ENCODED_PACKET_SIZE = 28;
	
	InputHandler handler;
	String errorText = "";
	int soTimeout = 15000; // default value (ms)
	int errorCode = 0;
	boolean connectionStatus = false;
	String theIP, thePort;

	int baseBand = 0;
	
	/**
	 * 
	 * Constructs a TCP connection with specified IP address and port
	 * @param theIP the Server's IP address
	 * @param thePort the Server's port number
	 * 
	 * */
	public TCPConnection(String theIP, String thePort) {
		this.theIP = theIP;
		this.thePort = thePort;		
	}
	
	public void setIpPort(String theIP, String thePort) {
		this.theIP = theIP;
		this.thePort = thePort;
	}
	
	public void setPort(String thePort) {
		this.thePort = thePort;
	}
	
	public void setHandler(InputHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Client disconnect from the server
	 * 
	 **/
	public void disconnect(String s) {
		try {			
			socket.shutdownInput();
			socket.close();
			socket = null;
			output = null;
			input = null;
			rawInput = null;
			setConnectionStatus(false,1,"");
		} catch (Exception e) {
			try { socket.close(); } catch (Exception x) {}
			socket = null;
			output = null;
			input = null;
			rawInput = null;
			setConnectionStatus(false,2,e.getMessage());
		}		
	}
	
	public boolean isConnected() {
		return connectionStatus;
	}
	
	public void flushAll() {
		try {
			output.flush();
			input.reset();
			rawInput.reset();
		} catch (Exception e) {}
	}
	
	/**
	 * Sets connection status
	 * 
	 * */
	private void setConnectionStatus(boolean status, int errorCode, String errorText) {
		this.connectionStatus = status;
		this.errorCode = errorCode;
		// A null exception message is stored as "", so getLastErrorText never returns null.
		this.errorText = (errorText == null)?"":errorText;
	}
	
	/**
	 * Returns error code from the last I/O operation
	 * 
	 * */
	public int getLastError() {
		return errorCode;
	}
	
	/**
	 * Returns error text from the last I/O operation if any
	 * 
	 * */
	public String getLastErrorText() {
		return errorText;
	}
	
	/**
	 * Returns basic codec type parameter
	 * 
	 * */
	public int getBaseBand() {
		return baseBand;
	}
	
	public void resetFeed() {
		
	}
	public void skipFeed(int skip) {
		try {
			rawInput.skip(skip);
		}
		catch (Exception e)
		{
			// A failed skip is only reported to the handler and leaves the connection status
			// unchanged.
			handler.addCommand("DEBUG_MESSAGE","1001", e.getMessage());
		}
	}
	
	/**
	 * Performs connection to the server
	 * 
	 **/
	public boolean connect()	{
		try {
			// soTimeout is applied only here, so setSoTimeout has to be called before connect to
			// take effect.
			socket = new Socket(theIP, Integer.parseInt(thePort));
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(soTimeout);
			while (!socket.isConnected()) Thread.sleep(1000);
			while (!socket.isBound()) Thread.sleep(1000);
			output = socket.getOutputStream();
			rawInput = socket.getInputStream();
			input = new BufferedReader(new InputStreamReader(rawInput));
		} 
		catch (Exception e)	{
			// Code 3 is a failed connect and code 4 a successful one.
			setConnectionStatus(false, 3, e.getMessage());
			handler.addCommand("DEBUG_MESSAGE", "1002", e.getMessage());
			return false;
		}
		setConnectionStatus(true, 4, "");
		return true;	
	}		
	
	/**
	 * Sends one line of data to the Server
	 * 
	 **/
	public void sendLine(String data) {
		try {
			// Uses the platform default charset and ends the line with a single "\n".
			output.write(data.getBytes());
			output.write("\n".getBytes());
			output.flush();
		} catch (Exception e) {
			setConnectionStatus(false, 5, e.getMessage());
			handler.addCommand("DEBUG_MESSAGE", "1003", e.getMessage());
		}
	}
	
	/**
	 * Sends one char to the Server
	 * 
	 **/
	public void sendChar(int data) {
		try {
			output.write(data);
		    output.flush();
		} catch (Exception e) {
			setConnectionStatus(false, 6, e.getMessage());
			handler.addCommand("DEBUG_MESSAGE", "1004", e.getMessage());
		}			
	}
	
	/**
	 * Receives a buffer of raw data from the Server
	 * 
	 **/
	public void receiveBuf(char[] buf, int len)	{
		// Only the low 16 bits of len count, so 70000 reads 4464 bytes. The loop repeats because
		// one read may return fewer bytes than asked.
		int i = len & 0xffff;
		int olen = i;
		byte[] bytes = new byte[olen];
		try	{
			while (i != 0) {
				i -= rawInput.read(bytes, olen - i, i);
			}
			for (int j = 0; j < olen; j++) buf[j] = (char) bytes[j];
		} catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE", "1008", e.getMessage());
			setConnectionStatus(false, 7, e.getMessage());
		}
	}
	
	/**
	 * Returns the number of bytes read, stopping early at end of stream or on an error. It returns
	 * -1 only when the stream ended before any byte arrived, and 0 when len masks to 0.
	 */
	public int receiveBytes(byte[] buf, int len) {
		int i = len & 0xffff;
		int received = 0, d = 0, olen = i;
		while (i != 0) {
			try {
				d = rawInput.read(buf, olen - i, i);
				if (d != -1) {
					i -= d;
					received += d;
				}
				else break;
			} catch (Exception e) {
				setConnectionStatus(false, 8, e.getMessage());
				break;
			}
		}
		if (d == -1 && received == 0) received = d;
		return received;
	}
	
	/**
	 * Sends a buffer of raw data to the Server
	 * 
	 **/
	public void sendBuf(byte[] buf, int len)	{
		// Unlike sendLine and sendChars, this does not flush.
		int i = len & 0xffff;
		try {
			output.write(buf, 0, i);			
		} catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE","1012", e.getMessage());
			setConnectionStatus(false, 9, e.getMessage());
		}
	}
	
	/**
	 * Sends a buffer of raw data to the Server
	 * 
	 **/
	public void sendChars(char[] buf, int len) {
		try	{
			// Only the low 8 bits of len count, so 300 sends 44 chars, and each char keeps only
			// its low byte.
			int i = len & 0xff;
			byte[] bt = new byte[i];
			for (int j = 0; j < i; j++) bt[j] = (byte) buf[j];
			output.write(bt, 0, i);
			output.flush();
		}
		catch (Exception e)
		{
			handler.addCommand("DEBUG_MESSAGE","1011", e.getMessage());
			setConnectionStatus(false, 12, e.getMessage());
		}		
	}
	
	public boolean getClosedStatus() {
		return socket.isBound();
	}

	// Does nothing.
	public void sendCommand(String cmd, String prm) {
	}

	/**
	 * Receives one line of data from the Server
	 * 
	 **/
	public String receiveLine()	{
		String st = null;		
		try	{
			st = input.readLine();
		}
		catch (Exception e) {
			handler.addCommand("DEBUG_MESSAGE","1013", e.getMessage());
			setConnectionStatus(false, 10, e.getMessage());
			// A read error closes the socket, and null is returned.
			disconnect("receiveLine: " + e.getMessage());
		}		
		return st;
	}
	
	/**
	 * Receives one char data from the Server
	 * 
	 **/
	public int receiveChar() {
		int i = 0;
		try	{
			i = input.read();			
		}
		catch (Exception e){
			setConnectionStatus(false, 11, e.getMessage());
			handler.addCommand("DEBUG_MESSAGE", "1010", e.getMessage());
		}
		// Returns 0 when the read throws.
		return i;
	}
	
	/**
	 * Sets network receive timeout
	 * 
	 **/
	public void setSoTimeout(int timeOut) {
		soTimeout = timeOut;
	}
}
