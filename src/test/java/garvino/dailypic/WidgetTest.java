/*
 * Checks the home-screen widgets through Robolectric's AppWidgetManager shadow: the picture and
 * caption they load, the overlay that follows the picInfoOnWidget setting, and the tap that opens
 * MainActivity. The setting is written before each onUpdate, and the update loads in the
 * background, so each step waits for the widget's view to change before asserting. The transparent
 * widget is checked last, in the same application.
 */
package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestCase {
    static final String CAPTION = "Morning over a fjord, Norway";

    @Test
    public void widgetsShowNewestPictureAndCaptionAndOpenTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Caption off: the picture comes, the caption and overlay stay hidden
        prefs().edit().putBoolean("picInfoOnWidget", false).apply();
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout); // the host calls onUpdate
        // The picture is loaded in the background; a BitmapDrawable shows it has arrived.
        waitFor(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.widgetPicture)).getDrawable() instanceof BitmapDrawable);
        View view = widgets.getViewFor(id);
        assertEquals("", text(view));
        assertEquals(View.GONE, view.findViewById(R.id.widgetOverlay).getVisibility());

        // Caption on: the host's next update shows the caption before the ©
        prefs().edit().putBoolean("picInfoOnWidget", true).apply();
        // Called directly, as the host would call it on its next periodic update.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        waitFor(() -> CAPTION.equals(text(widgets.getViewFor(id))));
        view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetOverlay).getVisibility());

        // Caption off again: the placed widget's overlay goes with the next update
        prefs().edit().putBoolean("picInfoOnWidget", false).apply();
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        // The overlay is hidden again on the same placed widget, not on a new one.
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.widgetOverlay).getVisibility() == View.GONE);
        view = widgets.getViewFor(id);

        // A tap opens the app
        view.performClick();
        // The tap's intent starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Created while picInfoOnWidget is still false, yet its caption must appear and its
        // placeholder must be INVISIBLE rather than GONE.
        int transparent = widgets.createWidget(WidgetTransparentProvider.class, R.layout.widget_transparent_layout);
        waitFor(() -> CAPTION.equals(text(widgets.getViewFor(transparent))));
        assertEquals(View.INVISIBLE, widgets.getViewFor(transparent).findViewById(R.id.widgetPlaceholder).getVisibility());
    }

    /**
     * Caption text of a widget's view; empty when no caption is shown.
     */
    static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.widgetInfo)).getText().toString();
    }
}
