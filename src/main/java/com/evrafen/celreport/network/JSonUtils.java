/*
 * Stateless helpers used around each web-service call. One adds the operator and app name that a
 * request carries, one turns an error object in a reply into an ErrorException, and one hashes
 * text to MD5 hex.
 */
package com.evrafen.celreport.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the JSON requests and replies of the web service.
 */
public class JSonUtils {

    /**
     * Adds the SIM operator (MCC and MNC, for example "26801") under "operator" and the
     * application name under "appName" to a request.
     */
    public static void fillInfoOperatorAndAppName(Context context, JSONObject jsonObject)
            throws JSONException {
        // With no telephony service the manager is null and the operator becomes "", so the
        // "operator" key is always present in the request.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager != null ? telephonyManager.getSimOperator() : null;
        jsonObject.put("operator", operator != null ? operator : "");
        jsonObject.put("appName", ConstantsApplication.APP_NAME);
    }

    /**
     * Throws the server's error when the reply is {"error": {"code": ..., "description": ...}}.
     */
    public static void checkForErrorOnResponse(Context context, JSONObject jsonResponse)
            throws ErrorException {
        // optJSONObject gives null when "error" is missing or is not an object, so only an error
        // object throws; a missing "code" or "description" becomes "".
        JSONObject error = jsonResponse.optJSONObject("error");
        if (error != null) {
            throw new ErrorException(error.optString("code"), error.optString("description"));
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of the text as 32 lower-case hex digits.
     */
    public static String getMd5Digest(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops a negative byte from being sign-extended, so -1 prints
                // as "ff" and 10 as "0a"; the 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
