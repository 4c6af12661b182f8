/*
 * One test of the factory behind the widget's list form. It builds UnwetterWidgetViewsService,
 * asks it for a factory with an intent that carries a single warning's fields as extras, and
 * inflates the row with RemoteViews.apply. It checks the count, item id, texts with markup
 * removed, the colour with "black" set and the joined content description; with "filled" false the
 * factory yields no row.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.unwetter.gm.R;

@RunWith(RobolectricTestRunner.class)
public class UnwetterWidgetViewsServiceTest {

    /**
     * Application used as context to inflate the rows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private RemoteViewsService.RemoteViewsFactory factory(Intent intent) {
        // A fresh service per call, so each factory sees only its own intent.
        return Robolectric.buildService(UnwetterWidgetViewsService.class).create().get().onGetViewFactory(intent);
    }

    /** The list form shows the one warning the widget put in the extras; an empty widget gets no row. */
    @Test
    public void servesTheWidgetsWarning() {
        Intent intent = new Intent(app, UnwetterWidgetViewsService.class).setAction("none")
                .putExtra("appWidgetId", 3).putExtra("position", 1).putExtra("filled", true)
                .putExtra("title", "Gale").putExtra("fromTill", "<b>today</b> 10:00")
                .putExtra("certainty", "Likely").putExtra("text", "Strong wind.")
                .putExtra("type", "5").putExtra("black", true);
        RemoteViewsService.RemoteViewsFactory factory = factory(intent);
        assertEquals(1, factory.getCount());
        // With position 1 in the extras, the single row's id is 1.
        assertEquals(1, factory.getItemId(0));

        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Gale", text(row, R.id.widget_warning_content_item_title));
        // The bold tags in fromTill are gone and their text kept.
        assertEquals("today 10:00", text(row, R.id.widget_warning_content_item_time));
        assertEquals("Strong wind.", text(row, R.id.widget_warning_content_item_text));
        // The geo line is hidden; the intent carries no geo extra.
        assertEquals(View.GONE, row.findViewById(R.id.widget_warning_content_item_geo).getVisibility());
        // With black set, the title is opaque white.
        assertEquals(0xffffffff, ((TextView) row.findViewById(R.id.widget_warning_content_item_title)).getCurrentTextColor());
        // The description joins title, certainty, time and text with ". ".
        assertEquals("Gale. Likely. today 10:00. Strong wind.", row.getContentDescription().toString());

        // A copy of the same intent with filled false gives no rows.
        assertEquals(0, factory(new Intent(intent).putExtra("filled", false)).getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
