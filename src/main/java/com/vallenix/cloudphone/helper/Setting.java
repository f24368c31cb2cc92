/*
 * Reads and writes the private setting preferences file. The token defaults to empty text and the
 * server address to the server_address string resource, which is looked up once in the
 * constructor.
 */
package com.vallenix.cloudphone.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenix.cloudphone.R;

/**
 * The app's saved settings: the user token and the server address.
 */
public class Setting {
    private final SharedPreferences sharedPreferences;
    private final String defaultServerAddress;

    public Setting(Context context) {
        sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        defaultServerAddress = context.getString(R.string.server_address);
    }

    public String getUserToken() {
        return sharedPreferences.getString("userToken", "");
    }

    public void setUserToken(String userToken) {
        // apply writes to disk in the background, but later reads on this SharedPreferences
        // already see the new value.
        sharedPreferences.edit().putString("userToken", userToken).apply();
    }

    public String getServerAddress() {
        // Returns the resource value until an address is saved; mAppData.init must run again for
        // its URLs to follow a change.
        return sharedPreferences.getString("serverAddress", defaultServerAddress);
    }

    public void setServerAddress(String serverAddress) {
        sharedPreferences.edit().putString("serverAddress", serverAddress).apply();
    }
}
