/*
 * Always throws CLParsingException tied to element, with prefix followed by value in decimal as
 * the message.
 */
package unnamed;

import androidx.constraintlayout.core.parser.CLElement;
import androidx.constraintlayout.core.parser.CLParsingException;

public final class ParsingErrorThrower {
  public static void throwParsingError(String prefix, int value, CLElement element) throws CLParsingException {
    throw new CLParsingException(new StringBuilder(prefix).append(value).toString(), element);
  }
}
