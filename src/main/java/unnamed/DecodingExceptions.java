/*
 * Always throws Guava's BaseEncoding.DecodingException, with a message made of the key followed
 * directly by the int value.
 */
package unnamed;

import com.google.common.io.BaseEncoding;

public final class DecodingExceptions {

  public static void throwDecodingError(String key, int value) throws BaseEncoding.DecodingException {
    throw new BaseEncoding.DecodingException(new StringBuilder(key).append(value).toString());
  }
}
