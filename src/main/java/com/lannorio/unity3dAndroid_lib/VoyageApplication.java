/*
 * Starts the Voyage API from the application's onCreate, after the parent application class has
 * done its own setup.
 */
package com.lannorio.unity3dAndroid_lib;

import com.ano.gshell.AnoApplication;
import com.dalvatra.voyage.VoyageApi;

public class VoyageApplication extends AnoApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        VoyageApi.Companion.getInstance().onApplicationCreate(this);
    }
}
