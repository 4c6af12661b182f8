/*
 * Server and device diagnostics: whether notifications are enabled, a text summary of a check
 * result, an HTTPS reachability test and a clock-skew test against the server's Date header. Both
 * network helpers go through HttpClient.request. The ping turns any non-200 answer into an
 * IOException, while the clock test treats a failure as in sync.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import de.syrero.android.core.util.HttpIOException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ServerPingUtils {
    /**
     * Matches the HTTP Date header layout; Locale.US keeps the day and month names in English.
     */
    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    public static boolean notificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Starts with the result title, then adds one tab-indented line per entry. Plain entries with
     * null or empty text are skipped.
     */
    public static StringBuilder buildAlertText(IconTextUpdateTask iconTextUpdateTask) {
        StringBuilder sb = new StringBuilder();
        CheckResult checkResult = iconTextUpdateTask.result;
        sb.append(checkResult.title);
        List<TextEntry> list = checkResult.entries;
        if (list != null) {
            Iterator<TextEntry> it = list.iterator();
            while (it.hasNext()) {
                TextEntry next = it.next();
                if (next instanceof DiagnoseProblem) {
                    // Problem entries join tag, text and the optional detail, "action" marker
                    // and cause, comma-separated.
                    DiagnoseProblem problem = (DiagnoseProblem) next;
                    sb.append("\n\t");
                    sb.append(problem.tag);
                    sb.append(", ");
                    sb.append(problem.text);
                    if (problem.detail != null) {
                        sb.append(", ");
                        sb.append(problem.detail);
                    }
                    if (problem.action != null) {
                        sb.append(", ");
                        sb.append("action");
                    }
                    if (problem.cause != null) {
                        sb.append(", ");
                        sb.append(AppUtils.describeCause(problem.cause));
                    }
                } else {
                    // Entries that are not problems contribute only their text.
                    String str = next.text;
                    if (str != null && str.length() > 0) {
                        sb.append("\n\t");
                        sb.append(next.text);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Returns true only on status 200. Any other status, a null response or an exception reaches
     * the caller as an IOException, so false is never returned.
     */
    public static boolean pingServerSsl(String url) throws IOException {
        try {
            HttpClient.HttpResponse response = HttpClient.request(new URL(url), null, true);
            if (response != null && response.getStatusCode() == 200) {
                return true;
            }
            // -1 stands for no response at all. Example: a 404 answer throws with the message Code
            // 404.
            int code = response != null ? response.getStatusCode() : -1;
            StringBuilder sb = new StringBuilder();
            sb.append("Code ");
            sb.append(code);
            throw new HttpIOException(sb.toString(), null, code);
        } catch (Exception e) {
            Log.w("SyreroCore", "Could not ssl ping server", e);
            // IOExceptions pass through unchanged; anything else is wrapped in one.
            if (e instanceof IOException) {
                throw ((IOException) e);
            }
            throw new IOException(e);
        }
    }

    /**
     * Returns false only when a 200 response carries a Date header outside the allowed skew. IO
     * errors, parse errors, non-200 answers and a missing header all return true.
     */
    public static boolean isServerClockInSync(String url) {
        try {
            HttpClient.HttpResponse response = HttpClient.request(new URL(url), null, true);
            if (response != null && response.getStatusCode() == 200) {
                List<String> list = response.getHeaders().get("Date");
                if (list != null) {
                    // Only the first Date value is checked.
                    String date = list.get(0);
                    // the server clock may differ from the device clock by at most 15 minutes
                    if (date != null && Math.abs(httpDateFormat.parse(date).getTime() - System.currentTimeMillis()) > 900000) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.w("SyreroCore", "Could not ping server", e);
        } catch (ParseException e) {
            Log.w("SyreroCore", "Could not parse server date", e);
        }
        return true;
    }
}
