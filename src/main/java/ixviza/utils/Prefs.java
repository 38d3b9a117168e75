/*
 * Typed getters and setters over one private SharedPreferences file named by PREFS_NAME. Each call
 * reopens the file, and each setter writes with a synchronous commit. The constructor publishes
 * the object as the static instance that other helpers reach through getInstance, so it must be
 * built before them, and a new construction replaces it. Per-video entries use keys built from
 * VIDEO_PREFIX and the numeric ID.
 */
package ixviza.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

	public static final String PREFS_NAME = "IxvizaPrefs";
	/**
	 * For example, video 7 keeps its status under "video7" and its big URL under "video7big".
	 */
	public static final String VIDEO_PREFIX = "video";	
	
	private Context context;
	
	private static Prefs instance;
	
	/**
	 * The context is kept for every later read and write.
	 */
	public Prefs(Context context) {
		
		this.context = context;
		
		instance = this;
	}
	
	
	/*
	 * SEX
	 */

	public int get_sex() {
		
		// An unset value reads as Sex.BOY.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("sex", Sex.BOY);
	}
	
	public void set_sex(int sex) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putInt("sex", sex).commit();
	}
	
	/*
	 * SOUND
	 */
	
	public boolean get_sound() {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Sound counts as on when never set.
		return settings.getBoolean("sound", true);
	}
	
	public void set_sound(boolean sound) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putBoolean("sound", sound).commit();
	}
	
	/*
	 * VIDEO
	 */
	
	public int get_video_status(int videoid) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// -1 marks a video with no stored status.
		return settings.getInt(Prefs.VIDEO_PREFIX + videoid, -1);
	}
	
	public void set_video_status (int videoId, int status) {
	
		SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		settings.putInt(Prefs.VIDEO_PREFIX + videoId, status).commit();
	}
	
	public String get_video_big_url(int videoid) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Empty string when none is stored.
		return settings.getString(Prefs.VIDEO_PREFIX + videoid + "big", "");
	}
	
	public void set_video_big_url(int videoId, String url) {
		
		SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		settings.putString(Prefs.VIDEO_PREFIX + videoId + "big", url).commit();
	}
	
	/*
	 * DEVICE_ID
	 */
	
	public String get_devid() {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to the empty string, which AppHelper.checkDeviceId rejects, so an unset ID
		// leads to a fresh lookup.
		return settings.getString("devid", "");
	}
	
	public void set_devid(String devid) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putString("devid", devid).commit();
	}

	public long get_local_devid() {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// 0 means no local ID yet, and AppHelper.getLocalDeviceId then draws a new one.
		return settings.getLong("local_devid", 0);
	}
	
	public void set_local_devid(long devid) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putLong("local_devid", devid).commit();
	}
	
	/*
	 * DEVICE_INFO
	 */
	
	public boolean get_dev_info() {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// False until device info has been logged once.
		return settings.getBoolean("devinfo", false);
	}
	
	public void set_dev_info(boolean isSave) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putBoolean("devinfo", isSave).commit();
	}
	
	/*
	 * VIDEO_COUNT
	 */
	
	public int get_video_count() {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// 0 when unset.
		return settings.getInt("videocount", 0);
	}
	
	public void set_video_count(int videoCount) {
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putInt("videocount", videoCount).commit();
	}
	
	
	/*
	 * INSTANCE
	 */
	
	public static Prefs getInstance() { return instance; }	
}
