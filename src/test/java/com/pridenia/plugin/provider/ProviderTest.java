/*
 * Robolectric tests for the Provider plugin's provider action: each call passes a JSON array text
 * whose first item names the command and whose later items are its arguments, as cordova.js sends
 * them. Results are read from the recording callback, stored values from the filecontext shared
 * preferences, and started activities and process kills from Robolectric shadows. The last test
 * shows that a command can leave its callback waiting until a message to Provider.msgHandler
 * answers it.
 */
package com.pridenia.plugin.provider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.pridenia.hybrid.care.MainActivity;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private MainActivity activity;

    @Before
    public void start() {
        // A new activity for each test, so each gets its own web view and plugin instances.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TestBridge.Callback provider(String rawArgs) throws JSONException {
        return TestBridge.exec(activity, "Provider", "provider", rawArgs);
    }

    private static void assertAnswer(PluginResult.Status status, String message, TestBridge.Callback callback) {
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(status.ordinal(), callback.last().getStatus());
        assertEquals(message, callback.last().getStrMessage());
    }

    private SharedPreferences store() {
        return activity.getSharedPreferences("filecontext", Context.MODE_PRIVATE);
    }

    @Test
    public void serverUrlIsStoredAndReadBack() throws Exception {
        // Trace: with nothing stored and no config preference the answer is empty; the
        // DefaultServerUrl preference is used next; a stored URL wins over it; and an empty URL
        // answers ok but keeps the stored one.
        assertAnswer(PluginResult.Status.OK, "", provider("[\"getServerUrl\"]"));
        TestBridge.webView(activity).getPreferences().set("DefaultServerUrl", "http://127.0.0.1:9/config/");
        assertAnswer(PluginResult.Status.OK, "http://127.0.0.1:9/config/", provider("[\"getServerUrl\"]"));

        assertAnswer(PluginResult.Status.OK, "ok", provider("[\"setServerUrl\", \"http://127.0.0.1:9/app/\"]"));
        assertEquals("http://127.0.0.1:9/app/", store().getString("DefaultServerUrl", null));
        assertAnswer(PluginResult.Status.OK, "ok", provider("[\"setServerUrl\", \"\"]"));
        assertAnswer(PluginResult.Status.OK, "http://127.0.0.1:9/app/", provider("[\"getServerUrl\"]"));
    }

    @Test
    public void setServerUrlWithoutUrlFailsAndStoresNothing() {
        // A missing URL argument throws JSONException out of execute instead of answering the
        // callback, and nothing is stored.
        assertThrows(JSONException.class, () -> provider("[\"setServerUrl\"]"));
        assertFalse(store().contains("DefaultServerUrl"));
    }

    @Test
    public void openAndGoLocationSettingStartActivities() throws Exception {
        provider("[\"open\", \"http://127.0.0.1:9/page\"]");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:9/page", view.getDataString());

        provider("[\"goLocationSetting\"]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void statusBarHeightIsANumberOfDp() throws Exception {
        // The answer is sent as a number message, not as a string.
        PluginResult result = provider("[\"getStatusBarHeight\"]").last();
        assertEquals(PluginResult.MESSAGE_TYPE_NUMBER, result.getMessageType());
        assertTrue(Integer.parseInt(result.getMessage()) > 0);
    }

    @Test
    public void exitApplicationKillsTheProcess() throws Exception {
        provider("[\"ExitApplication\"]");
        // ShadowProcess records the kill of this process instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void checkLocationPermissionAnswersWhetherGranted() throws Exception {
        assertAnswer(PluginResult.Status.OK, "0", provider("[\"checkLocationPermission\"]"));
        // Coarse location alone is enough for "1".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertAnswer(PluginResult.Status.OK, "1", provider("[\"checkLocationPermission\"]"));
    }

    @Test
    public void getIpSwitchesWifiOnAndAnswersDottedQuad() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);

        assertAnswer(PluginResult.Status.OK, "127.1.2.3", provider("[\"getIP\"]"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void darkLogOutTimeIsStoredAsInt() throws Exception {
        // Without a stored value the answer is 0; setDarkLogOutTime keeps 30 as an int under
        // DefaultDarkLogOutTime.
        assertEquals("0", provider("[\"getDarkLogOutTime\"]").last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), provider("[\"setDarkLogOutTime\", 30]").last().getStatus());
        assertEquals(30, store().getInt("DefaultDarkLogOutTime", -1));
        assertEquals("30", provider("[\"getDarkLogOutTime\"]").last().getMessage());
    }

    @Test
    public void cacheStoresJsonKeysAndAnswersErrors() throws Exception {
        // setCache takes a JSON object text and stores each key with its value's type, so count is
        // an int; getCache answers any stored value as text, and a missing key or non-JSON text
        // answers ERROR.
        provider("[\"setCache\", \"{\\\"count\\\": 3, \\\"name\\\": \\\"care\\\"}\"]");
        assertEquals(3, store().getInt("count", -1));
        assertAnswer(PluginResult.Status.OK, "care", provider("[\"getCache\", \"name\"]"));
        assertAnswer(PluginResult.Status.OK, "3", provider("[\"getCache\", \"count\"]"));
        assertAnswer(PluginResult.Status.ERROR, "error key", provider("[\"getCache\", \"missing\"]"));
        assertAnswer(PluginResult.Status.ERROR, "not json string", provider("[\"setCache\", \"not json\"]"));
    }

    @Test
    public void otherCommandsEchoAndOtherActionsAreNotHandled() throws Exception {
        // An unknown command echoes get-> plus its name, while an unknown action makes execute
        // return false.
        assertAnswer(PluginResult.Status.OK, "get->ping", provider("[\"ping\"]"));
        assertFalse(TestBridge.exec(activity, "Provider", "other", "[\"ping\"]").handled);
    }

    @Test
    public void msgHandlerAnswersTheWaitingCommand() throws Exception {
        // goLocationSetting answers nothing at first; the callback waits for a message to
        // msgHandler.
        TestBridge.Callback waiting = provider("[\"goLocationSetting\"]");
        assertTrue(waiting.results.isEmpty());
        // what 100 answers OK with "ok"; idleMainLooper is needed because the handler runs on the
        // main looper.
        Provider.msgHandler.obtainMessage(100).sendToTarget();
        idleMainLooper();
        assertAnswer(PluginResult.Status.OK, "ok", waiting);

        waiting = provider("[\"goLocationSetting\"]");
        // what 1 answers OK with the message object as text.
        Provider.msgHandler.obtainMessage(1, "done").sendToTarget();
        idleMainLooper();
        assertAnswer(PluginResult.Status.OK, "done", waiting);

        waiting = provider("[\"goLocationSetting\"]");
        // what 0 answers ERROR with the message object.
        Provider.msgHandler.obtainMessage(0, "failed").sendToTarget();
        idleMainLooper();
        assertAnswer(PluginResult.Status.ERROR, "failed", waiting);
    }
}
