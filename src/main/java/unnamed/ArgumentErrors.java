package unnamed;

public final class ArgumentErrors {
  /**
   * Always throws. The parts are joined without separators, so callers put spacing and punctuation
   * into them.
   */
  public static void throwFormattedIllegalArgument(
      String prefix, Object expected, Object actual, Object actualExpr, Object messageSuffix) {
        throw new IllegalArgumentException(
            new StringBuilder(prefix)
                .append(expected)
                .append(actual)
                .append(actualExpr)
                .append(messageSuffix).toString());
  }
}
