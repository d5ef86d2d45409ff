/*
 * Keeps the current Session in a static cache backed by three SharedPreferences keys. readSession
 * loads from preferences on first use, storeSession writes both the cache and preferences, and
 * removeSession clears both. readOperatorID and readPassword skip the cache and read preferences
 * directly.
 */
package com.telnevex.iorder.app.session;

import android.content.SharedPreferences;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.qualenix.logger.Log;

public class SessionHandler {

    public static Session session = null;

    public static Session readSession() {
        // A cached session is returned even if isLogin is false. A fresh read never returns null,
        // only a Session whose missing keys are null.
        if (session == null) {
            session = readSessionFromSP();
        }
        return session;
    }

    public static void removeSession() {
        // The cache is cleared first so the next readSession rereads preferences. Because apply
        // updates the in-memory preferences at once, that read yields a Session with null fields.
        clearCache();
        removeSessionSP();
    }

    public static void clearCache() {
        session = null;
    }

    private static Session readSessionFromSP(){
        Session session = new Session();
        SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
        session.operatorID = sp.getString("operator.id", null);
        session.usrName = sp.getString("operator.usrName", null);
        session.pwd = sp.getString("operator.pwd", null);
        return session;
    }

    private static boolean removeSessionSP(){
        try {
            SharedPreferences.Editor editor =  SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit();

            editor.remove("operator.id");
            editor.remove("operator.usrName");
            editor.remove("operator.pwd");

            editor.apply();
            return true;
        }catch (Exception e) {
            Log.e("SessionHandler", "store session error " + e.getMessage());
            return false;
        }
    }

    public static boolean storeSession(Session session) {
        try {
            // The cache is set before the write, so it holds the new session even when the
            // preference write throws and false is returned.
            SessionHandler.session = session;
            SharedPreferences.Editor editor =  SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit();
            editor.putString("operator.id", session.getOperatorID());
            editor.putString("operator.usrName", session.getUsrName());
            editor.putString("operator.pwd", session.getPwd());
            editor.apply();
            return true;
        }catch (Exception e) {
            Log.e("SessionHandler", "store session error " + e.getMessage());
            return false;
        }
    }

    /**
     * Unlike readSession, a missing key gives an empty string, not null.
     */
    public static String readOperatorID(){
       return  SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).getString("operator.id", "");
    }
    public static String readPassword(){
        return  SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).getString("operator.pwd", "");
    }
}
