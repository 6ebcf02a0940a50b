/*
 * Runs as a periodic background job that fetches the newest archive image and then, depending on
 * user preferences, shows a notification, refreshes widgets, sets wallpapers and saves the
 * picture. schedule registers the job. onStartJob checks the network preference and starts an
 * ImageArchiveTask with this service as its callback. onLoaded starts each enabled action and
 * counts it in pendingTasks. The actions receive this service and report back through
 * onTaskFinished, which ends the job once the count reaches zero.
 */
package garvino.dailypic.backgroundService;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.UUID;

import garvino.dailypic.PicUtils;
import garvino.dailypic.WidgetProvider;
import garvino.dailypic.WidgetTransparentProvider;
import garvino.dailypic.model.ArchiveCallback;
import garvino.dailypic.model.ImageArchive;
import garvino.dailypic.model.ImageEntry;
import garvino.dailypic.network.ImageArchiveTask;

public class JobSchedulerService extends JobService implements ArchiveCallback {

    Context context;
    JobParameters jobParameters;
    SharedPreferences preferences;
    /**
     * Number of started actions that have not yet reported back; onLoaded resets it before
     * starting any action.
     */
    int pendingTasks = 0;

    /**
     * The fixed job ID 123 means calling this again replaces the existing job instead of adding a
     * second one; the job is kept across reboots and runs only with some network connection.
     */
    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(123, new ComponentName(context, JobSchedulerService.class))
                .setPeriodic(30*60*1000) // every 30 minutes
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        if (jobScheduler != null) {
            jobScheduler.schedule(job);
        }
    }

    /**
     * Calls jobFinished only on the exact step from one to zero, so it must run once for each
     * counted action.
     */
    public void onTaskFinished(){
        pendingTasks--;
        if(pendingTasks == 0){ //Only end service when all tasks finished
            jobFinished(jobParameters, false);
        }
    }

    @Override
    public void onLoaded(ImageArchive result, UUID id) {
        //Fetching failed or image not usable
        if (result == null || result.images[0].urlBase.contains("NorthMale_")) {
            jobFinished(jobParameters, false);
            return;
        }

        //Successfully fetched image, start processing
        pendingTasks = 0;
        ImageEntry entry = result.images[0];
        // Element 0, the text before the first match, is used as the title for the notification
        // and the widgets.
        String[] titleAndAuthor = entry.copyright.split("\\s?\\(?\\uFF08?\\u00A9");
        // Each action below runs only when its stored date differs from this one; for example, a
        // lastWidgetUpdate equal to this date skips the widget branch.
        String date = PicUtils.dateFormat.format(entry.startDate);

        String lastWall = preferences.getString("lastWallpaperUpdate", "");
        String lastAutoSave = preferences.getString("lastAutoSave", "");
        String lastWidget = preferences.getString("lastWidgetUpdate", "");
        String lastNotification = preferences.getString("lastNotification", "");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Widgets are updated only if at least one instance of either provider is placed.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        int[] transparentIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider.class));

        if (!lastNotification.equals(date) && preferences.getBoolean("dailyNotification", false)) { // if notification wasn't shown yet
            pendingTasks++;
            PicUtils.showNotification(date, "https://www.bing.com" + result.images[0].urlBase + "_800x600.jpg", titleAndAuthor[0], context, this);
        }

        //Set widgets and transparent widgets to new image
        if (!lastWidget.equals(date) && (widgetIds.length > 0 || transparentIds.length > 0)) {
            pendingTasks++;
            PicUtils.updateTransparentWidgets(titleAndAuthor[0], context);
            PicUtils.updateWidgets(date, "https://www.bing.com" + result.images[0].urlBase + "_800x600.jpg", titleAndAuthor[0], context, this);
        }

        //Set lockscreen and homescreen wallpaper to new image
        if (!lastWall.equals(date) && (preferences.getBoolean("wallpaperAutoUpdate", false) || preferences.getBoolean("lockscreenAutoUpdate", false))) {
            pendingTasks++;
            PicUtils.loadBingWallpaper(context, entry, true, this);
        }

        //Save picture to gallery
        if (!lastAutoSave.equals(date) && preferences.getBoolean("autoSave", false)) {
            // Starts one download, and adds one to the count, for each URI from buildDownloadUris;
            // if it returns none, nothing is counted.
            for (Uri downloadUrl : PicUtils.buildDownloadUris(context, result.images[0].urlBase)) {
                pendingTasks++;
                PicUtils.downloadPicture(context, downloadUrl, date, true, this);
            }
        }

        // With no action started, nothing would call onTaskFinished, so the job is ended here.
        if(pendingTasks == 0) jobFinished(jobParameters, false);
    }

    /**
     * Returning true tells the system that work goes on after this method returns, until
     * jobFinished is called.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("updateOnlyOverWifi", false)) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // With wifi-only set and an active non-wifi network, the method returns false, so
                // the job ends without fetching; with no active network info, the fetch still goes
                // ahead.
                if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) return false;
            }
        }

        // Index 0 and count 1 request only the newest image for the stored region, which defaults
        // to en-US.
        new ImageArchiveTask(preferences.getString("region", "en-US"), 0, 1, UUID.randomUUID()).execute(this);
        return true;
    }

    /**
     * Returning false asks the system not to reschedule this run if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
