/*
 * Hosts the Cordova web app: onCreate loads the launch URL, then builds a LifeExtend from the web
 * view and Cordova interface, and each later lifecycle callback runs the base class before the
 * matching LifeExtend method.
 */
package com.pridenia.hybrid.care;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pridenia.hybrid.extend.LifeExtend;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    private LifeExtend lifeExtend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        // Built after loadUrl, which creates appView when it is still null; the later callbacks
        // assume onCreate has already run.
        lifeExtend = new LifeExtend(appView, cordovaInterface);
        lifeExtend.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifeExtend.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifeExtend.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifeExtend.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifeExtend.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifeExtend.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When LifeExtend returns true the event is consumed and the activity's own dispatch never
        // runs.
        return lifeExtend.dispatchKeyEvent(event, false) || super.dispatchKeyEvent(event);
    }
}
