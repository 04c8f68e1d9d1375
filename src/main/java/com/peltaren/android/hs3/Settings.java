/*
 * Loads user settings as key/value pairs from an XML document fetched over HTTPS from a default
 * server while the object is constructed, and keeps them in a map for lookups with optional
 * defaults. commit posts the whole map back to the same URL as XML, together with the callsign and
 * password taken from that map. If the fetch or parse fails, loaded stays false and commit sends
 * nothing.
 */
package com.peltaren.android.hs3;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Settings {
	
	Utility utility = new Utility();
	private Map<String, String> settingsMap;
	UserData ud;
	String settingsURL;
	/** Whether the last parse read a settings document; only then may commit replace the server's. */
	boolean loaded = false;
	
	public Settings(UserData ud) {
		this.ud = ud;
		// The server is chosen by index 3 and the unique ID is passed as the query parameter.
		settingsURL = "https://" + ud.getDefaultServer(3) + "/settings.php?id=" + ud.getUniqueID();
		InputStream is = getRemoteSettings(settingsURL);
		settingsMap = parse(is);
		try { if (is != null) is.close(); } catch (IOException e) {}
		
	}
	
	/**
	 * Returns null on a malformed URL or any I/O failure. Connect and read each time out after 10
	 * s, and the caller closes the stream.
	 */
	InputStream getRemoteSettings(String url) {
		InputStream webStream = null;
		try {
			URL uri = new URL(url);
			URLConnection uc = uri.openConnection();
			uc.setConnectTimeout(1000 * 10); // milliseconds
			HttpURLConnection urlCon = (HttpURLConnection) uc;
			
			urlCon.setReadTimeout(10*1000);				
			urlCon.connect();
			webStream = urlCon.getInputStream();
			
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return webStream;
	}
	
	public Map<String, String> parse(InputStream is) {
		Map<String, String> map = new HashMap<String, String>();
        try {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	try {
        		// DOCTYPE declarations are rejected, so no DTD or entity definitions are
        		// processed; parsers that lack the feature go on without it.
        		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (ParserConfigurationException e) {
        		// Feature not supported by this parser
        	}
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		db.setErrorHandler(new ParsingErrorHandler());
    	    Document doc = db.parse(is);    	   
    	    // Set only once a document has parsed; a null stream or bad XML throws before this
    	    // line.
    	    loaded = true;
    	    doc.getDocumentElement().normalize();
    		// Only setting elements inside settings elements count. A repeated key keeps its last
    		// value, a missing attribute gives an empty string, and any exception returns what was
    		// collected so far.
    		NodeList texts = doc.getElementsByTagName("settings");
			for (int s = 0; s < texts.getLength(); s++) {
				Node settingsNode = texts.item(s);
				if (settingsNode.getNodeType() == Node.ELEMENT_NODE) {
					Element settingsElement = (Element) settingsNode;
					NodeList settingList = settingsElement.getElementsByTagName("setting");
					for (int q = 0; q < settingList.getLength(); q++) {
						Element setting = (Element) settingList.item(q);
							String key = setting.getAttribute("key");
							String value = setting.getAttribute("value");
							map.put(key, value);
		            }
		        }
			}
		} catch (Exception e) {
		}
		return map;
		
	}	
	
	public void commit() {
		if (!loaded) return;
		// Each form field is URL-encoded, including the XML payload.
		String data = "callsign=" + Uri.encode(settingsMap.get("CALLSIGN")) + "&password=" + Uri.encode(settingsMap.get("PASSWORD")) + "&data=" + Uri.encode(getSettingsXML());
		utility.submitForm(settingsURL, "POST", data);
	}
	
	/**
	 * Entries follow HashMap order, not document order, and keys and values are HTML-escaped, e.g.
	 * a"b becomes a&quot;b.
	 */
	public String getSettingsXML() {
		String xml = "<hamsphere><settings>\n";
		for (String key : settingsMap.keySet()) {
			String value = settingsMap.get(key);
			xml += "<setting key=\"" + TextUtils.htmlEncode(key) + "\" value=\"" + TextUtils.htmlEncode(value) + "\"/>\n";
		}
		return xml + "</settings></hamsphere>\n";
	}
	
	public String getSetting(String key) {
		return settingsMap.get(key);
	}

	/**
	 * An empty stored value counts as absent, as in the numeric overloads below, e.g. default 5
	 * gives "5" and 2.5 gives "2.5".
	 */
	public String getSetting(String key, String defaultValue) {
		String s = settingsMap.get(key);
		if (s == null || s.length() == 0) s = defaultValue;
		return s;
	}

	public String getSetting(String key, int defaultValue) {
		String s = settingsMap.get(key);
		if (s == null) s = "" + defaultValue; else if (s.length() == 0) s = "" + defaultValue; 
		return s;
	}
	
	public String getSetting(String key, double defaultValue) {
		String s = settingsMap.get(key);
		if (s == null) s = "" + defaultValue; else if (s.length() == 0) s = "" + defaultValue; 
		return s;
	}
	
	
	/**
	 * A null value is stored as an empty string.
	 */
	public void setSetting(String key, String value) {
		if (value != null) settingsMap.put(key, value); else settingsMap.put(key, "");
		
	}
}
