package unnamed;

import java.util.concurrent.TimeoutException;

public final class TimeoutErrors {
    /**
     * Always throws a checked TimeoutException, which callers must catch or declare.
     */
    public static void throwTimeout(String message, Object timeoutSeconds, Object context) throws TimeoutException {
        throw new TimeoutException(new StringBuilder(message).append(timeoutSeconds).append(context).toString());
    }
}
