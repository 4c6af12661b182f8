package unnamed;

import java.io.IOException;

public final class IoThrower2 {
  public static void throwIo(String message)
      throws IOException {
    // Always throws IOException; callers must declare or handle it.
    throw new IOException(message);
  }
}
