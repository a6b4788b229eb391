/*
 * Robolectric tests that play the WeChat app's part: each starts MainActivity, makes sure the
 * Wechat plugin exists, puts a recording callback in Wechat.currentCallbackContext, and then
 * starts an entry activity with an intent built the way WeChat sends a response, checking what the
 * callback received.
 */
package xu.li.cordova.wechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.pridenia.hybrid.care.MainActivity;
import com.pridenia.hybrid.care.wxapi.WXEntryActivity;
import com.pridenia.hybrid.care.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The WeChat app is not on this machine: each test plays its part, answering as it answers a request. */
@RunWith(RobolectricTestRunner.class)
public class WechatEntryTest {
    private MainActivity app;
    private TestBridge.Callback callback;

    @Before
    public void waitForWechat() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getPlugin creates the plugin if it has not been loaded yet, before the callback is
        // installed.
        TestBridge.webView(app).getPluginManager().getPlugin("Wechat");
        callback = new TestBridge.Callback(TestBridge.webView(app));
        // The response is expected on this static callback, not on one passed in.
        Wechat.currentCallbackContext = callback;
    }

    /** Starts the entry activity as WeChat does to give its answer: by name, from the app's manifest. */
    private Activity answer(Class<? extends Activity> entry, BaseResp resp) throws Exception {
        // The component is named from the package and wxapi package rather than the class, and
        // must be exported because another app starts it.
        ComponentName component = new ComponentName(app, app.getPackageName() + ".wxapi." + entry.getSimpleName());
        assertTrue(app.getPackageManager().getActivityInfo(component, 0).exported);
        Bundle bundle = new Bundle();
        // The response fields travel as intent extras.
        resp.toBundle(bundle);
        // The content names the app id the plugin has saved.
        String content = "weixin://sendresp?appid=" + Wechat.getSavedAppId(app);
        // Extras naming the token, the content, the SDK version and the sending package, which the
        // entry activity receives along with the response.
        Intent intent = new Intent().setComponent(component).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, Build.SDK_INT, "com.tencent.mm"));
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Test
    public void loginAnswersTheWaitingCallback() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-1";
        resp.state = "state-1";
        resp.country = "CN";
        resp.lang = "zh_CN";
        // The entry activity finishes once it has passed the response on.
        assertTrue(answer(WXEntryActivity.class, resp).isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        // A successful login answers OK with a JSON object holding code, state, country and lang.
        JSONObject login = new JSONObject(callback.last().getMessage());
        assertEquals("code-1", login.getString("code"));
        assertEquals("state-1", login.getString("state"));
        assertEquals("CN", login.getString("country"));
        assertEquals("zh_CN", login.getString("lang"));

        // The same response with a user-cancel code answers ERROR with the plugin's cancel
        // message.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answer(WXEntryActivity.class, resp).isFinishing());
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals(Wechat.ERROR_WECHAT_RESPONSE_USER_CANCEL, callback.last().getStrMessage());
    }

    @Test
    public void paymentAnswersTheWaitingCallback() throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A successful payment answers OK.
        assertTrue(answer(WXPayEntryActivity.class, resp).isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
    }
}
