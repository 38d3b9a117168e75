/*
 * Fits a reference design size into the real screen while keeping its aspect ratio, and stores the
 * results in static fields for layout code. setResizer computes one uniform ratio, the fitted
 * window size and the unused border on each axis. The other methods scale sizes by that ratio or
 * convert between pixels and percentages of the fitted window. In portrait the stored design size
 * is swapped, and the X/Y helpers swap which field they read, so X and Y keep their landscape
 * meaning.
 */
package ixviza.utils;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

@SuppressWarnings("unused")
public class Resizer {
	
	private static float ratio = 1;
	
	public static int windowWidth;
	public static int windowHeight;
	
	public static int realWidth;
	public static int realHeight;
	
	public static int blackX;
	public static int blackY;
	
	public static Point dpiSize;
	private static int densityDpi;
	
	private static boolean isLandscape = true;
	
	/**
	 * Needs an earlier setResizer so dpiSize is set; it swaps the design size and recomputes with
	 * the last stored real size.
	 */
	public static void changeOrientation(boolean isLandscape) {
		
		if(isLandscape != Resizer.isLandscape) {
			
			Resizer.isLandscape = isLandscape;
			dpiSize = new Point(dpiSize.y, dpiSize.x);
			setResizer(densityDpi, new Point(realWidth, realHeight));
		}
	}
	
	/**
	 * For example, design 800x480 on a 1280x800 screen gives ratio min(1.6, 1.667) = 1.6, window
	 * 1280x768, blackX 0 and blackY 32. The density argument is overwritten below from the design
	 * width. The first call reads the design size from AppHelper, so AppHelper must exist.
	 */
	public static void setResizer(int densityDpi, Point windowSize) 
	{
		realWidth = windowSize.x;
		realHeight = windowSize.y;
		Resizer.densityDpi = densityDpi;
		
		if(dpiSize == null) {
		
			dpiSize = AppHelper.getInstance().getSizeGraphics();
		}
		
		// A design width up to 480 selects medium and anything wider selects high, so 800 gives
		// high.
		if(dpiSize.x <= 480)
			Resizer.densityDpi = DisplayMetrics.DENSITY_MEDIUM;
		else
			Resizer.densityDpi = DisplayMetrics.DENSITY_HIGH;
		
		ratio = Math.min((float)windowSize.x / dpiSize.x, 
	    		(float)windowSize.y / dpiSize.y);
			
		windowWidth = Math.round(dpiSize.x * ratio);
		windowHeight = Math.round(dpiSize.y * ratio);
		
		blackX = windowSize.x - windowWidth;
		blackY = windowSize.y - windowHeight;
	 } 
	
	public Point getSize(int x, int y)
	{
		return new Point(Math.round(x * getRatio()),
				Math.round(y * getRatio())); 
	}
	
	public static void setSize(int x, int y, LayoutParams lParam)
	{
		lParam.width = Math.round(x * getRatio());
		lParam.height = Math.round(y * getRatio());
	}
	
	public static void setSizeWithoutScale(int x, int y, LayoutParams lParam)
	{
		lParam.width = x;
		lParam.height = y;
	}
	
	/**
	 * Scales the drawable's minimum size by the ratio.
	 */
	public static void setSize(Drawable d, LayoutParams lParam) 
	{
		float r = getRatio();
		lParam.width = Math.round(d.getMinimumWidth() * r);
		lParam.height = Math.round(d.getMinimumHeight() * getRatio());
	}
	
	/**
	 * The view must have a background and layout params.
	 */
	public static void setSize(View view) 
	{
		setSize(view.getBackground(), view.getLayoutParams());
	}
	
	public static int getScaledSize(int size) { return Math.round(size * getRatio()); }
	public static int getScaledSize(float size) { return Math.round(size * getRatio()); }
	
	/**
	 * Any density other than the three listed, including 0 before setResizer, falls back to the
	 * high value.
	 */
	private static int switchSize(int hdpi, int mdpi, int ldpi) {
		
		switch(densityDpi) {
		
		case DisplayMetrics.DENSITY_HIGH:
			return hdpi;
		case DisplayMetrics.DENSITY_MEDIUM:
			return mdpi;
		case DisplayMetrics.DENSITY_LOW:
			return ldpi;
		default:
			return hdpi;
		}
	}
	
	/**
	 * Gives the density-picked size as a percent of the landscape design width, so 40 of 800 is
	 * 5.0.
	 */
	public static float getScaledXInProc(int hdpi, int mdpi, int ldpi) {
		
		int s = dpiSize.x;
		if(!isLandscape) {
			
			s = dpiSize.y;
		}
		
		int size = switchSize(hdpi, mdpi, ldpi);
		return (float)size / s * 100f;
	}
	
	public static float getScaledYInProc(int hdpi, int mdpi, int ldpi) {
		
		int s = dpiSize.y;
		if(!isLandscape) {
			
			s = dpiSize.x;
		}
		
		int size = switchSize(hdpi, mdpi, ldpi);
		return (float)size / s * 100f;
	}
	
	/**
	 * Picks a size by density, then scales it: high density with hdpi 40 and ratio 1.6 gives 64.
	 */
	public static int getScaledSize(int hdpi, int mdpi, int ldpi) {
		
		int size = switchSize(hdpi, mdpi, ldpi);
		
		return Math.round(size * ratio);
	}
	
	/**
	 * Border width measured along the landscape axes.
	 */
	public static int getBlackX() {
		
		int black = blackX;
		if(!isLandscape) {
			
			black = blackY;
		}
		
		return black;
	}
	
	public static int getBlackY() {
		
		int black = blackY;
		if(!isLandscape) {
			
			black = blackX;
		}
		
		return black;
	}
	
	public static int getDensityDpi() { return densityDpi; }
	
	public static float getRatio() 
	{
		return ratio;
	}
	
	/**
	 * Percent of the fitted window width, so 640 of 1280 is 50.0.
	 */
	public static float getXInProcent(int x) { 
		
		int size = windowWidth;
		if(!isLandscape) {
			
			size = windowHeight;
		}
		return (float)x / size * 100f; }
	
	public static float getYInProcent(int y) { 
		
		int size = windowHeight;
		if(!isLandscape) {
			
			size = windowWidth;
		}
		return (float)y / size * 100f; }
	
	public static int getXFromProcent(float x) { 
		
		int size = windowWidth;
		if(!isLandscape) {
			
			size = windowHeight;
		}
		return Math.round(size * x / 100f); }
	
	public static int getYFromProcent(float y) { 
		
		int size = windowHeight;
		if(!isLandscape) {
			
			size = windowWidth;
		}	
		return Math.round(size * y / 100f); }
	
	public static boolean isLdpi() {
		
		return densityDpi == DisplayMetrics.DENSITY_LOW;
	}
	
	public static boolean isMdpi() {
		
		return densityDpi == DisplayMetrics.DENSITY_MEDIUM;
	}
	
	public static boolean isHdpi() {
		
		return densityDpi == DisplayMetrics.DENSITY_HIGH;
	}
}
