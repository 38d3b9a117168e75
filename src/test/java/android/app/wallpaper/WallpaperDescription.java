package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper manager shadow names this Android 16 class in its methods, and
 * the SDK 35 jar lacks it: without it WallpaperManager can't load in the tests.
 */
public final class WallpaperDescription {
}
