/*
 * Cordova plugin that registers the device for GCM push messages and hands the registration id
 * back to JavaScript. A getToken call records the web view and sender id in static fields and
 * starts registration. A stored id answers the call at once; otherwise the callback is parked with
 * a kept NO_RESULT until answerToken completes it once and clears it. The unregister action drops
 * the GCM registration and reports success. Because the state is static, every instance of the
 * plugin shares it.
 */
package com.renvovia.plugins.pushNotification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PushToken extends CordovaPlugin {

        public static final String TAG = "PushToken";
        public static final String REGISTER = "getToken";
        public static final String EXIT = "exit";
        public static final String UNREGISTER = "unregister";
        
        private static String gSenderID;
        private static Bundle gCachedExtras = null;
        private static boolean gForeground = false;        
        
        private static CordovaWebView gWebView;
        private static String gECB;
        /**
         * Holds at most one waiting getToken callback; a second waiting call overwrites it, so
         * only the later one receives the answer.
         */
        private static CallbackContext gTokenCallback;
 
        private Context getApplicationContext(){
            return this.cordova.getActivity().getApplicationContext();
        }  
        
        @Override    
        public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        Log.v(TAG, "execute: action=" + action);
        boolean result = false;
        if (REGISTER.equals(action)) {
 
            Log.v(TAG, "execute: data=" + data.toString());
            try {
 
                gWebView = this.webView;
 
                // A missing first argument throws here, which the catch below turns into an error
                // callback, and execute returns false.
                gSenderID = data.getString(0);
 
                Log.v(TAG, "senderID=" + gSenderID);
                GCMRegistrar.register(getApplicationContext(), gSenderID);
                // A stored id answers at once; else the callback waits for GCM's answer.
                String deviceRegisterId = GCMRegistrar.getRegistrationId(getApplicationContext());
                // An empty string means no registration id is stored yet.
                if (deviceRegisterId.length() > 0) {
                    callbackContext.success(deviceRegisterId);
                } else {
                    gTokenCallback = callbackContext;
                    PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
                    // Keeping the callback lets a later success or error still reach the
                    // JavaScript side after this NO_RESULT.
                    pending.setKeepCallback(true);
                    callbackContext.sendPluginResult(pending);
                }
 
                // true is returned both when the id is sent now and when the callback waits.
                result = true;
            } catch (Exception ex) {
                Log.e(TAG, "execute: Got JSON Exception " + ex.getMessage());
                callbackContext.error(ex.getMessage());
            }
 
 
        } else if (UNREGISTER.equals(action)) {
            GCMRegistrar.unregister(getApplicationContext());
            Log.v(TAG, "UNREGISTER");
            callbackContext.success();
            result = true;
        } else {
            Log.e(TAG, "Invalid action : " + action);
            callbackContext.error("Invalid action : " + action);
       }
 
       return result;
 
   } 

        /** Answers a getToken call that waits for GCM: the registration id, or else the error. */
        public static void answerToken(String regId, String errorId) {
            if (gTokenCallback != null) {
                if (regId != null)
                    gTokenCallback.success(regId);
                else
                    gTokenCallback.error(errorId);
                // Clearing the field makes repeated answers no-ops and frees the slot for the next
                // waiting getToken call.
                gTokenCallback = null;
            }
        }

}
