/*
 * Sets up the app data with this Application, then runs startup tasks 0 through 4 in order on the
 * main thread.
 */
package com.vallenix.cloudphone;

import android.app.Application;

import app.init.StartupTask;
import com.vallenix.cloudphone.helper.mAppData;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        mAppData.mInit(this);
        for (int i = 0; i <= 4; i++) {
            new StartupTask(i).run();
        }
    }
}
