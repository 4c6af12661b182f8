/*
 * Pairs a file array with a count that is stored separately, so nothing ties count to
 * files.length.
 */
package unnamed;

import java.io.File;

public class FileArray {
    public int count;
    public File[] files;

    public FileArray(File[] files, int count) {
        this.files = files;
        this.count = count;
    }

    public File[] getFiles() {
        return files;
    }

    public int getCount() {
        return count;
    }
}
