/*
 * Exercises the background parts outside any screen: the daily job, push messages and token
 * refresh. A test starts JobSchedulerService the way the system would and, if it reports started,
 * waits until it signals it finished. The daily job does each enabled task (notification, auto
 * save, wallpaper, widget) once per picture date, recorded in a "last..." preference; a second run
 * on the same date does nothing but still finishes. The wifi test shows that with the wifi-only
 * option a mobile connection makes the job decline to start. The messaging test checks the
 * notification's tap intent for messages with and without a link.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import garvino.dailypic.backgroundService.JobSchedulerService;
import garvino.dailypic.backgroundService.MyFirebaseInstanceIDService;
import garvino.dailypic.backgroundService.MyFirebaseMessagingService;

public class BackgroundTest extends AppTestCase {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void dailyJobRunsEachTaskOncePerPictureDate() {
        // Setting up and closing the main screen is what schedules the daily job this test
        // inspects.
        Robolectric.buildActivity(MainActivity.class).setup().close();
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(123, job.getId());
        assertTrue(job.isPeriodic() && job.isPersisted());

        // Granting storage up front lets the auto save write its file without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putBoolean("dailyNotification", true).putBoolean("autoSave", true)
                .putBoolean("wallpaperAutoUpdate", true).putString("folderPath", "Pictures/Daily").apply();
        // Binding widget id 7 gives the job a widget to update and the test a view to read back.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, WidgetProvider.class));
        runJob(true);

        // Each task records the picture date as dd/MM/yyyy, and the archive's current picture is
        // dated today.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        for (String key : new String[]{"lastNotification", "lastAutoSave", "lastWallpaperUpdate", "lastWidgetUpdate"})
            assertEquals(key, today, prefs().getString(key, ""));
        Notification posted = shadowOf(notifications).getNotification(765432);
        assertEquals(WidgetTest.CAPTION, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved file is named after the picture's image name plus a resolution suffix, inside
        // the folder path set above.
        File saved = new File(Environment.getExternalStoragePublicDirectory("Pictures/Daily"), "FjordMorning_EN-US4839201746_1920x1080.jpg");
        assertTrue(saved.length() > 0);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(WidgetTest.CAPTION, WidgetTest.text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7)));

        // Same picture date again: nothing is done, the job still finishes
        notifications.cancelAll();
        saved.delete();
        runJob(true);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(saved.exists());
    }

    @Test
    public void wifiOnlyJobSkipsMobileData() {
        prefs().edit().putBoolean("updateOnlyOverWifi", true).putBoolean("dailyNotification", true).apply();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On mobile data with the wifi-only option the job returns false, so runJob does not wait
        // for it to finish.
        runJob(false);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The same preferences on wifi let the job start and post the daily notification.
        runJob(true);
        assertNotNull(shadowOf(notifications).getNotification(765432));
    }

    /** Starts the job as the system does; a started job must finish. */
    static void runJob(boolean started) {
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // The system would pass JobParameters; passing null works here only because the service's
        // result does not depend on them.
        assertEquals(started, service.onStartJob(null));
        if (started)
            waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    @Test
    public void pushMessageOpensItsLinkOrTheAppAndTokenIsLogged() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message with a NotificationLink entry gets a notification whose tap opens that link in
        // a view intent.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("NotificationLink", "https://example.org/news"), "News", "Read more"));
        Notification posted = shadowOf(notifications).getNotification(435678);
        assertEquals("News", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read more", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/news", tap.getDataString());

        // Without a link the tap intent targets MainActivity instead.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), "Hello", "Body"));
        tap = shadowOf(shadowOf(notifications).getNotification(435678).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        notifications.cancelAll(); // a data-only message posts nothing
        // Data without a title or body leaves the notification slot empty.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("NotificationLink", "https://example.org/news"), null, null));
        assertNull(shadowOf(notifications).getNotification(435678));

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The refreshed token is logged as the first message under the FirebaseToken tag.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("FirebaseToken").get(0).msg);
    }
}
