/*
 * Robolectric tests for the helpers in hybrid.extend.util.Utils (notification, wake lock,
 * notification sound, model-based save path, server time parsing and date reformatting) plus
 * StreamUtils.filter, each checked through Robolectric shadows or plain return values.
 */
package com.pridenia.hybrid.extend.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.Settings;

import com.pridenia.hybrid.care.R;
import com.pridenia.plugin.provider.utils.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newNotificationPostsWithAppIcon() {
        Utils.newNotification(context);
        // Notification id 0 is read back, so newNotification is expected to post under that id.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("标题", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("信息", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, posted.getSmallIcon().getResId());
    }

    @Test
    public void newWakeLockTakesAndReleasesAPartialLock() {
        Utils.newWakeLock(context);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The partial lock was acquired once and is already released when newWakeLock returns.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }

    @Test
    public void playSoundByMediaPlaysTheNotificationRingtone() {
        // Robolectric's MediaPlayer only prepares sources that have media info; here the default
        // notification sound lasts 500 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player that playSoundByMedia creates, which the test has no other handle
        // on.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Utils.playSoundByMedia(context);
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void savePathDependsOnModel() {
        assertEquals("/sdcard/DB_Update/", Utils.getSavePath());
        // The default Robolectric model gives /sdcard/; setting this model gives /sdcard2/.
        ShadowBuild.setModel("SM-a105F");
        assertEquals("/sdcard2/DB_Update/", Utils.getSavePath());
    }

    @Test
    public void serverTimeIsReadInGmt8() {
        // Null and empty patterns both fall back to a date-time pattern, and the text is read as
        // GMT+8: 1704135845000 ms is the same wall-clock text read in UTC minus eight hours;
        // unparseable text gives null rather than an exception.
        assertEquals(new Date(1704135845000L), Utils.parseServerTime("2024-01-02 03:04:05", null));
        assertEquals(new Date(1704135845000L), Utils.parseServerTime("2024-01-02 03:04:05", ""));
        assertEquals(new Date(1704124800000L), Utils.parseServerTime("2024/01/02", "yyyy/MM/dd"));
        assertNull(Utils.parseServerTime("not a time", null));
    }

    @Test
    public void formatRewritesInTheGivenFormat() throws Exception {
        // A loosely written date is reformatted with zero padding, null gives an empty string, and
        // unparseable text throws ParseException, unlike parseServerTime.
        assertEquals("2024-01-02", Utils.format("2024-1-2", "yyyy-MM-dd"));
        assertEquals("", Utils.format(null, "yyyy-MM-dd"));
        assertThrows(ParseException.class, () -> Utils.format("not a date", "yyyy-MM-dd"));
    }

    @Test
    public void filterKeepsWhatTheDelegateKeepsInOrder() {
        List<Integer> all = Arrays.asList(5, 2, 8, 3, 4);
        // Keeps the even numbers in their original order and leaves the input list unchanged.
        assertEquals(Arrays.asList(2, 8, 4), StreamUtils.filter(all, n -> n % 2 == 0));
        assertEquals(Arrays.asList(5, 2, 8, 3, 4), all);
    }
}
