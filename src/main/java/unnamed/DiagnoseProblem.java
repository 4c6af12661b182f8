/*
 * Defines a diagnose entry whose message goes to TextEntry, with an origin tag and, depending on
 * the constructor, an action to run, a detail text, or a detail with the exception behind it.
 */
package unnamed;

/**
 * Every constructor sets the tag and the message; action, detail and cause stay null unless
 * passed.
 */
public class DiagnoseProblem extends TextEntry {
    public String detail;
    public String tag;
    public Exception cause;
    public Runnable action;

    /**
     * The origin argument is stored as tag; detail and cause stay null here.
     */
    public DiagnoseProblem(String origin, String message, Runnable action) {
        super(message);
        this.tag = origin;
        this.action = action;
    }

    public DiagnoseProblem(String origin, String message, String detail) {
        super(message);
        this.tag = origin;
        this.detail = detail;
    }

    public DiagnoseProblem(String origin, String message, String detail, Exception exception) {
        super(message);
        this.tag = origin;
        this.detail = detail;
        this.cause = exception;
    }
}
