/*
 * A static passthrough that returns the length a MediaParser.InputReader reports.
 */
package unnamed;

import android.media.MediaParser;

public final class InputReaderLength {

    public static long getReaderLength(MediaParser.InputReader reader) {
        return reader.getLength();
    }
    
}
