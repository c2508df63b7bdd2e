package com.evrafen.celreport.constants;

/**
 * Both timeouts are in milliseconds: 15 * 1000 = 15000. The URL and credentials are not final and
 * can be reassigned at runtime.
 */
public class ConstantsNetwork {
    
    /** WEB Service URL */
    public static String WEBSERVICE_URL = "https://service.example/ws";
    
    /** WEB Service user */
    public static String USER = "YOUR_WS_USER";
    
    /** WEB Service pass */
    public static String PASS = "YOUR_WS_PASSWORD";
    
    /** Sets the timeout in connection to 15 secs */
    public static final int CONNECTION_TIMEOUT = 15 * 1000;
    
    /** Sets the connection socket factory timeout to 15 secs */
    public static final int SOCKET_TIMEOUT = 15 * 1000;
}
