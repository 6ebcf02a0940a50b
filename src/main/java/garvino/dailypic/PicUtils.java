/*
 * Static helpers shared by the app's screens, widgets and background job. They fetch daily
 * pictures with Glide and turn them into a saved file, a wallpaper, a share intent, widget
 * contents or a notification. Each asynchronous helper takes an optional JobSchedulerService,
 * calling its onTaskFinished when the work ends, and a flag marking the call as automatic or
 * manual. Automatic calls record a date marker in the default SharedPreferences; manual calls give
 * feedback through the FloatingActionButton and Snackbar helpers. Glide delivers results on the
 * main thread, so file and wallpaper work moves to a new thread and UI updates are posted back
 * through a main-looper Handler. The other helpers seed preferences on first start, pick a region,
 * build image URLs and fill the gallery filter lists from BrowseData.
 */
package garvino.dailypic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import garvino.dailypic.model.BrowseData;
import garvino.dailypic.model.GalleryItem;
import garvino.dailypic.model.ImageEntry;
import garvino.dailypic.backgroundService.JobSchedulerService;

/**
 * Holds no instance state; every member is static, and the package-private lists can be reached by
 * other classes in the same package.
 */
public class PicUtils {

    static ArrayList<ImageEntry> pictures = new ArrayList<>();
    /**
     * loadGalleryData appends one GalleryItem per image here, in BrowseData index order; nothing
     * in this class clears it.
     */
    static ArrayList<GalleryItem> pictureDetails = new ArrayList<>();

    /**
     * Two-digit day and month, then a four-digit year, separated by slashes. loadBingWallpaper
     * formats ImageEntry.startDate with it, and that string is later stored under
     * lastWallpaperUpdate.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * buildImageUrl picks one of these host prefixes from a hash of the image name, so the same
     * name and size map to the same host on every call.
     */
    private static String[] serverUrls = {"https://az608707.vo.msecnd.net/files/", "https://az619519.vo.msecnd.net/files/", "https://az619822.vo.msecnd.net/files/"};
    /**
     * Compared with the stored lastStartupPromptId. showStartupDialog shows the what's-new dialog
     * only while the stored value is lower, and initPreferences writes this value when the key is
     * missing.
     */
    private static int startupPromptVersion = 5;

    /**
     * Applies the optional blur and then the optional darkening to a wallpaper bitmap, feeding
     * each step's output into the next, with Glide's shared bitmap pool supplying buffers. With
     * both preferences off, the same bitmap is returned untouched.
     */
    private static Bitmap applyWallpaperEffects(Context context, Bitmap bitmap) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The blur radius is fixed at 20. The output replaces bitmap, so darkening, if enabled,
        // works on the blurred image.
        if (preferences.getBoolean("blurWallpaper", false))
            bitmap = new BlurTransform(20).transform(context, Glide.get(context).getBitmapPool(), bitmap, bitmap.getWidth(), bitmap.getHeight());

        // Alpha 100 out of 255 overlays black at about 39 percent opacity (100 / 255 ≈ 0.39).
        if (preferences.getBoolean("darkenWallpaper", false))
            bitmap = new ColorFilterTransform(Color.argb(100, 0, 0, 0)).transform(context, Glide.get(context).getBitmapPool(), bitmap, bitmap.getWidth(), bitmap.getHeight());

