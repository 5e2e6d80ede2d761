package com.norleto.fortconnect.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;

/**
 * Keeps the entered code and the full credentials in the app's private preferences. The two are
 * stored apart, so either can be erased while the other stays. Each retrieve gives null when
 * nothing is stored.
 */
public class ConfigAccess {

    private static final String PREFERENCES = "fortconnect";
    private static final String CODE = "code_";
    private static final String CREDS = "creds_";

    /**
     * Static helpers only; never instantiated.
     */
    private ConfigAccess() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void putCode(SharedPreferences.Editor editor, String prefix, DecodedCode code) {
        editor.putString(prefix + "host", code.endpoint);
        editor.putInt(prefix + "port", code.port);
        editor.putString(prefix + "secret", code.tlsExchangeCode);
    }

    private static DecodedCode getCode(SharedPreferences preferences, String prefix) {
        String host = preferences.getString(prefix + "host", null);
        String secret = preferences.getString(prefix + "secret", null);
        if (host == null || secret == null) {
            return null;
        }
        return new DecodedCode(host, preferences.getInt(prefix + "port", 0), secret);
    }

    private static void erase(Context context, String prefix) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void storeCode(Context context, DecodedCode code) {
        SharedPreferences.Editor editor = preferences(context).edit();
        putCode(editor, CODE, code);
        editor.apply();
    }

    public static DecodedCode retrieveCode(Context context) {
        return getCode(preferences(context), CODE);
    }

    public static void eraseCode(Context context) {
        erase(context, CODE);
    }

    public static void storeFullCreds(Context context, FullCreds creds) {
        SharedPreferences.Editor editor = preferences(context).edit();
        putCode(editor, CREDS, creds.probeInfo);
        editor.putString(CREDS + "x509", creds.x509PEM);
        editor.putString(CREDS + "key", creds.keyPEM);
        editor.putString(CREDS + "ca", creds.CAPEM);
        editor.apply();
    }

    public static FullCreds retrieveFullCreds(Context context) {
        SharedPreferences preferences = preferences(context);
        DecodedCode probeInfo = getCode(preferences, CREDS);
        String x509 = preferences.getString(CREDS + "x509", null);
        String key = preferences.getString(CREDS + "key", null);
        String ca = preferences.getString(CREDS + "ca", null);
        if (probeInfo == null || x509 == null || key == null || ca == null) {
            return null;
        }
        return new FullCreds(probeInfo, x509, key, ca);
    }

    public static void eraseFullCreds(Context context) {
        erase(context, CREDS);
    }
}
