/*
 * Loads images by URL into ImageViews through two cache levels, both keyed by the decimal
 * String.hashCode of the URL: a memory map of soft references and PNG files on disk. displayImage
 * serves from memory, then from disk, and otherwise hands a PhotoLoader to a five-thread pool. The
 * loader downloads, scales to the view's size when known, saves to both caches and posts the
 * bitmap to the UI thread. init must run first with a directory path ending in a separator, since
 * file names are that string plus the hash.
 */
package ixviza.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyLoader {
	 
		public static final String TAG = "LazyLoader";
		
	    /**
	     * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
	     * entry reads as null and falls back to disk. The map is synchronized because pool threads
	     * write to it.
	     */
	    private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(
	    		new HashMap<String, SoftReference<Bitmap>>());
	    
	    private String fileCacheDir;
	    
	    private ExecutorService executorService; 
	    
	    private static LazyLoader instance;
	    
	    public LazyLoader() {
	    	
	    	executorService = Executors.newFixedThreadPool(5);
	    }
	    
	    /**
	     * Creates the directory and its parents if missing; a failure is not reported.
	     */
	    public void init(String cacheDir) {
	    	
	    	this.fileCacheDir = cacheDir;
	    	
	    	File f = new File(fileCacheDir);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
	    }
	    
	    private Bitmap getFromCache(String id) {
	    	
	    	Bitmap bitmap = null;
	    	
	    	if(cache.containsKey(id)) {
	    		
	    		SoftReference<Bitmap> rBitmap = cache.get(id);
	    		if(rBitmap != null) {
	    		
	    			bitmap = rBitmap.get();	    			
	    		}
	    	}
	    	
	    	return bitmap;    	
	    }
	    
	    private void putToCache(String id,  Bitmap bitmap) {
	    	
	    	cache.put(id, new SoftReference<Bitmap>(bitmap));
	    }
	    
	    public void clearCache() {
	    	
	    	cache.clear();
	    }
	    
	    /**
	     * A file that fails to decode still puts a reference to null in memory, which getFromCache
	     * treats as a miss.
	     */
	    private Bitmap getFromFileCache(String hash) {
	    	
	    	File f = new File(fileCacheDir + hash);
	    	
	    	Bitmap bitmap = null;
	    	if (f.isFile()) {
	    		
	    		bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());  
				putToCache(hash, bitmap);
	    	}
	    	
	    	return bitmap;
	    }
	    
	    private void saveFile(String hash, Bitmap b) throws IOException {
	    	
	    	File f = new File(fileCacheDir + hash);
			FileOutputStream fos = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			
			putToCache(hash, b);
		}
	    
	    /**
	     * Scales only when both sizes are non-zero, so for a view not yet laid out the full-size
	     * image is saved.
	     */
	    private void saveFile(String hash, Bitmap b, int width, int height) throws IOException {
	    	
	    	if(width != 0 && height != 0) {
	    		
	    		b = Bitmap.createScaledBitmap(b, width, height, true);
	    	}
	    	
	    	saveFile(hash, b);	    	
	    }
	    
	    /**
	     * Two URLs with equal hashCode share one cache entry. On a hit, the image and listener are
	     * handled on the calling thread; on a miss the call returns at once and the work finishes
	     * later.
	     */
	    public void displayImage(String url, ImageView imageView, LazyListener ll) {
	    	
	    	String urlHash = String.valueOf(url.hashCode());
	    	Bitmap b = getFromCache(urlHash);
	    	if(b == null) {
	    	
	    		b = getFromFileCache(urlHash);
	    	}
	    	
	    	if(b != null) {
	    		
	    		if(imageView != null) {
	    			
	    			imageView.setImageBitmap(b);	    			
	    		}
	    		
	    		if(ll != null) {
	    			
	    			ll.load();
	    		}
	    	}
	    	else {
	    	
	    		PhotoLoader pl = new PhotoLoader(url, urlHash, imageView, ll);
				executorService.execute(pl);
	    	}
	    }
	    
	    public void displayImage(String url, ImageView imageView) {
	    	
	    	displayImage(url, imageView, null);
	    }
	    
	    /**
	     * load runs once an image is shown, on the UI thread after a download; error runs on the
	     * pool thread.
	     */
	    public interface LazyListener {
	    	
	    	public void load();
	    	public void error(Exception e);
	    }
	 
	    /**
	     * Runs on a pool thread. With no view, a successful download only fills the caches and
	     * load() is not called.
	     */
	    class PhotoLoader implements Runnable {
	    	
	        Bitmap b = null;
	        String url;
	        ImageView view;
	        String hash;
	        LazyListener listener;
	 
	        PhotoLoader(String url, String hash, ImageView i, LazyListener ll){
	        
	            this.url = url;
	            this.hash = hash;
	            this.view = i;
	            this.listener = ll;
	        }
	 
	        @Override
	        public void run() {
	 
	            try {
	            	
	            	b = downloadImage(url);
	            	
	            	if(b == null) {
	            		
	            		// An undecodable response is reported as an error.
	            		throw new IOException("not an image");
	            	}
	            	
	            	if(view != null) {
	            		// The caches keep the scaled copy, while field b stays the full-size
	            		// download that is shown below.
	            		saveFile(hash, b, view.getWidth(), view.getHeight());
	            	}
	            	else {
	            		saveFile(hash, b);
	            	}
	            }
	            catch(Exception e) {
	            	
	            	Log.i(LazyLoader.TAG, url + " " + e.getMessage());
	            	
	            	if(listener != null) {
	            		
	            		listener.error(e);
	            	}
	            	return;
	            }
	 
	            // The view's context must be an Activity for the cast below.
	            if(view != null) {
	            	
	            	// Set bitmap in UI thread
	            	Activity a = (Activity)view.getContext();
	            	a.runOnUiThread(new Runnable() {
	            		
	            		@Override
	            		public void run() {
	            			
	            			if(b != null && view != null) {
		            			
	            				view.setImageBitmap(b);
		            		}
	            			
	            			if(listener != null) {
		            			
	            				listener.load();
		            		}
	            		}
	            	});
	            }
	        }
	    }
	    
	    /**
	     * Connect and read timeouts are 30 seconds each; decodeStream returns null for data that
	     * is not an image, and run turns that into an error.
	     */
	    private Bitmap downloadImage(String iUrl) throws IOException {
	    	
	    	URL imageUrl = new URL(iUrl);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			
			return b;	    	
	    }
	    
	    public void close() {
	    }
	    
	    /**
	     * Creates the single shared loader on first call; MyApp calls init on it at startup.
	     */
	    public static LazyLoader getInstance() {
	    	
	    	if(instance == null) {
	    		
	    		instance = new LazyLoader();
	    	}
	    	
	    	return instance;
	    }
}
