/*
 * Throws a ParserException whose message is what directly followed by index, so "row" and 3 give
 * "row3".
 */
package unnamed;

import com.mbridge.msdk.playercommon.exoplayer2.ParserException;

public final class ParserErrors {

  public static void throwParseError(String what, int index)
      throws ParserException {
    throw new ParserException(what + index);
  }
}
