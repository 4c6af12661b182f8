/*
 * Always rethrows the given SQLException as the cause of a new DatabaseIOException.
 */
package unnamed;

import android.database.SQLException;

import androidx.media3.database.DatabaseIOException;

public final class DatabaseIOThrower {
  public static void wrapDatabaseIOException(SQLException e) throws DatabaseIOException {
    throw new DatabaseIOException(e);
  }
}
