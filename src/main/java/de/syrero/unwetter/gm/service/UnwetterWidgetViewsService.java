/*
 * Feeds a widget's collection view with at most one row, built entirely from the extras of the
 * intent the widget bound to this service. No data is loaded, so onCreate, onDataSetChanged and
 * onDestroy have nothing to do. The factory reads the extras each time a row is requested. black
 * switches to light colours for a dark widget, small shrinks the icon, and the texts fill both the
 * row and its spoken description.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.syrero.unwetter.gm.R;

import unnamed.WarningIconRenderer;

/**
 * Serves the content list of a widget: one row, the warning the widget shows, built from the
 * extras its caller puts (title, geo, fromTill, certainty, text, type, black, small); none when
 * "filled" is false.
 */
public class UnwetterWidgetViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WarningViewsFactory(getApplicationContext(), intent);
    }

    /**
     * All row data comes from the intent field; nothing else is read.
     */
    public static class WarningViewsFactory implements RemoteViewsFactory {
        public Context context;
        public Intent intent;

        public WarningViewsFactory(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Joins non-empty parts with ". " and skips null and "". Title "Storm", geo null and text
         * "Gusts" give "Storm. Gusts".
         */
        private static void appendPart(StringBuilder builder, String text) {
            if (text != null && text.length() != 0) {
                if (builder.length() > 0) {
                    builder.append(". ");
                }
                builder.append(text);
            }
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // The list stays empty unless the caller marks the intent as filled.
            return intent.getBooleanExtra("filled", false) ? 1 : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_content_item);

            boolean black = intent.getBooleanExtra("black", false);
            boolean small = intent.getBooleanExtra("small", false);
            // Icon size as passed to WarningIconRenderer.createIcon: 18 by 16 for small widgets,
            // 20 by 18 otherwise.
            int width = small ? 18 : 20;
            int height = small ? 16 : 18;
            // Opaque white on the black theme, opaque black otherwise; the body text gets the
            // softer greys set below.
            int color = black ? 0xffffffff : 0xff000000;

            views.setImageViewBitmap(R.id.widget_warning_content_item_icon,
                    WarningIconRenderer.createIcon(context, intent.getStringExtra("type"), width, height, color));

            String title = intent.getStringExtra("title");
            String geo = intent.getStringExtra("geo");
            String time = intent.getStringExtra("fromTill");
            String certainty = intent.getStringExtra("certainty");
            String text = intent.getStringExtra("text");

            views.setTextViewText(R.id.widget_warning_content_item_title, title);
            // The geo and certainty views collapse when their extra is absent, so no empty line
            // takes space.
            views.setViewVisibility(R.id.widget_warning_content_item_geo, geo != null ? View.VISIBLE : View.GONE);
            views.setTextViewText(R.id.widget_warning_content_item_geo, geo);
            // The time extra is parsed as HTML, so markup in it is rendered and entities are
            // decoded.
            views.setTextViewText(R.id.widget_warning_content_item_time, time != null ? Html.fromHtml(time) : null);
            views.setViewVisibility(R.id.widget_warning_content_item_certainty, certainty != null ? View.VISIBLE : View.GONE);
            views.setTextViewText(R.id.widget_warning_content_item_certainty, certainty);
            views.setTextViewText(R.id.widget_warning_content_item_text, text);

            views.setTextColor(R.id.widget_warning_content_item_title, color);
            views.setTextColor(R.id.widget_warning_content_item_geo, color);
            views.setTextColor(R.id.widget_warning_content_item_time, color);
            views.setTextColor(R.id.widget_warning_content_item_certainty, color);
            views.setTextColor(R.id.widget_warning_content_item_text, black ? 0xffbbbbbb : 0xff555555);

            StringBuilder description = new StringBuilder();
            appendPart(description, title);
            appendPart(description, geo);
            appendPart(description, certainty);
            // The description uses the plain text of the same HTML, so a screen reader gets no
            // tags.
            if (time != null) appendPart(description, Html.fromHtml(time).toString());
            appendPart(description, text);
            views.setContentDescription(R.id.widget_warning_content_item, description.toString());

            // A tap on the row fires the widget's template intent (the main activity).
            views.setOnClickFillInIntent(R.id.widget_warning_content_item, new Intent());
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the system show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The row reports the caller's "position" extra as its id, or 0 if it is absent, which
            // fits the stable ids declared below.
            return intent.getIntExtra("position", 0);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
