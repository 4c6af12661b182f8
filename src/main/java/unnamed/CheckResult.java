/*
 * Holds one check's outcome in public fields; the constructor derives the title from the pass flag
 * once, so setting cleared later does not change the title.
 */
package unnamed;

import java.util.List;

/**
 * The answer of one diagnose check: whether it passed, and its entries (plain texts or
 * DiagnoseProblems with a fix or a detail). The title is the pass state as text, the first line of the
 * check's part of the feedback.
 */
public class CheckResult {
    public boolean cleared;
    public List<TextEntry> entries;
    public String title;

    public CheckResult(boolean success, List<TextEntry> entries) {
        this.cleared = success;
        this.entries = entries;
        // A passed check gets the title "true", a failed one "false".
        this.title = String.valueOf(success);
    }
}
