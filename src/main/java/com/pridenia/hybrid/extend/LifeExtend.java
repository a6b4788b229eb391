/*
 * Handles back and volume keys for a Cordova web view. A first back press arms a 500 ms timer
 * through a Handler. If a second press comes before the timer fires, the page gets goBack(0);
 * otherwise the handler sends it goBack(1). Volume keys change the music stream volume. The
 * lifecycle methods do nothing.
 */
package com.pridenia.hybrid.extend;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class LifeExtend {
	/**
	 * Message code for the delayed message that closes the double-press window.
	 */
	private final int IS_GO_BACK = 110;

    private CordovaInterface cordova;
    private CordovaWebView webView;

    /**
     * Set when the second press beats the timer, so the handler skips its goBack(1).
     */
    private boolean isExit = false;
    /**
     * True while a first back press is waiting for the timer or for a second press.
     */
    private boolean isBack = false;
    
    public LifeExtend(CordovaWebView webview, CordovaInterface cordova) {
        // The handler field is static, so the most recently built instance owns it and receives
        // every IS_GO_BACK message.
        handler = new ExtendHandler();
        this.cordova = cordova;
        this.webView = webview;
    }

    public void onStop() {
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onNewIntent(Intent intent) {}

    public void onDestroy() {}

    /**
     * Returns false on a first press and sends IS_GO_BACK after 500 ms. Returns true if pressed
     * again while isBack is still set.
     */
    private boolean isSecondBackPress() {  
        if (!isBack) {  
            isBack = true;  
            isExit = false;
            handler.sendEmptyMessageDelayed(IS_GO_BACK, 500);
            return false;
        } else {  
        	isExit = true;
            return true;  
        }  
    }    
    
    /**
     * Returns true for every ACTION_DOWN and ACTION_UP event, whatever the key, so these are
     * always consumed. defaultValue comes back only for other actions or when an exception is
     * caught.
     */
    public boolean dispatchKeyEvent(KeyEvent event, boolean defaultValue) {
        try {
        	AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            int action = event.getAction();
            int keyCode = event.getKeyCode();

            if (action == KeyEvent.ACTION_DOWN) {
            	if (keyCode == KeyEvent.KEYCODE_BACK) {
            		// 退出程序
            		if(isSecondBackPress()) {
            			webView.loadUrl("javascript:PrideniaObserver.goBack(0);");
            			// Clearing isBack makes the next press start a new window.
            			isBack = false;
            		}
            	}
            	//音量增大
            	if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                }
                
                //降低音量
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                }

                return true;

            }
            else if (action == KeyEvent.ACTION_UP) {

                return true;

            } 

        } catch (Exception e) {

        }

        return defaultValue;

    }

    public static Handler handler;
	/**
	 * Inner class, so it reads the outer instance's flags. On IS_GO_BACK with no second press
	 * recorded, it sends goBack(1) and clears isBack.
	 */
	public class ExtendHandler extends Handler {
		@Override  
	    public void handleMessage(Message msg) {  
			switch (msg.what) {  
			case IS_GO_BACK: {
				if (!isExit) {
					webView.loadUrl("javascript:PrideniaObserver.goBack(1);");
					isBack = false;
				}
				break;
			}
			
			default: {
	            super.handleMessage(msg); 
	            break;
			}
			}
		}
	}
}
