/*
 * Casts any object to MediaParser.InputReader; a wrong type throws ClassCastException.
 */
package unnamed;

import android.media.MediaParser;

public final class InputReaderCasts {
  public static MediaParser.InputReader asInputReader(Object reader) {
    return (MediaParser.InputReader) reader;
  }
}
