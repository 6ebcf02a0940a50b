/*
 * Refreshes the transparent widget variant much like the plain one. onUpdate fetches one picture
 * for the saved region, defaulting to en-US. onLoaded then passes only the caption text to
 * PicUtils.updateTransparentWidgets, using the context kept from onUpdate.
 */
package garvino.dailypic;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import garvino.dailypic.model.ArchiveCallback;
import garvino.dailypic.model.ImageArchive;
import garvino.dailypic.model.ImageEntry;
import garvino.dailypic.network.ImageArchiveTask;

public class WidgetTransparentProvider extends AppWidgetProvider implements ArchiveCallback {
    Context context;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String region = sharedPref.getString("region", "en-US");
        new ImageArchiveTask(region, 0, 1, UUID.randomUUID()).execute(this);
    }

    @Override
    public void onLoaded(final ImageArchive archive, UUID requestId) {
        if (archive != null) {
            final ImageEntry image = archive.images[0];
            // Keep only the part before the copyright notice
            String[] titleAndAuthor = image.copyright.split("\\s?\\(?\\uFF08?\\u00A9");
            // The split matches an optional space, '(' and full-width '（' before ©, so "Sea cliffs
            // (© Someone)" gives "Sea cliffs"; with no © the whole caption is passed.
            PicUtils.updateTransparentWidgets(titleAndAuthor[0], context);
        }
    }
}
