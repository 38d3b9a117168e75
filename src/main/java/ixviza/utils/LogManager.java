/*
 * Appends text lines to a log file beside the video files. saveLog adds a timestamp and obeys the
 * isLog switch, while writeLog appends raw text ending in CRLF. The file is opened and closed on
 * every call.
 */
package ixviza.utils;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ixviza.video.VideoManager;

public class LogManager {

	/**
	 * Computed once, at class load, from VIDEOS_PATH.
	 */
	public static String LOG_FILE = VideoManager.VIDEOS_PATH + "log";
	public static boolean isLog = true;
	
	public static Context cont;
	
	public static void init(Context c) {
		
		cont = c;
	}
	
	public static void saveLog(String log) 
	{
		if(!isLog) return;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		writeLog(String.format("%s - %s", df.format(new Date()), log));
	}
	
	public static void writeLog(String log) 
	{	
		FileOutputStream fos = null;
		try {
			
			File file = new File(LOG_FILE);
			// Both branches create a missing file; an existing one is appended to, not truncated.
			if(file.exists()) {
			
				fos = new FileOutputStream(file, true);
			}
			else {
				
				fos = new FileOutputStream(file);
			}
			
			DataOutputStream outputStream = new DataOutputStream(fos);			
			// Written as UTF-8, so Russian text stays readable. Write errors are silently dropped.
			outputStream.write((log + "\r\n").getBytes("UTF-8"));
			outputStream.close();
			
			fos.close();
		} 
		catch (FileNotFoundException e) { } 
		catch (IOException e) { }
		finally {
			// A second close after the stream close does no harm and covers the path where writing
			// threw early.
			try { if(fos != null) fos.close(); } catch (IOException e) { }
		}
	}
}
