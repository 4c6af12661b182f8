/*
 * Returns a new media metrics NetworkEvent.Builder for building a network event.
 */
package unnamed;

import android.media.metrics.NetworkEvent;

public final class NetworkEventBuilders {

  public static NetworkEvent.Builder newBuilder() {
    return new NetworkEvent.Builder();
  }
}
