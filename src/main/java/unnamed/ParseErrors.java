/*
 * Throws a ParserException whose message is the head text, then the code, then " not supported".
 */
package unnamed;

import com.mbridge.msdk.playercommon.exoplayer2.ParserException;

public final class ParseErrors {
    public static void fail(String head, long code) throws ParserException {
        StringBuilder s = new StringBuilder();
        s.append(head);
        s.append(code);
        s.append(" not supported");
        throw new ParserException(s.toString());
    }
}
