/*
 * Stateless static Android helpers, each independent of the others. They play the default
 * notification sound, post a fixed notification, and take then drop a wake lock. They also pick an
 * update download directory from the phone model, and parse or reformat date strings.
 */
package com.pridenia.hybrid.extend.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;

import com.pridenia.plugin.provider.UpdateConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Covers deprecated APIs such as the NotificationCompat.Builder(Context) constructor.
 */
@SuppressWarnings("deprecation")
public class Utils {
	/** 
	* 通过ringtone.play()的方式来播放消息气泡。 
	*/ 
	public static void playSoundByMedia(Context context) { 
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context, notification);
		r.play();
	}

	// 弹通知
	public static void newNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        // getIdentifier returns 0 if no mipmap named ic_launcher exists in this package.
        int resId = res.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(resId)
                .setContentTitle("标题")
                .setContentText("信息");
                
        // The id is always 0, so each call replaces the earlier notification instead of adding
        // another.
        mNotificationManager.notify(0, mBuilder.build());
	}
	
	// 获取并立即释放唤醒锁
	public static void newWakeLock(Context context) { 
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "Tag"); 
		// Release follows acquire straight away, so no lock is held once the method returns.
		wake.acquire();
		wake.release();//释放
	}
	
	// 获得下载apk保持到地址
	public static String getSavePath() {
		String saveDir = "/sdcard/DB_Update/";
		// The match ignores case and looks anywhere in the model string, so a model containing
		// "a105" selects the second directory. Both paths end in "/" so a file name can be
		// appended.
		if (UpdateConfig.getPhoneModel().toUpperCase().indexOf("A105") >= 0) {
			saveDir = "/sdcard2/DB_Update/";
		}
		return saveDir;
	}
	
	/**
	 * 解析消息时间 兼容活动详情中的格式
	 * @param serverTime
	 *            服务端获取的时间
	 * @return
	 */
	public static Date parseServerTime(String serverTime, String eFormat) {
		String format = eFormat;
		// A null or empty pattern falls back to the full date-time pattern.
		if (eFormat == null || eFormat.isEmpty()) {
			format = "yyyy-MM-dd HH:mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINESE);
		// Times are read as GMT+8, so "12:00:00" with pattern "HH:mm:ss" is 04:00 UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		Date currDate = null;
		try {
			// Any failure, including a null or malformed serverTime, is swallowed and leaves the
			// result null.
			currDate = sdf.parse(serverTime);
		} catch (Exception e) {}
		return currDate;
	}
	/**
	 * 按给定格式重新格式化时间
	 * @param serverTime
	 *            服务端获取的时间
	 * @return
	 * @throws ParseException 
	 */
	public static String format(String serverTime, String format) throws ParseException {
		String result = "";
		// A null input gives "". An unparseable one throws ParseException from parse.
		if(serverTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Parsing and formatting with the same pattern normalizes the text. With "HH:mm",
			// "9:5" becomes "09:05", using the default locale and time zone.
			result = sdf.format(sdf.parse(serverTime));
		}

		return result;
	}
}
