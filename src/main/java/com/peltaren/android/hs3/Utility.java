/*
 * Offers network and text helpers: form posting with response streams, query-string parsing,
 * URL-decoding with tag stripping, caller stack traces, MD5 hex hashing and a preference read.
 * submitForm and simpleHTMLGet both send their data through postData, which writes the request
 * body and hands back the response stream.
 */
package com.peltaren.android.hs3;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public class Utility {

    private Preferences prefs;

    /**
     * Example: "page?a=1&b" becomes "page&a=1&b" and maps page to "", a to "1" and b to "". A
     * repeated name keeps its last value, text after a second '=' is dropped, and nothing is
     * URL-decoded.
     */
    public Map<String, String> getQueryMap(String query) {
        String[] params = query.replace("?", "&").split("&");

        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {

            String name = param.split("=")[0];
            String value = "";
            try {
                value = param.split("=")[1];
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            map.put(name, value);
        }
        return map;
    }

    public InputStream submitForm(String site, String method, String data) {
        InputStream ret = null;


        // Only POST opens a connection; the stream comes from postData and is null if the request
        // fails.
        if ("POST".equals(method)) {
            try {
                URL url = new URL(site);
                URLConnection conn;

                conn = url.openConnection();

                ret = postData(conn, data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } else {
            try {
                URL url = null;
                url = new URL(site + "?" + data);
                int mport = url.getPort();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }



        return ret;

    }

    /**
     * Sends data as the request body with 15-second connect and read timeouts, then returns the
     * response stream, or null on IOException. The caller must close that stream.
     */
    public InputStream postData(URLConnection conn, String data) {

        InputStream ret = null;
        // Must come before getOutputStream; URLConnection rejects this setting once connected.
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
            out.print(data);
            out.flush();
            ret = conn.getInputStream();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return ret;

    }

    public boolean showInBrowser(String url) {
        return true;


    }

    /**
     * Frame 0 is this method, so frames 1 to 5 give up to five caller frames, one "Class.method()"
     * per line.
     */
    public String whoCalledMe() {
        String retVal = "";
        StackTraceElement[] trace = (new Throwable()).getStackTrace();

        if (trace.length >= 2) {
            for (int i = 1; i <= 5 && i < trace.length; i++) {
                retVal += trace[i].getClassName() + "." + trace[i].getMethodName() + "()\n";
            }
        }
        return retVal;
    }

    /**
     * URL-decodes first, so '+' becomes a space, then removes each '<' through the next '>'.
     * Example: "a%3Cb%3Ec" gives "a<b>c" and then "ac". Malformed percent escapes make URLDecoder
     * throw IllegalArgumentException, which is not caught here.
     */
    public String decodeHtmlEntities(String html) {
        String r = html;
        String noHTMLString = "";
        try {
            r = URLDecoder.decode(html, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        noHTMLString = r.replaceAll("\\<.*?>", "");

        return noHTMLString;
    }

    /**
     * Sends data by POST through postData and reads the reply as UTF-8 in 64K chunks. On any
     * exception, including a null stream from postData, it returns whatever text was read so far,
     * possibly "".
     */
    public String simpleHTMLGet(String urlToRead, String data) {

        StringBuilder out = new StringBuilder();
        try {

            URL url = new URL(urlToRead);
            URLConnection conn;
            InputStream webStream;

            conn = url.openConnection();
            webStream = postData(conn, data);

            char[] buffer = new char[65536];
            Reader in = new InputStreamReader(webStream, "UTF-8");

            int read;
            do {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.append(buffer, 0, read);
                }
            } while (read >= 0);
            in.close();
        } catch (Exception e) {
            // something went wrong
        }


        return out.toString();


    }

    public String getIMEI(Context context) {
        // The context is not read; the result is the MD5 of the current time in milliseconds.
        return MD5("" + System.currentTimeMillis());

    }

     public String getPreference(String key, String value) {
        // UserData lives in the same package, so this reads the same preference node as
        // UserData.getPreference.
        prefs = Preferences.userNodeForPackage(getClass());
        return prefs.get(key, value);
    }
     /**
      * Hex-encodes the MD5 digest in the same way as UserData.MD5, and likewise returns null only
      * when MD5 is unavailable.
      */
     public String MD5(String md5) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return s;
    }
}
