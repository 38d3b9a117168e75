/*
 * At process start, points the shared LazyLoader's disk cache at a folder under the video path.
 */
package ixviza.utils;

import android.app.Application;

import ixviza.video.VideoManager;

public class MyApp extends Application {

	@Override
	public void onCreate() {
		
		super.onCreate();	
		
		// The trailing slash matters because LazyLoader appends hashes directly.
		String path = VideoManager.VIDEOS_PATH + "cache/";
		LazyLoader.getInstance().init(path);
	}
}
