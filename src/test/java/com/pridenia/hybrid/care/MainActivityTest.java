/*
 * Robolectric tests that set MainActivity up through create, start and resume, then read the last
 * URL its web view was sent and the Provider plugin's answers, to check launching, back-key timing
 * and volume keys.
 */
package com.pridenia.hybrid.care;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JavaScript URLs loaded into the web view: goBack(1) after a single back press, goBack(0)
     * after a second press within the wait.
     */
    private static final String GO_BACK_1 = "javascript:PrideniaObserver.goBack(1);";
    private static final String GO_BACK_0 = "javascript:PrideniaObserver.goBack(0);";

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends a full press, key down then key up, as the hardware does.
     */
    private static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void startsFromLauncherLoadsLaunchUrlAndRegistersProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest must name MainActivity as the launcher entry for this intent to resolve to
        // it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs tasks posted to the main looper so the page load is recorded.
        idleMainLooper();
        // The config.xml content src is resolved under the packaged www assets.
        assertEquals("file:///android_asset/www/index.html", TestBridge.lastUrl(activity));

        TestBridge.Callback callback = TestBridge.exec(activity, "Provider", "provider", "[\"getAppVersion\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("1.0.0", callback.last().getStrMessage());
    }

    @Test
    public void oneBackPressGoesBackAfterHalfASecond() {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_BACK);
        // Timing trace: nothing has been sent at 499 ms after the press, goBack(1) arrives at
        // exactly 500 ms, and the activity stays open.
        idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertFalse(GO_BACK_1.equals(TestBridge.lastUrl(activity)));
        idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(GO_BACK_1, TestBridge.lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void twoBackPressesExitAtOnceWithoutGoBack1() {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_BACK);
        // The second press lands 200 ms in, inside the 500 ms wait: goBack(0) is sent at once, and
        // 1000 ms later goBack(1) has still not replaced it, so the pending single-press call is
        // dropped.
        idleMainLooper(200, TimeUnit.MILLISECONDS);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(GO_BACK_0, TestBridge.lastUrl(activity));
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(GO_BACK_0, TestBridge.lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void volumeKeysStepMusicVolume() {
        MainActivity activity = start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5; one up step gives 6 and two down steps give 4, so each press
        // moves exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
