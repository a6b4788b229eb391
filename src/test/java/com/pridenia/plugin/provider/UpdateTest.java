/*
 * Robolectric tests for update checking through the Provider plugin against a local HTTP server
 * that serves version files and an APK. The server sends the APK's first half, then blocks until
 * released completes, so a test can see the download dialog mid-way before letting it finish. The
 * work runs on background threads, so each test polls with await and runs the main looper between
 * checks.
 */
package com.pridenia.plugin.provider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridenia.hybrid.care.MainActivity;
import com.pridenia.hybrid.care.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.TestBridge;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * 50 KiB of sevens starting with 'P'; the handler recognises this array by identity, not by
     * content.
     */
    private final byte[] apk = new byte[50 * 1024];
    /**
     * Gate for the second half of the APK; stop also completes it so a handler still waiting can
     * finish.
     */
    private final CompletableFuture<Void> released = new CompletableFuture<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;

    /**
     * Builds a version file; the tests compare version with the app's 1.0.0, and force true goes
     * with a notice that has no negative button.
     */
    private static byte[] versionJson(String version, boolean force) {
        return ("{\n  \"version\": \"" + version + "\",\n  \"verName\": \"夏季版\",\n  \"features\": \"更快的同步\",\n"
                + "  \"apkName\": \"care.apk\",\n  \"force\": " + force + "\n}\n").getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void serve() throws Exception {
        Arrays.fill(apk, (byte) 7);
        apk[0] = 'P';
        files.put("/app/version.json", versionJson("1.0.1", true));
        files.put("/app/care.apk", apk);
        // Served under another file name, so a client must use the full URL it is given.
        files.put("/same/current.json", versionJson("1.0.0", false));
        files.put("/longer/version.json", versionJson("1.0.0.1", false));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == apk) {
                    out.write(apk, 0, apk.length / 2);
                    out.flush();
                    // Blocks this server thread until the test releases the rest.
                    released.join();
                    out.write(apk, apk.length / 2, apk.length - apk.length / 2);
                } else if (body != null) out.write(body);
            }
        });
        // A thread pool keeps a blocked APK request from stalling the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        released.complete(null);
        server.stop(0);
    }

    private String provider(String command, String url) throws JSONException {
        // The command and URL go into the JSON text unescaped, so they must not contain quotes or
        // backslashes.
        return TestBridge.exec(activity, "Provider", "provider", "[\"" + command + "\", \"" + url + "\"]")
                .last().getStrMessage();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return;
            idleMainLooper();
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void hasNewVersionComparesServerVersionWithApp() throws Exception {
        assertEquals("1", provider("hasNewVersion", base + "/app/"));
        assertEquals("0", provider("hasNewVersion", base + "/same/current.json"));
        assertEquals(base + "/same/", UpdateConfig.downLoadApkUrl);
        assertEquals("0", provider("hasNewVersion", "http://127.0.0.1:1/"));
        assertEquals("1", provider("hasNewVersion", base + "/longer/"));

        provider("setServerUrl", base + "/app/");
        assertEquals("1", provider("hasNewVersion", ""));
    }

    private static boolean checking() {
        // True while any thread is inside a method named checkUpdateInfo, found by scanning every
        // thread's stack.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getMethodName().equals("checkUpdateInfo")));
    }

    @Test
    public void checkUpdateDownloadsAndStartsTheInstaller() throws Exception {
        assertEquals("ok", provider("checkUpdate", base + "/same/current.json"));
        await(() -> !checking());
        // Same version: the check ends without showing any dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());

        assertEquals("ok", provider("checkUpdate", base + "/app/version.json"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        await(() -> !checking());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(notice).getMessage().toString();
        // The notice names the new version with its label, the current version and the features,
        // and force hides its negative button.
        assertTrue(message, message.contains("1.0.1(夏季版)") && message.contains("1.0.0") && message.contains("更快的同步"));
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        File folder = new File(Environment.getExternalStorageDirectory(), "APK_Update");
        // The static save paths are pointed at Robolectric's external storage before the download
        // starts.
        UpdateManager.savePath = folder.getPath() + "/";
        UpdateManager.saveFileName = UpdateManager.savePath + "care.apk";
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != notice && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        ProgressBar progress = download.findViewById(R.id.progress);
        TextView value = download.findViewById(R.id.value);
        // Progress is seen while only half the file has arrived; only then is the rest released.
        await(() -> progress.getProgress() > 0 && value.getText().toString().endsWith("%"));
        released.complete(null);

        Intent[] installer = new Intent[1];
        // The installer intent is looked for among activities started through the application.
        await(() -> (installer[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertArrayEquals(apk, Files.readAllBytes(new File(folder, "care.apk").toPath()));
        // The saved file must not be writable by others.
        assertFalse(Files.getPosixFilePermissions(new File(folder, "care.apk").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The APK is offered through a content URI under the app's file provider authority, not as
        // a file path.
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals("com.pridenia.hybrid.care.fileprovider", installer[0].getData().getAuthority());
    }

    @Test
    public void failedDownloadClosesTheDialogAndSaysSo() throws Exception {
        // This folder has a version file but no APK, so the download gets a 404.
        files.put("/broken/version.json", versionJson("1.0.1", true));
        provider("checkUpdate", base + "/broken/");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != notice);
        Dialog download = ShadowDialog.getLatestDialog();
        // The 404 closes the progress dialog and a failure toast is shown.
        await(() -> !download.isShowing());
        assertEquals("下载失败...", ShadowToast.getTextOfLatestToast());
    }
}