        return bitmap;
    }

    /**
     * Builds a full image URL for a name and size by appending _size.jpg and choosing a host from
     * serverUrls with a string hash.
     */
    static String buildImageUrl(String imageName, String size) {
        int i, s, hash = 0;
        // The hash covers the suffixed name, so the same image at a different size can land on a
        // different host.
        imageName += "_" + size + ".jpg";
        s = imageName.length();

        for (i = 0; s > i; i++) {
            // (hash << 5) - hash equals hash * 31, so the loop computes the usual 31-multiplier
            // string hash with int wrap-around. For the two characters ab it gives 97 * 31 + 98 =
            // 3105.
            hash = (hash << 5) - hash + imageName.charAt(i);
            hash = hash & hash;
        }

        // A hash of 3105 picks index 3105 % 3 = 0, the first host; a hash of -3106 becomes 3106
        // and picks 3106 % 3 = 1.
        return serverUrls[Math.abs(hash) % serverUrls.length] + imageName;
    }

    /**
     * Fallback for initRegion when the exact locale tag is not listed. It returns the first region
     * whose language part (the text before the first hyphen) matches, e.g. en-AU matches a listed
     * en-US. It returns null when no language matches.
     */
    private static String findMatchingRegion(ArrayList<String> regions, String current) {
        for (String region : regions) {
            if (region.split("-")[0].equals(current.split("-")[0]))
                return region;
        }
        return null;
    }

    /**
     * Shows or hides the FAB with animation after delay milliseconds. new Handler() binds to the
     * calling thread's Looper, so the call has to come from a thread that has one, normally the
     * main thread.
     */
    static void showFabDelayed(int delay, FloatingActionButton fab, boolean show) {
        new Handler().postDelayed(() -> {
                    if (show)
                        fab.show(true);
                    else
                        fab.hide(true);
                }
                , delay);
    }

    /**
     * Opens the app's store page through the market: scheme first. If startActivity throws, for
     * example because no activity handles that scheme, it falls back to a web listing chosen by
     * the installer check.
     */
    static void openStoreListing(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Uri uri;
            // When isInstalledFromOtherStore is true, the other store's web page is used;
            // otherwise the Play web page is used.
            if (isInstalledFromOtherStore(activity))
                uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName());
            else
                uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());

            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Asks every placed WidgetProvider instance to refresh by broadcasting ACTION_APPWIDGET_UPDATE
     * with their ids. With no widgets placed, nothing is sent.
     */
    static void notifyWidgetsUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        if (appWidgetManager.getAppWidgetIds(thisWidget).length > 0) {
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
            Intent intent = new Intent();
            // The ids extra tells the update receiver which widget instances to redraw.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Switches a FAB between busy and ready. Disabling it also turns on its indeterminate progress
     * ring, and enabling it turns the ring off. It acts only when the context is an Activity, so
     * calls made with a service context change nothing.
     */
    static void setFabEnabled(Context context, int id, boolean enabled) {
        if (context != null && context instanceof Activity) {
            FloatingActionButton fab = ((Activity) context).findViewById(id);
            fab.setIndeterminate(!enabled);
            fab.setEnabled(enabled);
        }
    }

    /**
     * Registers the notification channel that showNotification posts to.
     */
    public static void createNotificationChannel(Context context, NotificationManager manager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left as it is, so the name, description and light settings
            // below apply only when the channel is first created.
            if (manager.getNotificationChannel("my_notification_channel") == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                //create channel
                NotificationChannel channel = new NotificationChannel("my_notification_channel", context.getString(R.string.dailyNotification), importance);
                // The channel's user-visible name and its description both use the
                // dailyNotification string.
                channel.setDescription(context.getString(R.string.dailyNotification));
                channel.enableLights(true);
                channel.setLightColor(Color.parseColor("#FF0E7ECF"));

                //register channel
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Stores a default region only when none is saved yet. It prefers the device locale if it
     * appears in R.array.regionAlias, then the first entry with the same language, then the first
     * entry of the array.
     */
    static void initRegion(Context context, SharedPreferences preferences) {
        if (preferences.getString("region", null) == null) {
            // Locale.toString joins language and country with an underscore, e.g. en_US, which
            // becomes en-US to fit the hyphen-split comparison in findMatchingRegion.
            String localeAlias = Locale.getDefault().toString().replace('_', '-');
            ArrayList<String> regions = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.regionAlias)));

            if (!regions.contains(localeAlias)) {
                String match = findMatchingRegion(regions, localeAlias);
                if (match != null)
                    preferences.edit().putString("region", match).apply();
                else
                    preferences.edit().putString("region", regions.get(0)).apply();
            } else
                preferences.edit().putString("region", localeAlias).apply();
        }
    }

    /**
     * Saves the picture at pictureUrl into the public folder named by the folderPath preference.
     * isAutoDl selects the automatic path, which records date under lastAutoSave, or the manual
     * path, which re-enables the download FAB and shows snackbars. The three outcomes handled here
     * (missing permission, load failure, copy attempt) each call onTaskFinished when a service is
     * passed, releasing the job.
     */
    public static void downloadPicture(Context context, Uri pictureUrl, String date, boolean isAutoDl, JobSchedulerService jobSchedulerService) {

        // Without write permission nothing is downloaded. An Activity caller triggers the
        // permission request with code 255, and nothing in this method retries after the grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity)
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 255);
            if (!isAutoDl)
                setFabEnabled(context, R.id.download_button, true);
            // The job is released even though nothing was saved.
            if (jobSchedulerService != null)
                jobSchedulerService.onTaskFinished();
            return;
        }

        // downloadOnly makes Glide fetch the original bytes into its cache and return that File
        // rather than a decoded bitmap, so the saved file keeps the server's encoding.
        Glide
                .with(context.getApplicationContext())
                .downloadOnly()
                .load(pictureUrl)
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Automatic runs have no screen to update, so failure feedback is limited
                        // to manual calls.
                        if (!isAutoDl) {
                            setFabEnabled(context, R.id.download_button, true);
                            showSnackbar(context, context.getResources().getString(R.string.sbDownloadFailed));
                        }

                        if (jobSchedulerService != null)
                            jobSchedulerService.onTaskFinished();
                    }

                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // The copy runs on a new thread because Glide calls onResourceReady on the
                        // main thread; handler posts the UI work back to that thread.
                        new Thread(() -> {
                            try {
                                // folderPath is relative to the public external storage root and
                                // defaults to DCIM/DailyPic. mkdirs creates any missing parents
                                // and does nothing if the folder already exists.
                                File dir = Environment.getExternalStoragePublicDirectory(PreferenceManager.getDefaultSharedPreferences(context).getString("folderPath", "DCIM/DailyPic"));
                                dir.mkdirs();
                                // The file is named after the URL's last path segment, so saving
                                // the same picture again truncates and rewrites the earlier copy.
                                File outputFile = new File(dir, pictureUrl.getLastPathSegment());
                                if (!outputFile.exists())
                                    outputFile.createNewFile();

                                try (FileInputStream fis = new FileInputStream(resource);
                                     FileOutputStream fos = new FileOutputStream(outputFile)) {
                                    FileChannel src = fis.getChannel();
                                    FileChannel dest = fos.getChannel();
                                    // Copies Glide's cached file into the output file through
                                    // channels; both streams close when the try-with-resources
                                    // block ends.
                                    src.transferTo(0, src.size(), dest);
                                }
                                // The media scanner broadcast adds the new file to the media store
                                // so apps that query media can find it.
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(outputFile)));

                                // Automatic saves record the date string under lastAutoSave
                                // instead of giving feedback; manual saves show a success
                                // snackbar.
                                if (isAutoDl)
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastAutoSave", date).apply();
                                else
                                    showSnackbar(context, context.getResources().getString(R.string.sbDownloadSuccessful));

                            } catch (IOException e) {
                                // A failed directory, file or copy step is only logged. On the
                                // manual path the failure snackbar is posted to the main thread.
                                e.printStackTrace();
                                if (!isAutoDl)
                                    handler.post(() -> showSnackbar(context, context.getResources().getString(R.string.sbDownloadFailed)));
                            }

                            // This runs after both success and IOException, so the manual FAB is
                            // re-enabled either way.
                            if (!isAutoDl)
                                handler.post(() -> setFabEnabled(context, R.id.download_button, true));

                            if (jobSchedulerService != null)
                                jobSchedulerService.onTaskFinished();
                        }).start();
                    }
                });
    }

    /**
     * Shows a long snackbar anchored to the view with id snackBarPosition. Non-Activity contexts,
     * such as a background service, produce no message.
     */
    static void showSnackbar(Context context, String snackbarText) {
        if (context != null && context instanceof Activity)
            Snackbar.make(((Activity) context).findViewById(R.id.snackBarPosition), snackbarText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Loads the URL as a bitmap and passes it to setWallpaperBitmap on a new thread. isAutoUpdate
     * chooses between recording lastWallpaperUpdate and the manual FAB and snackbar feedback.
     * onTaskFinished is called after either outcome when a service is passed.
     */
    private static void setWallpaperFromUrl(Context context, String pictureUrl, String date, boolean isAutoUpdate, JobSchedulerService jobSchedulerService) {

        Glide
                .with(context.getApplicationContext())
                .asBitmap()
                .load(pictureUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (!isAutoUpdate) {
                            PicUtils.setFabEnabled(context, R.id.wallpaper_button, true);
                            showSnackbar(context, context.getResources().getString(R.string.sbDownloadFailed));
                        }

                        if (jobSchedulerService != null)
                            jobSchedulerService.onTaskFinished();
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        new Thread(() -> {
                            // Only a true result, meaning setWallpaperBitmap hit no IOException,
                            // records the date or reports success. The FAB is re-enabled below
                            // even on failure.
                            if (setWallpaperBitmap(context, resource, isAutoUpdate)) {
                                if (isAutoUpdate)
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastWallpaperUpdate", date).apply();
                                else
                                    showSnackbar(context, context.getResources().getString(R.string.sbWallpaperSuccessfullySet));
                            }

                            // The re-enable is posted to the main thread because this code runs on
                            // the worker thread.
                            if (!isAutoUpdate)
                                handler.post(() -> PicUtils.setFabEnabled(context, R.id.wallpaper_button, true));

                            if (jobSchedulerService != null)
                                jobSchedulerService.onTaskFinished();
                        }).start();
                    }
                });
    }

    /**
     * Builds the Bing image URL for an entry, in the orientation stored by initPreferences, and
     * sets it as the wallpaper.
     */
    public static void loadBingWallpaper(Context context, ImageEntry imageData, boolean isAutoUpdate, JobSchedulerService jobSchedulerService) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the stored value h selects landscape; v or a missing value gives the portrait size.
        boolean isLandscape = "h".equals(preferences.getString("wallpaperOrientation", null));
        String date = PicUtils.dateFormat.format(imageData.startDate);
        // The size suffix is width x height, so landscape requests 1920x1080 of the same urlBase
        // and portrait requests 1080x1920.
        String imageUrl = "https://www.bing.com" + imageData.urlBase + "_" + (isLandscape ? "1920x1080" : "1080x1920") + ".jpg";

        PicUtils.setWallpaperFromUrl(context, imageUrl, date, isAutoUpdate, jobSchedulerService);
    }

    /**
     * Saves the 1280x720 version of a picture to a fixed file in Downloads and opens the system
     * share chooser with that file and imageText.
     */
    static void shareImage(AppCompatActivity activity, String urlBase, String imageText) {

        // The permission request, with code 200, does not stop the method. The save below runs
        // either way, and a failed write is caught and logged.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
        // Sharing uses the 1280x720 size regardless of the downloadResolution preference.
        String url = "https://www.bing.com" + urlBase + "_1280x720.jpg";
        Glide
                .with(activity.getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @SuppressWarnings("ResultOfMethodCallIgnored")
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            // This is the public Downloads folder; mkdirs does nothing when it
                            // already exists.
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            dir.mkdirs();
                            // Every share reuses the name dailyPicShare.jpg, so each new share
                            // replaces the file from the previous one.
                            File file = new File(dir, "dailyPicShare.jpg");
                            if (!file.exists())
                                file.createNewFile();

                            OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                            // Re-encodes the decoded bitmap as JPEG at quality 90.
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            fileOutputStream.close();

                            // The scan makes the file visible to media apps. The content URI that
                            // follows comes from FileProvider, whose authority string has to match
                            // a provider declared by the app, or getUriForFile throws into the
                            // catch below.
                            MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, null);

                            //noinspection ConstantConditions
                            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".my.package.name.provider", file);

                            Intent sharingIntent = new Intent();
                            sharingIntent.setAction(Intent.ACTION_SEND);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, imageText);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            sharingIntent.setType("image/*");
                            // Grants the receiving app temporary read access to the content URI,
                            // without which it cannot open the file.
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getString(R.string.share)));
                        } catch (Exception e) {
                            // Any failure in the save or share steps is only logged, and no
                            // chooser opens.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Updates every WidgetTransparentProvider widget with the given text on a half-transparent
     * black background (alpha 128 of 255) and sets a tap action that opens MainActivity. The
     * placeholder view is made invisible. With no transparent widgets placed, the loop body never
     * runs.
     */
    public static void updateTransparentWidgets(String text, Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider.class))) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_layout);

            //tap on widget
            Intent i = new Intent(context, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
            views.setOnClickPendingIntent(R.id.widget_transparent_layout, pi);

            views.setViewVisibility(R.id.widgetPlaceholder, View.INVISIBLE);
            views.setInt(R.id.widget_transparent_layout, "setBackgroundColor", Color.argb(128, 0, 0, 0));
            views.setTextViewText(R.id.widgetInfo, text);
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Loads the image at path and pushes it to every WidgetProvider widget, along with the tap
     * action and, depending on picInfoOnWidget, the caption text. After the loop, lastWidgetUpdate
     * is set to date even when no widget is placed; a failed load leaves it unchanged.
     */
    public static void updateWidgets(String date, String path, String text, Context context, JobSchedulerService jobSchedulerService) {

        Glide
                .with(context.getApplicationContext())
                .asBitmap()
                .load(path)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (jobSchedulerService != null)
                            jobSchedulerService.onTaskFinished();
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        AppWidgetManager manager = AppWidgetManager.getInstance(context);

                        for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class))) {
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


                            //tap on widget
                            Intent intent = new Intent(context, MainActivity.class);
                            // With request code 0 and no flags, every widget gets an equal
                            // PendingIntent that opens MainActivity.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

                            if (bitmap != null) {
                                views.setImageViewBitmap(R.id.widgetPicture, bitmap);
                            }
                            // picInfoOnWidget defaults to true, so text and overlay show unless
                            // turned off; turned off, the overlay a placed widget shows is hidden.
                            if (preferences.getBoolean("picInfoOnWidget", true)) {
                                views.setTextViewText(R.id.widgetInfo, text);
                                views.setViewVisibility(R.id.widgetOverlay, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.widgetOverlay, View.GONE);
                            }
                            manager.updateAppWidget(appWidgetId, views);
                        }

                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastWidgetUpdate", date).apply();

                        if (jobSchedulerService != null)
                            jobSchedulerService.onTaskFinished();
                    }
                });
    }

    /**
     * Counts app starts in startupCount and shows at most one dialog per call. Prompts appear on
     * exactly the 3rd, 6th, 9th and 12th starts; otherwise a what's-new dialog is shown once per
     * startupPromptVersion.
     */
    static void showStartupDialog(MainActivity activity, SharedPreferences preferences) {
        DialogInterface.OnClickListener onClickListener;
        AlertDialog.Builder builder;
        // The count is incremented and saved before any check, so each call advances it by one.
        // For example, a stored 2 becomes 3 and triggers the rating prompt.
        int savedSessionAmount = preferences.getInt("startupCount", 0) + 1;

        preferences.edit().putInt("startupCount", savedSessionAmount).apply();

        // The exact equality means each prompt is offered on a single start only; later starts
        // pass it by.
        if (savedSessionAmount == 3) {
            onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    openStoreListing(activity);
            };
            // Both buttons share one listener and only BUTTON_POSITIVE acts, so cancel just closes
            // the dialog.
            builder = new AlertDialog.Builder(activity).setMessage(R.string.ratePrompt)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener);
            builder.show();
        } else if (savedSessionAmount == 6) {
            onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.microsoft.com/store/apps/APP_ID")));
            };
            builder = new AlertDialog.Builder(activity).setMessage(R.string.windowsNag)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener);
            builder.show();
        } else if (savedSessionAmount == 9 && !preferences.getBoolean("isPremium", false)) {
            // Reached on the 9th start only for non-premium users. A premium user on the 9th start
            // falls through the remaining checks to the what's-new test.
            onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    activity.startPurchase();
            };
            builder = new AlertDialog.Builder(activity).setMessage(R.string.buyNag)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener);
            builder.show();
        } else if (savedSessionAmount == 12 && !isInstalledFromOtherStore(activity)) {
            // Reached on the 12th start only when isInstalledFromOtherStore is false, that is,
            // when the installer is the Play store.
            onClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            };
            builder = new AlertDialog.Builder(activity).setMessage(R.string.otherAppsNag)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener);
            builder.show();
        } else if (preferences.getInt("lastStartupPromptId", 0) < startupPromptVersion) {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // The id is saved before the dialog is built, so the dialog appears once per
                // version. If getPackageInfo throws, neither the save nor the dialog happens.
                preferences.edit().putInt("lastStartupPromptId", startupPromptVersion).apply();
                new AlertDialog.Builder(activity)
                        .setTitle("What's new in version " + pInfo.versionName + " ? ")
                        .setMessage("• Slightly reduced blur intensity\n" +
                                "• App now loads more pictures from the past\n" +
                                "• Pictures should now show up faster when opening the app\n" +
                                "• Other minor fixes & improvements\n" +
                                "\n" +
                                "Enjoy the pictures!\n" +
                                "Sam")
                        .setPositiveButton(android.R.string.ok, null).show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens BrowseData's parallel arrays into pictureDetails and fills GalleryActivity's filter
     * lists with the distinct values seen. Every array indexed here must be at least as long as
     * imageIds, or an ArrayIndexOutOfBoundsException ends the loop.
     */
    static void loadGalleryData(BrowseData browseData) {
        HashSet<String> categories = new HashSet<>();
        HashSet<String> tags = new HashSet<>();
        HashSet<String> holidays = new HashSet<>();
        HashSet<String> regions = new HashSet<>();
        HashSet<String> colors = new HashSet<>();
        HashSet<String> countries = new HashSet<>();

        for (int i = 0; i < browseData.imageIds.length; i++) {
            categories.add(browseData.categories[i]);
            regions.add(browseData.regions[i]);
            tags.add(browseData.tags[i]);
            holidays.add(browseData.holidays[i]);
            colors.add(browseData.colors[i]);
            countries.add(browseData.countries[i]);

            // Each item takes the i-th element of every array, so the arrays must stay aligned by
            // index.
            pictureDetails.add(new GalleryItem(browseData.imageIds[i],
                    browseData.categories[i],
                    browseData.tags[i],
                    browseData.holidays[i],
                    browseData.regions[i],
                    browseData.countries[i],
                    browseData.colors[i],
                    browseData.shortNames[i],
                    browseData.imageNames[i],
                    browseData.dates[i]));
        }

        //remove multi-tags on browse page
        HashSet<String> temp = new HashSet<>();
        // Categories and regions drop entries that are empty or hold several comma-joined values,
        // so only single values become filters. Removals are collected in temp first because
        // removing from a HashSet while iterating it with for-each throws
        // ConcurrentModificationException.
        for (String s : categories)
            if (s.contains(",") || s.equals(""))
                temp.add(s);
        for (String s : temp)
            categories.remove(s);
        // temp is emptied so it can collect the region removals.
        temp.clear();
        for (String s : regions)
            if (s.contains(",") || s.equals(""))
                temp.add(s);
        for (String s : temp)
            regions.remove(s);

        // The other four sets lose only the empty value; comma-joined entries stay in them.
        tags.remove("");
        holidays.remove("");
        colors.remove("");
        countries.remove("");
        // Each list is cleared and refilled, then gets - at index 0 as its first choice. Values
        // keep HashSet iteration order, except countries, which are sorted before the - is
        // inserted.
        GalleryActivity.regions.clear();
        GalleryActivity.regions.addAll(regions);
        GalleryActivity.regions.add(0, "-");
        GalleryActivity.countries.clear();
        GalleryActivity.countries.addAll(countries);
        Collections.sort(GalleryActivity.countries);
        GalleryActivity.countries.add(0, "-");
        GalleryActivity.colors.clear();
        GalleryActivity.colors.addAll(colors);
        GalleryActivity.colors.add(0, "-");
        GalleryActivity.holidays.clear();
        GalleryActivity.holidays.addAll(holidays);
        GalleryActivity.holidays.add(0, "-");
        GalleryActivity.tags.clear();
        GalleryActivity.tags.addAll(tags);
        GalleryActivity.tags.add(0, "-");
        // Categories end up as -, Popular, then the distinct categories, because Popular is
        // inserted at index 0 first and - is then inserted ahead of it.
        GalleryActivity.categories.clear();
        GalleryActivity.categories.addAll(categories);
        GalleryActivity.categories.add(0, "Popular");
        GalleryActivity.categories.add(0, "-");
    }

    /**
     * Downloads the picture and posts it as a big-picture notification that uses caption as its
     * title and summary and opens MainActivity on tap; on success, lastNotification is set to
     * date. Unlike the other loaders, both callbacks call jobSchedulerService.onTaskFinished
     * without a null check, so a service must be passed.
     */
    public static void showNotification(String date, String url, String caption, Context context, JobSchedulerService jobSchedulerService) {

        Glide
                .with(context.getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        jobSchedulerService.onTaskFinished();
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_notification_channel")
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(caption)
                                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).setBigContentTitle("DailyPic").setSummaryText(caption));

                        Intent intent = new Intent(context, MainActivity.class);
                        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                        // intent's extras instead of keeping the old ones.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel is ensured right before notify because on API 26+ a
                        // notification posted to a channel that does not exist is not shown.
                        PicUtils.createNotificationChannel(context, manager);
                        // The fixed id 765432 makes each new picture replace the previous
                        // notification instead of stacking.
                        if (manager != null)
                            manager.notify(765432, builder.build());

                        // Written only after the notification is posted, so a failed load keeps
                        // the previous date.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastNotification", date).apply();
                        jobSchedulerService.onTaskFinished();
                    }
                });
    }

    /**
     * Seeds preferences that are missing: wallpaper orientation from the display,
     * lastStartupPromptId, isPremium, and then the defaults from the preferences XML. Each step
     * writes only when its value is absent.
     */
    static void initPreferences(MainActivity activity, SharedPreferences preferences) {

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getResources().getConfiguration();
        int orientation;

        // Without a WindowManager, the rotation is taken as ROTATION_0.
        if (windowManager != null)
            orientation = windowManager.getDefaultDisplay().getRotation();
        else
            orientation = 0;

        // Compares the configuration's orientation with the display rotation to find the device's
        // natural orientation; landscape at rotation 0 or 180, or portrait at 90 or 270, means a
        // naturally landscape device. A phone held upright reports portrait at ROTATION_0, giving
        // false and v. The same phone turned sideways reports landscape at ROTATION_90, which is
        // also false.
        boolean isLandscape = ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)) ||
                (config.orientation == Configuration.ORIENTATION_PORTRAIT && (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)));

        // Only the first run stores h or v; later device rotations do not change the stored value.
        if (preferences.getString("wallpaperOrientation", null) == null)
            preferences.edit().putString("wallpaperOrientation", isLandscape ? "h" : "v").apply();

        // Writing the current version here means that, once this runs, the what's-new check in
        // showStartupDialog stays false until startupPromptVersion is raised.
        if (!preferences.contains("lastStartupPromptId"))
            preferences.edit().putInt("lastStartupPromptId", startupPromptVersion).apply();

        if (!preferences.contains("isPremium"))
            preferences.edit().putBoolean("isPremium", false).apply();

        // With readAgain set to false, the XML defaults are applied only if that has not happened
        // before, and stored values are left as they are.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
    }

    /**
     * Returns false only when the installer package is exactly com.android.vending. The other
     * store's package, any other installer, and a null installer all return true.
     */
    public static boolean isInstalledFromOtherStore(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("com.amazon.venezia".equals(installer))
            return true;
        return !"com.android.vending".equals(installer);
    }

    /**
     * Sets a bitmap as the wallpaper and returns false only when WallpaperManager throws
     * IOException. On API 24+ the home and lock screens are set separately: the home screen gets
     * the effects from applyWallpaperEffects and the lock screen gets the unmodified bitmap.
     */
    private static boolean setWallpaperBitmap(Context context, Bitmap wallpaper, boolean isAutoUpdate) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Before API 24 only the single-target setBitmap exists, so the lock screen preference
            // has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // An automatic update sets the home screen only when wallpaperAutoUpdate is on. A
                // manual set updates it unless only lockscreenAutoUpdate is enabled; with
                // wallpaperAutoUpdate off and lockscreenAutoUpdate on, only the lock screen
                // changes.
                if (isAutoUpdate) {
                    if (preferences.getBoolean("wallpaperAutoUpdate", false))
                        WallpaperManager.getInstance(context).setBitmap(applyWallpaperEffects(context, wallpaper), null, true, WallpaperManager.FLAG_SYSTEM);
                } else if (preferences.getBoolean("wallpaperAutoUpdate", false) || !preferences.getBoolean("lockscreenAutoUpdate", false))
                    WallpaperManager.getInstance(context).setBitmap(applyWallpaperEffects(context, wallpaper), null, true, WallpaperManager.FLAG_SYSTEM);
                // The lock screen is set whenever lockscreenAutoUpdate is on, for manual and
                // automatic calls alike, and it skips blur and darkening.
                if (preferences.getBoolean("lockscreenAutoUpdate", false))
                    WallpaperManager.getInstance(context).setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK);
            } else
                WallpaperManager.getInstance(context).setBitmap(applyWallpaperEffects(context, wallpaper));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one or two Bing download URIs from the downloadResolution preference, which defaults
     * to 1920x1080. A value joining sizes with " & ", such as 1920x1080 & 1080x1920, yields one
     * URI per size; only the first two parts are used.
     */
    public static Uri[] buildDownloadUris(Context context, String urlBase) {
        String downloadResolution = PreferenceManager.getDefaultSharedPreferences(context).getString("downloadResolution", "1920x1080");
        if (downloadResolution.contains(" & ")) {
            String[] splitUrls = downloadResolution.split(" & ");
            return new Uri[]{
                    Uri.parse("https://www.bing.com" + urlBase + "_" + splitUrls[0] + ".jpg"),
                    Uri.parse("https://www.bing.com" + urlBase + "_" + splitUrls[1] + ".jpg")
            };
        }
        return new Uri[]{Uri.parse("https://www.bing.com" + urlBase + "_" + downloadResolution + ".jpg")};
    }
}
