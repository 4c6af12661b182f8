package unnamed;

import java.io.IOException;

/**
 * A source of binary data.
 */
public interface DataSource {

  /**
   * Reads data from the given {@code position}, returning the number of bytes read.
   *
   * @param position The position in the data to start reading from.
   * @param buffer The buffer into which the read data should be placed.
   * @param offset The offset in the buffer at which to place data.
   * @param readLength The maximum number of bytes to read.
   * @return The number of bytes read.
   * @throws IOException If the operation fails.
   */
  int read(long position, byte[] buffer, int offset, int readLength) throws IOException;

  /**
   * Returns the length of the data.
   *
   * @return The length of the data.
   * @throws IOException If the operation fails.
   */
  long length() throws IOException;

  /**
   * Closes the source.
   *
   * @exception IOException in case of I/O errors
   */
  void close() throws IOException;

}
