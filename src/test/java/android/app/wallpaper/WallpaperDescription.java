// Stand-in for API 36's android.app.wallpaper.WallpaperDescription, absent from the SDK 35 framework jar:
// Robolectric 4.18.1's ShadowWallpaperManager names it in method signatures, so WallpaperManager can't load without it.
package android.app.wallpaper;

/**
 * Has no members: only the type's presence is needed for classes that name it to load.
 */
public final class WallpaperDescription {
}
