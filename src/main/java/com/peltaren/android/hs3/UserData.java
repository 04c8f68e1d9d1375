/*
 * Holds one client session's state: login flag, a byte table of credential ids and values, profile
 * fields, server maps, band and codec, CW memory slots, and the receiver, transmitter, input
 * handler, skin and TCP connection objects. Set-up code registers those objects through the
 * add/set methods and reads them back through the getters. checkCredentials combines the login
 * flag with a scan of the credential table, and queues an ALERT command on the input handler when
 * either check fails. A generated install id is kept in java.util.prefs, while user settings go
 * through Android SharedPreferences. getDefaultServer and getRandomServer choose a server by
 * probing hosts or by picking from the server-name map.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

public class UserData {

    private String actstatus;
    private String activeServer;
    private int band;
    /**
     * Keyed by host name; getServerNameByHostName looks up its value. setServers replaces the
     * whole map.
     */
    private Map<String, String> serverMap = new HashMap<String, String>();
    /**
     * Keys are server ids and values are display names; getListOfActiveServers, getRandomServer
     * and getServerName read this map.
     */
    private Map<String, String> serverNames = new HashMap<String, String>();
    private int captureDeviceID;
    private int playbackDeviceID;
    private boolean loggedIn;
    private String subText;
    private String substatus;
    /**
     * Read as pairs starting at index 1: an odd index holds a credential id and the next index
     * holds its value.
     */
    private byte[] credentials;
    private String callsign;
    private String pin;
    private String name, country, qth, iso2, uniqueID, md5password;
    private Map<String, String> texts;
    private String version;
    private String displayedVersion;
    private String oldVersion;
    private Receiver rx;
    private Transmitter tx;
    private InputHandler handler;
    private ADSkin skin;
    private BandData[] bandData;
    private TCPConnection tc;
    private Preferences prefs;
    private SharedPreferences userPrefs;
    private Utility utility;
    private Settings settings;
    private String IMEI_MD5;
    private int timeOutDelay;
    private String lastError, serverVersion;
    protected int oldQrg,oldBand;
    static final int MAX_MEMORY = 8;
    /**
     * Slots 0 to MAX_MEMORY-1; any other index throws ArrayIndexOutOfBoundsException in both
     * accessors.
     */
    protected String[] cwMemory = new String[MAX_MEMORY];
    private String defaultServer = "old.server.example";
    /**
     * setBand reads this, so setCodec must run before setBand for the band rule to apply.
     */
    private int codec = 0;
    private String mixerCommand;
    public void setIMEIMD5(String IMEI_MD5){
      this.IMEI_MD5 = IMEI_MD5;
    }
    public UserData(Context context) {
        // Gives getCredential and getAuthorized a zero-filled table to scan before setCredentials
        // runs.
        credentials = new byte[255];

        callsign = "";
        pin = "";
        userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        UniqueID uid = new UniqueID();
        // The default "uuid" marks a missing entry. A stored id is MD5 hex, which uses only 0-9
        // and a-f, so it can never contain "uuid".
        String u = getPreference("PELTAREN", "uuid");

        if (u.indexOf("uuid") == -1) {
            uniqueID = u;

        } else {
            // Created once per install and stored under "PELTAREN", which the lookup above reads
            // back.
            uniqueID = MD5(uid.getUniqueID() + "" + System.currentTimeMillis());
            setPreference("PELTAREN", uniqueID);
        }
        utility = new Utility();

    }

    public String getIMEIMD5(){
      return this.IMEI_MD5;
    }
    
    public void addReceiver(Receiver rx) {
        this.rx = rx;
    }

    public Receiver getReceiver() {
        return rx;
    }

    public void addTransmitter(Transmitter tx) {
        this.tx = tx;
    }

    public Transmitter getTransmitter() {
        return tx;
    }

    public void addInputHandler(InputHandler handler) {
        this.handler = handler;
    }

    public InputHandler getInputHandler() {
        return handler;
    }

    public void addSkin(ADSkin skin) {
        this.skin = skin;
    }

    public ADSkin getSkin() {
        return skin;
    }

    public BandData[] getBandData() {
        return bandData;
    }

    public void setBandData(BandData[] bandData) {
        this.bandData = bandData;
    }

    public void addTCPConnection(TCPConnection tc) {
        this.tc = tc;
    }

    public TCPConnection getTCPConnection() {
        return tc;
    }

    /**
     * Example: with codec 1, setBand(3) returns without effect and getBand still gives the old
     * value, while setBand(6) is stored. With any other codec every value is stored.
     */
    public void setBand(int band) {
        // with codec 1 only band 6 may be selected
        if ((codec == 1) && (band != 6)) {
        } else {
            this.band = band;
        }
    }

    public void setUserPreference(String key, String value) {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted when this returns.
        editor.commit();
    }

    public String getUserPreference(String key) {
        // A missing key yields "" rather than null.
        return userPrefs.getString(key, "");
    }

    public void setPlaybackDeviceID(int id) {
        this.playbackDeviceID = id;
    }

    public void setCaptureDeviceID(int id) {
        this.captureDeviceID = id;
    }

    public int getBand() {
        return band;
    }



    public String getVersion() {
        return version;
    }

    public String getDisplayedVersion() {
        return displayedVersion;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getPin() {
        return pin;
    }

    public void setTexts(Map<String, String> texts) {
        this.texts = texts;
    }

    public Map<String, String> getTexts() {
        return this.texts;
    }

    public String getServerNameByHostName(String hostname) {
        return serverMap.get(hostname);
    }

    public Map<String, String> getServers() {
        return serverMap;
    }

    public void setServers(Map<String, String> serverData) {
        this.serverMap = serverData;
    }

    public void setServerNames(Map<String, String> serverData) {
        this.serverNames = serverData;

    }

    public Map<String, String> getServerNames() {
        return this.serverNames;
    }

    public String getServerName(String server) {
        return serverNames.get(server);
    }

    /**
     * Returns "" only when no text map is set; a set map without the key yields null from Map.get.
     */
    public String getText(String key) {
        if (texts != null) {
            return texts.get(key);
        } else {
            return "";
        }
    }

    public int getCaptureDeviceID() {
        return this.captureDeviceID;
    }

    public int getPlaybackDeviceID() {
        return this.playbackDeviceID;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public byte[] getCredentials() {
        return credentials;
    }

    /**
     * Scans indices 1, 3, 5 and so on, and returns the byte after the first matching id, or -1 if
     * none matches. Example: {0, 4, 2, ...} with cred 4 matches at index 1 and returns 2.
     */
    public byte getCredential(int cred) {
        byte ret = -1;
        for (int i = 1; i < credentials.length; i += 2) {
            if (credentials[i] == cred) {
                ret = credentials[i + 1];
                break;
            }
        }
        return ret;
    }

    public void setSubText(String substatus) {
        this.subText = substatus;
    }

    public String getSubText() {
        return this.subText;
    }

    public void setMd5Password(String md5pwd) {
        this.md5password = md5pwd;
    }

    public String getMd5Password() {
        return this.md5password;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setCredentials(byte[] credentials) {
        this.credentials = credentials;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDisplayedVersion(String version) {
        this.displayedVersion = version;
    }

    public void setOldVersion(String version) {
        this.oldVersion = version;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }



    /**
     * Keeps scanning after an id matches with the wrong value, so a later pair with the same id
     * and the right value still returns true.
     */
    public boolean getAuthorized(int credential, int value) {
        boolean ret = false;
        for (int i = 1; i < credentials.length; i += 2) {
            if (credentials[i] == credential) {
                if (credentials[i + 1] == value) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Requires addInputHandler to have run first, because both failure paths queue an ALERT
     * command carrying the module name on the handler.
     */
    public boolean checkCredentials(int credential, int value, String module) {
        boolean ret = false;
        if (this.isLoggedIn()) {
            if (this.getAuthorized(credential, value)) {
                ret = true;
            } else {
                handler.addCommand("ALERT", module);
            }
        } else {
            handler.addCommand("ALERT", module);
        }
        return ret;
    }

    public String getCwMemory(int id) {

        return cwMemory[id];

    }

    public void storeInCwMemory(String message, int position) {
        cwMemory[position] = message;
    }

    public String getActiveServer() {
        return this.activeServer;
    }

    public void setActiveServer(String activeServer) {
        this.activeServer = activeServer;
    }

    /**
     * Digests the string's bytes in the platform default charset and writes each byte as two
     * lowercase hex digits. Returns null only when no MD5 provider exists.
     */
    public String MD5(String md5) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR with 0x100 forces three hex digits so the leading zero survives: byte 0x0a
                // becomes "10a", and substring(1,3) keeps "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return s;
    }

    /**
     * Only resourceID 3 probes hosts: three hosts are tried in turn on port 80, each with a
     * blocking connect, and a reachable host is stored in defaultServer. If none answers,
     * defaultServer keeps its earlier value, initially the field initializer. The returned login
     * host is fixed whatever the probes find.
     */
    public String getDefaultServer(int resourceID) {
        boolean found = false;

        if (resourceID == 3) {
            if (!found) {
                if (isPortOpen("www.server.example", 80)) {
                    defaultServer = "www.server.example";
                    found = true;
                }
            }
            if (!found) {
                if (isPortOpen("server3.server.example", 80)) {
                    if (!found) {
                        defaultServer = "server3.server.example";
                        found = true;
                    }
                }
            }
            if (!found) {
                if (isPortOpen("server1.server.example", 80)) {
                    if (!found) {
                        defaultServer = "server1.server.example";

                    }
                }
            }
        }



        // Runs for every resourceID, so activeServer is overwritten with whatever defaultServer
        // currently holds, including a result kept from an earlier call.
        this.activeServer = defaultServer;
        return "login.server.example";
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public Utility getUtility() {
        return utility;
    }

    public String getQth() {
        return qth;
    }

    public String getCountry() {
        return country;
    }

    public String getIso2() {
        return iso2;
    }

    public String getSubStatus() {
        return substatus;
    }

    public String getActStatus() {
        return actstatus;
    }
    public void setServerVersion(String version){
      this.serverVersion = version;
    }
    public void setName(String name) {
        this.name = name;

    }

    public void setCountry(String country) {
        this.country = country;

    }

    public void setTimeoutDelay(int timeOutDelay) {
        this.timeOutDelay = timeOutDelay;
    }

    public int getTimeoutDelay() {
        return this.timeOutDelay;
    }

    public String getLastError() {
        return lastError;
    }

        public void setIso2(String iso2) {
        this.iso2 = iso2;

    }

    public void setOldQrg(int qrg) {
        this.oldQrg = qrg;
    }

    public void setLastError(String err) {

        this.lastError = err;

    }

    public void setOldBand(int band) {
        this.oldBand = band;
    }

    public int getOldQrg() {
        return this.oldQrg;
    }
   public String getServerVersion(){
       return this.serverVersion;
   }
    public int getOldBand() {
        return this.oldBand;
    }


    public void setQth(String qth) {
        this.qth = qth;

    }

    public String getMixerCommand() {
        return mixerCommand;
    }

    public void setMixerCommand(String mixerCommand) {
        this.mixerCommand = mixerCommand;
    }

    public void setSubStatus(String substatus) {
        this.substatus = substatus;
    }

    public void setActStatus(String actstatus) {
        this.actstatus = actstatus;
    }

    /**
     * Draws a 1-based position in [1, size] and walks the entry set to it, returning that key in
     * HashMap iteration order. Example: size 3 and rand 2 return the second key seen. An empty map
     * makes nextInt(0) throw IllegalArgumentException. Because the seed is the clock, calls within
     * the same millisecond return the same key.
     */
    public String getRandomServer() {

        Map<String, String> serverMap = this.getServerNames();
        Iterator it = serverMap.entrySet().iterator();
        String key = "";
        int i = 1;
        Random rnd = new Random(System.currentTimeMillis());
        int rand = rnd.nextInt(serverMap.size()) + 1;
        while (it.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
            key = entry.getKey();
            if (rand == i) {
                break;
            }
            i++;
        }

        return key;

    }

    public ArrayList<String[]> getListOfActiveServers() {
        String[] row;
        ArrayList<String[]> servers = new ArrayList<String[]>();
        // The first row has three elements and the server rows have two, so readers must check the
        // row length. Its label is null if the text map lacks the key.
        String[] prompt = {getText("TEXT_SELECT_SERVER"), "", ""};
        servers.add(prompt);
        Map<String, String> serverMap = this.getServerNames();
        Iterator it = serverMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
            row = new String[2];
            // Rows hold the display name first and the server id second, the reverse of the map's
            // key-value order.
            row[0] = entry.getValue();
            row[1] = entry.getKey();

            servers.add(row);
        }
        return servers;
    }

    /**
     * Reads the java.util.prefs user node for this class's package and returns value when the key
     * is absent. The node is fetched again on each call.
     */
    public String getPreference(String key, String value) {
        prefs = Preferences.userNodeForPackage(getClass());
        return prefs.get(key, value);
    }

    public void setPreference(String key, String value) {
        // Every key and value, including the install id, is written to the debug log before it is
        // stored.
        Log.d("DEBUG", "KEY:" + key + " VALUE:" + value);
        prefs = Preferences.userNodeForPackage(getClass());

        prefs.put(key, value);
    }
    public void setCodec(int codec){
        this.codec = codec;
    }
    public int getCodec(){
        return this.codec;
    }

    /**
     * Returns true only if a TCP connection opens. Any exception, such as an unknown host or a
     * refusal, gives false. No connect timeout is set, so a call can block for the system's full
     * connect time.
     */
    public boolean isPortOpen(String ip, int port) {

        boolean ret = false;

        try {
            Socket socket = new Socket(ip, port);
            socket.close();
            ret = true;
        } catch (Exception ex) {
        }

        return ret;

    }

}
