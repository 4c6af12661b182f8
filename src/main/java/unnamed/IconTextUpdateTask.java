package unnamed;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Joins the texts of the loaded check result into one newline-separated string and passes it to the
 * renderer, then reposts the callback.
 */
public abstract class IconTextUpdateTask extends BaseAsyncTask<Void, Void, CheckResult> {
    public Runnable callback;
    public Handler handler;
    public ImageView imageView;
    public CheckResult result;
    public TextView textView;
    public ImageTextRenderer updater;

    /**
     * Constructor.
     * @param iconView the image view
     * @param textView the text view
     * @param handler the handler
     * @param updater the updater
     * @param callback the callback
     */
    public IconTextUpdateTask(
            final ImageView iconView,
            final TextView textView,
            final Handler handler,
            final ImageTextRenderer updater,
            final Runnable callback)
    {
        this.imageView = iconView;
        this.textView = textView;
        this.handler = handler;
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onPostExecute(final CheckResult result) {
        this.result = result;
        StringBuilder text = new StringBuilder();
        if (result != null) {
            List<TextEntry> entries = result.entries;
            if (entries != null && entries.size() > 0) {
                for (TextEntry i : result.entries) {
                    text.append(i.text).append("\n");
                }
                // The list is non-empty here, so at least one trailing newline exists to remove.
                // For example, entries "a" and "b" give "a\nb".
                text.deleteCharAt(text.length() - 1);
            }
        }

        // A null result takes the render branch with empty text. Only a non-null, cleared result
        // goes to clear.
        if (result != null && result.cleared) {
            updater.clear(imageView, textView, text.toString());
        } else {
            updater.render(imageView, textView, text.toString());
        }
        super.onPostExecute(result);
        // removeCallbacks drops every pending copy of the callback before posting, so at most one
        // copy is queued after each run.
        handler.removeCallbacks(callback);
        handler.post(callback);
    }
}
