/*
 * Throws a ParserException carrying the given message, so it never returns normally.
 */
package unnamed;

import com.mbridge.msdk.playercommon.exoplayer2.ParserException;

public final class ParseFailures {
   public static void throwParserException(String messageStr) throws ParserException {
      throw new ParserException(messageStr);
   }
}
