/*
 * Holds app-wide services that other code reaches through the static instance set in the
 * constructor. It keeps a SoundPool with three preloaded effects and the vibrator for feedback. It
 * also resolves a device identifier once and caches it in a field and in Prefs. The lookup tries
 * the stored value, the telephony ID, the Android ID, the system serial property and the Wi-Fi MAC
 * in that order, then falls back to a random local number. Most methods call Prefs.getInstance(),
 * so Prefs must be built before them; getSizeGraphics supplies Resizer's reference size.
 */
package ixviza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

import ru.ixviza.R;

import ixviza.video.VideoManager;

@SuppressWarnings("unused")
public class AppHelper {

	public static final boolean IS_DECODE_VIDEO = false;
	public static final boolean IS_ONLINE_VIDEO = false;

	private static AppHelper instance;
	private int hwid_short = 0;
	private String hwid = "";

	private static Context cont;
	
	private Vibrator vibrator;
	
	private SoundPool soundPool;
	
	public String select_video_id;
	
	private int sound_knobe;
	private int sound_drop_line;
	private int sound_game_over;
	
	/**
	 * Each construction registers this object as the shared instance and sets the static context
	 * that toast uses, replacing any earlier one. SoundPool loads run asynchronously, so a play
	 * right after startup can be silent.
	 */
	public AppHelper (Context context) {
		
		instance = this;
		cont = context;
		
		// Up to three effects can sound at once; the IDs returned by load are what the play calls
		// pass.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sound_knobe = soundPool.load(cont, R.raw.knobe, 1);
		sound_drop_line = soundPool.load(cont, R.raw.drop_lines, 1);
		sound_game_over = soundPool.load(cont, R.raw.game_over, 1);
		
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void createDir() {
		
		// mkdir creates only the last path component, so the parent of VIDEOS_PATH must already
		// exist; a failure is not reported.
		String f = VideoManager.VIDEOS_PATH;
		File dir = new File(f);
		if (!dir.exists()){
			dir.mkdir(); 
		}		
	}
	
	/**
	 * Maps the stored sex to its background drawable; any other stored value yields 0.
	 */
	public int get_back () {
		
		switch(Prefs.getInstance().get_sex()) {
		case Sex.BOY: return R.drawable.back_boy;
		case Sex.GIRL: return R.drawable.back_girl;
		default: return 0;
		}	
	}
	
	/**
	 * Vibrates and plays the click whatever the sound setting, unlike playDropLine and
	 * playGameOver.
	 */
	public void btn_click() {
		
		vibrator.vibrate(100);	
		soundPool.play(sound_knobe, 1, 1, 1, 0, 1);
	}
	
	public void playDropLine() {
		
		if(Prefs.getInstance().get_sound())
			soundPool.play(sound_drop_line, 0.7f, 0.7f, 1, 0, 1);
		
		// Vibration happens even when sound is off.
		vibrator.vibrate(100);
	}
	
	public void playGameOver() {
		
		if(Prefs.getInstance().get_sound())
			soundPool.play(sound_game_over, 0.7f, 0.7f, 1, 0, 1);
	}
	
	public void playKnobe() {
		
		soundPool.play(sound_knobe, 1, 1, 1, 0, 1);
	}

	/**
	 * Folds the device ID into an int by XOR: even-index bytes land in the low byte and odd-index
	 * bytes are shifted into the next byte, so "AB" gives 65 ^ (66 << 8) = 16961. Bytes are
	 * signed, so values above 127 sign-extend and set high bits. The result is cached, but a
	 * result of 0 counts as not computed and is worked out again on the next call.
	 */
	public int getShortDeviceId() {
	
		String deviceId;
		
		if(hwid_short == 0) {
					
			deviceId = getDeviceId();
			
			byte ni;
			try {			
				if(deviceId != null) {
		
					byte[] bytesId = deviceId.getBytes();							
					for(int i=0; i<bytesId.length; i++) {
					  ni = bytesId[i];
					  hwid_short ^= ni << (i % 2)*8;
					}
				}
			}
			catch(Exception e) { return hwid_short; }
			
			LogManager.saveLog("deviceID -- ShortDevId -- " + hwid_short);
		}
	
		return hwid_short;
	}
	
	/**
	 * Rejects null, the empty string and anything that parses as the long zero, such as "000". Any
	 * other text passes: "123" parses to a non-zero value, while "abc" or a number too long for a
	 * long throws and reaches the final true.
	 */
	private boolean checkDeviceId(String devId)
	{
		if(devId == null || devId.equals("")) return false;
		
		try {
			
			Long.parseLong(devId);
			return 0 != Long.parseLong(devId);
		}
		catch(Exception e) { }
		
		return true;
	}
	
	/**
	 * Runs the lookup only while hwid is empty. The first accepted source is cached in hwid and
	 * written back to Prefs, except the stored value itself, so later launches take the first
	 * branch and keep the same ID. Each source sits in its own try, so a missing permission or
	 * service just moves on to the next one.
	 */
	public String getDeviceId() {
		
		if(hwid.equals("")) {
		
			String devId;
			
			devId = Prefs.getInstance().get_devid();
			if(checkDeviceId(devId)) {
				
				hwid = devId;
				LogManager.saveLog("deviceID -- fromPrefs -- " + hwid);
				return devId;
			}
			
			try {
						
				TelephonyManager telMgr = (TelephonyManager)cont.getSystemService(
		                Context.TELEPHONY_SERVICE);
				devId = telMgr.getDeviceId();
				if(checkDeviceId(devId)) {
					
					hwid = devId;
					Prefs.getInstance().set_devid(hwid);
					LogManager.saveLog("deviceID -- IMEI -- " + hwid);
					return devId;
				}
			}
			catch(Exception e) { }
			
			try {
						 
				devId = Settings.Secure.getString(cont.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if(checkDeviceId(devId)) {
					
					hwid = devId;
					Prefs.getInstance().set_devid(hwid);
					LogManager.saveLog("deviceID -- AndroidID -- " + hwid);
					return devId;
				}
			}
			catch (Exception e) { }
			
			try {
				
			    // SystemProperties is reached by reflection; invoke passes the Class as receiver,
			    // which a static method ignores.
			    Class<?> c = Class.forName("android.os.SystemProperties");
			    Method get = c.getMethod("get", String.class);
			     
			    devId = (String) (get.invoke(c, "ro.serialno"));
			    if(checkDeviceId(devId)) {
					
					hwid = devId;
					Prefs.getInstance().set_devid(hwid);
					LogManager.saveLog("deviceID -- SerialNumber -- " + hwid);
					return devId;
				}
			}
			catch (Exception e) { }
			
			try {
				
				WifiManager wifiMgr = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
				devId = wifiMgr.getConnectionInfo().getMacAddress();
				if(checkDeviceId(devId)) {
				
					hwid = devId;
					Prefs.getInstance().set_devid(hwid);
					LogManager.saveLog("deviceID -- WIFIMac -- " + hwid);
					return devId;
				}
			}
			catch (Exception e) { }  
			
			// The local random ID is stored without going through checkDeviceId.
			hwid = getLocalDeviceId();
			Prefs.getInstance().set_devid(hwid);
			LogManager.saveLog("deviceID -- LocalID -- " + hwid);
		}
	
		return hwid;
	}
	
	/**
	 * Returns the stored random number, drawing one in [0, 999999999999999] on first use. Zero
	 * means unset, so a draw that rounds to 0 is drawn again on the next call.
	 */
	public String getLocalDeviceId() {
		
		long devId = Prefs.getInstance().get_local_devid();
						
		if(devId == 0) {
			
			devId = Math.round(Math.random() * Long.valueOf("999999999999999"));
			Prefs.getInstance().set_local_devid(devId);		
		}
		
		return String.valueOf(devId);
	}
	
	/**
	 * Gives String.hashCode of the ID as decimal text, which can start with a minus sign.
	 */
	public String getEncodedDeviceId() {
		
		String deviceId = getDeviceId();
		return String.valueOf(deviceId.hashCode());
	}
	
	/**
	 * The devinfo flag in Prefs limits this to one write per install. Resizer must already be set
	 * up, or its sizes read as 0. If formatting throws, whatever was built so far is still logged
	 * and the flag is still set.
	 */
	public void saveDeviceInfo()
	{
		 if(!Prefs.getInstance().get_dev_info()) {
		 
			String buf = "";
			
			try {
					
				buf = String.format("RealDisplaySize -- %dx%d\r\n", 
						Resizer.realWidth, Resizer.realHeight);
				buf += String.format("DisplayDpi -- %d\r\n",
						Resizer.getDensityDpi());
				buf += String.format("DisplaySize -- %dx%d\r\n", 
						Resizer.windowWidth, Resizer.windowHeight);
				
				buf += String.format("AndroidVersion -- %s\r\n", 
						android.os.Build.VERSION.RELEASE);
				buf += String.format("AndroidSDK -- %s\r\n", 
						android.os.Build.VERSION.SDK);
				buf += String.format("Device -- %s - %s\r\n",
						android.os.Build.BRAND, android.os.Build.DEVICE);
			
			}
			catch (Exception e) { }
			
			// writeLog adds no timestamp and ignores LogManager.isLog.
			LogManager.writeLog(buf);
			
			Prefs.getInstance().set_dev_info(true);
		}
	}
	
	public static boolean isRoverPad()
	{
		return (android.os.Build.BRAND.equals("cideko") && android.os.Build.DEVICE.equals("Cideko"));
	}
	
	/**
	 * Decodes the boy start background only to read its pixel size, which Resizer uses as the
	 * design size; recycle frees the bitmap at once.
	 */
	public Point getSizeGraphics() {
		
		Resources r = cont.getResources();
		Bitmap logo = BitmapFactory.decodeResource(r, 
				R.drawable.start_back_boy);
		Point p = new Point(logo.getWidth(), logo.getHeight());
		logo.recycle();
		return p;
	}
	
	

	public static AppHelper getInstance() { return instance; }	

	private boolean isLinesStart = false;
	
	public void setLinesStart(boolean v) { isLinesStart = v; }
	public boolean isLinesStart() { return isLinesStart; }
	
	/**
	 * Uses the static context from the most recent constructor call.
	 */
	public static void toast(String s) { Toast.makeText(cont, s, Toast.LENGTH_SHORT).show(); }
}
