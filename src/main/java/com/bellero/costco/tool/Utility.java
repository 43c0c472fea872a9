/*
 * Static helpers that store the user ID and saved location in SharedPreferences, hold the auth
 * token and a server clock offset in static fields, and derive time-based API keys and profile
 * passwords by MD5 hashing. setTimeDiff should run before getServerTime, getAPIKey, getProfilePW
 * or timestampToTimeAgo. Until it does the offset is 0 and the device clock alone is used. The
 * static initializer loads the md5-jni native library, which backs md5DataFromJNI.
 */
package com.bellero.costco.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellero.costco.object.MyLocation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    
    static final long MIN = 60;
    static final long HOUR = MIN * 60;
    static final long DAY = HOUR *24;
    
    /**
     * Computed once at class initialisation, so later changes to the api.host property do not
     * reach it; JAPAN_HOST being a string constant makes it usable here despite being declared
     * below.
     */
    public static final String RULE_WEB = Utility.getAPIHost()+"/law.html";
    private static String authToken = "";
    private static long mTimeDiff = 0;
    static {
        // Runs when the class is first initialised; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown then.
        System.loadLibrary("md5-jni");
     }
    private static final String JAPAN_HOST = "https://api-host.example/costco1";
    public static void setUserID(Context mContext, String userID) { 
        SharedPreferences mPrefs = mContext.getSharedPreferences("shared_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // clear wipes every key in shared_file before the write, so the file ends up holding only
        // userID.
        editor.clear();
        BelleRoLog.e("setUserID: "+ userID);
        editor.putString("userID", userID);
        editor.commit();
    }

    public static String getUserID(Context mContext) {
        String userID ;
        SharedPreferences mPrefs = mContext.getSharedPreferences("shared_file", Context.MODE_PRIVATE);
        // Returns "new" when no ID has been stored.
        userID = mPrefs.getString("userID", "new");
        BelleRoLog.e("getUserID: "+ userID);
        return userID;
    }
    
    public static void setMyLocation(Context mContext,MyLocation myLocation ){
        BelleRoLog.e("getMyLocation:", "mylocation roomId: "+MyLocation.getInstance().roomID + " gps_lat: " + MyLocation.getInstance().gps_lat + " gps_lon: " + MyLocation.getInstance().gps_lon);
        SharedPreferences mPrefs =  mContext.getSharedPreferences("shared_file_map", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Clears shared_file_map first, so only the three location keys remain.
        editor.clear();
        editor.putString("myLocation.roomID", myLocation.roomID);
        // Coordinates are stored as strings and parsed back with Double.valueOf in getMyLocation.
        editor.putString("myLocation.gps_lat", String.valueOf(myLocation.gps_lat));
        editor.putString("myLocation.gps_lon", String.valueOf(myLocation.gps_lon));

        editor.commit();

    }
    
    public static void getMyLocation(Context mContext){
        SharedPreferences mPrefs = mContext.getSharedPreferences("shared_file_map", Context.MODE_PRIVATE);
        MyLocation.getInstance().roomID = mPrefs.getString("myLocation.roomID", "");
        // Missing keys fall back to GPS_NULL converted to a string and back; an unparsable stored
        // string throws NumberFormatException.
        MyLocation.getInstance().gps_lat = Double.valueOf(mPrefs.getString("myLocation.gps_lat",String.valueOf(MyLocation.GPS_NULL)));
        MyLocation.getInstance().gps_lon = Double.valueOf(mPrefs.getString("myLocation.gps_lon",String.valueOf(MyLocation.GPS_NULL)));
    }
    
    public static void setAuthToken( String token){
        authToken = token;
    }
    
    public static String getAuthToken(){
        return authToken;
    }

    public static  String getAPIHost() {
        // The api.host system property, when set, overrides the default host.
        return System.getProperty("api.host", JAPAN_HOST);
    }
    
    public static void setTimeDiff(long server_time) {
        BelleRoLog.e("server_time: "+server_time);
        long client_time = System.currentTimeMillis() / 1000;
        BelleRoLog.e("client_time: "+client_time);
        // Seconds, not milliseconds: server 1000 and client 990 give an offset of 10, and
        // getServerTime then adds 10 to the device clock.
        mTimeDiff = server_time - client_time;
        BelleRoLog.e("mTimeDiff: "+mTimeDiff);
    }
    
    public static long getTimeDiff() {
        return mTimeDiff;
    }
    
    public static long getServerTime() {
        long client_time = System.currentTimeMillis() / 1000;
        return mTimeDiff + client_time;
    }
    
    //api key = md5(epochtime4apikey+md_data)
    public static String getAPIKey() {
        long client_time = System.currentTimeMillis() / 1000;
        // Dividing by 100 gives a window that changes every 100 seconds, e.g. server time 1234567
        // gives 12345, so client and server only agree within the same window.
        long time4apiKey = (client_time + mTimeDiff) / 100;
        BelleRoLog.e("time4apiKey: "+time4apiKey);
        String keySource = time4apiKey+md5DataFromJNI();
        return md5(keySource);
    }  
    
    private static String md5(String in) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] in_bytes = digest.digest(in.getBytes());
            for (int i=0; i < in_bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & in_bytes[i]);
                // Pads single-digit bytes, e.g. 0x0a becomes "0a", so the result is always 32 hex
                // characters; if MD5 is unavailable an empty string is returned.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException nsae) { nsae.printStackTrace(); }
        return hexString.toString();
    }

    public static String getProfilePW(String userID) {
        long client_time = System.currentTimeMillis() / 1000;
        long time4apiKey = (client_time + mTimeDiff) / 100;
        // Uses the same 100-second window as getAPIKey, followed by the user ID.
        return md5(time4apiKey+userID);
    }
    
    public static String timestampToTimeAgo(String timestamp) {
        String rTime = "";
        if(timestamp == null)
            return rTime;
        // Expects epoch seconds; a non-numeric string throws NumberFormatException.
        long publishedTime = Long.valueOf(timestamp);
        long diff = getServerTime() - publishedTime;
        // Integer division picks the unit: 90 gives "1 min ago", 7200 gives "2 hour ago"; a future
        // timestamp gives a negative diff and lands in the seconds branch, e.g. "-5 s ago".
        if(diff<MIN)                    
            rTime = diff+" s ago";
        else if(diff<HOUR)
            rTime = diff/MIN+" min ago";
        else if(diff<DAY)
            rTime = diff/HOUR+" hour ago";
        else
            rTime = diff/DAY+" day ago";
        return rTime;
    }    

    public static native String md5DataFromJNI();
   
    
}
