/*
 * Keeps an app cache of region files and temp files on external storage when it is mounted, else
 * in the internal cache dir, behind one shared instance and one static read/write lock.
 * getInstance resolves the directories with checkDirectories and, if that fails, creates them with
 * setupDirectories. Eviction, zip extraction and deletion move or write files under the write
 * lock. Warning timestamps are kept in the "warnings" SharedPreferences. They are turned back into
 * JSON for a given set of ids.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import de.syrero.unwetter.gm.service.DeleteService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
  private static final String TEMP_DIR_NAME = "temp";
  private static final String REGIONS_DIR_NAME = "regions";

  /**
   * Shared by every caller: the directory fields and file writes in eviction and zip extraction
   * are changed only while its write lock is held.
   */
  public static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Created once under the class monitor by getInstance; the Context of the first call is kept and
   * later contexts are ignored.
   */
  public static CacheManager instance;

  public File regionsDir;
  public File tempDir;
  public File cacheDir;
  /**
   * Tells whether cacheDir is on external storage; while false, every setup or check call resolves
   * the directories again.
   */
  public boolean usingExternalStorage = false;
  public Context context;

  public CacheManager(Context context) {
    this.context = context;
  }

  /**
   * The fast path runs under the write lock too, since checkDirectories may set the directory
   * fields. checkDirectories never creates the cache directory; when it returns false,
   * setupDirectories runs under the write lock and may create it.
   */
  public static CacheManager getInstance(final Context context) {
    synchronized (CacheManager.class) {
      if (instance == null) {
        instance = new CacheManager(context);
      }
    }

    lock.writeLock().lock();
    try {
      if (instance.checkDirectories()) {
        return instance;
      }
    } finally {
      lock.writeLock().unlock();
    }

    lock.writeLock().lock();
    try {
      instance.setupDirectories();
    } finally {
      lock.writeLock().unlock();
    }
    return instance;
  }

  public final void setupDirectories() {
    // Once an existing external cacheDir is set, the call does nothing, so directories are not
    // looked up again.
    if (cacheDir == null || !cacheDir.exists() || !usingExternalStorage) {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        try {
          cacheDir = context.getExternalCacheDir();
        } catch (Throwable t) {
          cacheDir = null;
        }
        // If getExternalCacheDir throws or returns null, the path is built by hand under the
        // external storage root.
        if (cacheDir == null) {
          cacheDir = new File(Environment.getExternalStorageDirectory(),
              "/Android/data/" + context.getPackageName() + "/cache/");
        }
        usingExternalStorage = true;
      }
      // mkdir creates only the last level, so a missing parent also drops back to the internal
      // cache dir.
      if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdir())) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
          cacheDir.mkdir();
        }
        usingExternalStorage = false;
      }
      // The names are sorted because createUniqueDir looks them up with Arrays.binarySearch.
      String[] filenames = cacheDir.list();
      if (filenames == null) {
        filenames = new String[0];
      } else
        Arrays.sort(filenames);
      regionsDir = createUniqueDir(filenames, REGIONS_DIR_NAME);
      tempDir = createUniqueDir(filenames, TEMP_DIR_NAME);
      // Only region types 5 through 10 get subdirectories; getRegionDir already creates each one,
      // so ensureDir here only repeats that.
      ensureDir(getRegionDir(5));
      ensureDir(getRegionDir(6));
      ensureDir(getRegionDir(7));
      ensureDir(getRegionDir(8));
      ensureDir(getRegionDir(9));
      ensureDir(getRegionDir(10));
    }
  }

  public final boolean checkDirectories() {
    if (cacheDir == null || !cacheDir.exists() || !usingExternalStorage) {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        try {
          cacheDir = context.getExternalCacheDir();
        } catch (Throwable t) {
          cacheDir = null;
        }
        if (cacheDir == null) {
          cacheDir = new File(Environment.getExternalStorageDirectory(),
              "/Android/data/" + context.getPackageName() + "/cache/");
        }
        usingExternalStorage = true;
      }
      // Unlike setupDirectories, a missing cache dir makes this return false without creating it;
      // region and temp dirs under an existing cache dir are still created.
      if (cacheDir == null) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
          return false;
        }
        usingExternalStorage = false;
      } else if (!cacheDir.exists()) {
        return false;
      }
      String[] filenames = cacheDir.list();
      if (filenames == null) {
        filenames = new String[0];
      } else
        Arrays.sort(filenames);
      regionsDir = createUniqueDir(filenames, REGIONS_DIR_NAME);
      tempDir = createUniqueDir(filenames, TEMP_DIR_NAME);
      ensureDir(getRegionDir(5));
      ensureDir(getRegionDir(6));
      ensureDir(getRegionDir(7));
      ensureDir(getRegionDir(8));
      ensureDir(getRegionDir(9));
      ensureDir(getRegionDir(10));
    }

    return true;
  }

  public void clear() {
    lock.writeLock().lock();
    try {
      // Each directory is renamed aside before its deletion is handed off, so new directories can
      // use the old names.
      scheduleDelete(regionsDir);
      scheduleDelete(tempDir);

      setupDirectories();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void reload() {
    lock.writeLock().lock();
    try {
      setupDirectories();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void trim() throws IOException {
    final int cacheSizeMB = 10;
    // 2592000000 ms is 30 days; it is passed as evictOldFiles' maxAge.
    final long minAge = 2592000000L;
    evictOldFiles(regionsDir, cacheSizeMB * 1024L * 1024L, minAge);
    // deleteRecursive removes the directory itself only when its name ends in ".tmp", so this
    // empties tempDir but keeps it.
    CacheManager.deleteRecursive(tempDir);
    // After a switch to external storage, leftover regions and temp dirs in the internal cache dir
    // are emptied the same way.
    if (usingExternalStorage) {
      final File cacheDir = context.getCacheDir();
      CacheManager.deleteRecursive(new File(cacheDir, REGIONS_DIR_NAME));
      CacheManager.deleteRecursive(new File(cacheDir, TEMP_DIR_NAME));
    }
  }

  /**
   * Sums file lengths through all subdirectories; an unlistable directory counts as empty, and a
   * subtree that overflows the stack is logged and adds nothing.
   */
  public static long totalSize(File[] roots) {
    long total = 0;

    for (File root : roots) {
      if (root.isDirectory()) {
        try {
          File[] files = root.listFiles();
          if (files == null) files = new File[0];
          total += totalSize(files);
        } catch (StackOverflowError e) {
          Log.w("Unwetter", e);
        }
      } else {
        total += root.length();
      }
    }

    return total;
  }

  public final void ensureDir(File dir) {
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }

  /**
   * Returns null for types outside 5..10; a plain file sitting at the path is deleted so a
   * directory can take its place.
   */
  public File getRegionDir(int type) {
    if (type < 5 || type > 10) return null;
    File dir = new File(regionsDir, Integer.toString(type));
    if (!dir.isDirectory()) {
      dir.delete();
    }
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Picks a directory name under cacheDir. If name is free it is used as is. If it is taken, the
   * numbered names are tried until one is free. Example: with "temp" and "temp0" present, tempName
   * ends as "temp0" and candidate as "temp1".
   */
  public final File createUniqueDir(String[] filenames, String name) {
    if (Arrays.binarySearch(filenames, name) >= 0) {
      int id = 0;
      String tempName = name;
      String candidate = name + "0";
      while (Arrays.binarySearch(filenames, candidate) >= 0) {
        id++;
        tempName = candidate;
        candidate = name + id;
      }

      // Writing a probe file into the last taken name tests whether that directory is usable; if
      // creation throws, the first free numbered name is used instead.
      final File testFile = new File(cacheDir, tempName + "/xxx.tmp");
      try {
        testFile.createNewFile();
        testFile.delete();
        name = tempName;
      } catch (IOException e) {
        name = candidate;
      }
    }

    final File newDir = new File(cacheDir, name);
    // The directory is created only when the chosen name was not already listed, so a reused name
    // is left as it is.
    if (Arrays.binarySearch(filenames, name) < 0) {
      newDir.mkdir();
    }

    return newDir;
  }

  public final void scheduleDelete(File dir) {
    // If the rename fails, the original path is passed to DeleteService instead.
    File prepDir = new File(dir.getParentFile(), dir.getName() + ".tmp");
    if (dir.renameTo(prepDir)) {
      dir = prepDir;
    }
    DeleteService.deleteInBackground(context, dir.getAbsolutePath());
  }

  /**
   * Collects the files directly in dir and one level inside its subdirectories, oldest first, and
   * removes from the front until the total is within cacheSizeLimit and the next file is no older
   * than maxAge; maxAge -1 turns off the age test. An OutOfMemoryError ends the pass without
   * removing anything more.
   */
  public final void evictOldFiles(File dir, long cacheSizeLimit, long maxAge) throws IOException {
    if (!dir.exists()) {
      return;
    }
    try {
      long now = System.currentTimeMillis();
      File[] roots = dir.listFiles();
      if (roots == null) {
        roots = new File[0];
      }

      ArrayList<File> filesList = new ArrayList<>(roots.length);
      for (File root : roots) {
        if (root.isFile()) {
          filesList.add(root);
        } else if (root.isDirectory()) {
          File[] files = root.listFiles();
          if (files == null) {
            files = new File[0];
          }
          for (File file : files) {
            filesList.add(file);
          }
        }
      }
      File[] files = filesList.toArray(new File[filesList.size()]);
      long size = totalSize(files);

      ArrayList<File> regionCacheFiles = new ArrayList<>();
      /* Find the oldest files first. */
      Arrays.sort(files, new ModifiedTimeComparator());
      /* Remove files whose cache status is expired or if the cache size is too big. */
      for (File file : files) {
        // Example: 12 MB total, 10 MB limit, 1 MB files: the two oldest go, then the loop stops at
        // the first file young enough.
        if (size <= cacheSizeLimit && (maxAge == -1 || now - file.lastModified() <= maxAge)) {
          break;
        }
        regionCacheFiles.add(file);
        size -= file.length();
      }

      // The trash dir name ends in ".tmp" so that deleteRecursive removes the dir itself as well
      // as its contents.
      File tempTrashDir = new File(dir.getParentFile(), dir.getName() + ".tmp");
      tempTrashDir.mkdir();
      if (regionCacheFiles.size() > 0) {
        /* clear files */
        for (File trashFile : regionCacheFiles) {
          final File tempTrashFile = new File(tempTrashDir, trashFile.getName());
          try {
            // Each rename takes the write lock on its own; an interrupt while waiting is rethrown
            // as IOException and leaves the trash dir undeleted.
            lock.writeLock().lockInterruptibly();
            try {
              trashFile.renameTo(tempTrashFile);
            } finally {
              lock.writeLock().unlock();
            }
          } catch (InterruptedException e) {
            throw new IOException(e);
          }
        }
        deleteRecursive(tempTrashDir);
      }
    } catch (OutOfMemoryError e) {
    }
  }

  /**
   * Files are deleted; directories are emptied depth first, and a directory is removed only if its
   * own name ends in ".tmp".
   */
  public static void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.exists()) {
      if (fileOrDirectory.isFile()) {
        fileOrDirectory.delete();
      } else if (fileOrDirectory.isDirectory()) {
        try {
          String[] filenames = fileOrDirectory.list();
          if (filenames != null) {
            for (String filename : filenames) {
              deleteRecursive(new File(fileOrDirectory, filename));
            }
          }
          if (fileOrDirectory.getName().endsWith(".tmp")) {
            fileOrDirectory.delete();
          }
        } catch (StackOverflowError e) {
          Log.w("Unwetter", e);
        }
      }
    }
  }

  /**
   * Writes each zip entry under downloadTemp and also returns every entry's bytes keyed by entry
   * name; a later entry with the same name replaces the earlier bytes. A null stream yields an
   * empty map after downloadTemp is created.
   */
  public Map<String, byte[]> extractZip(File downloadTemp, ZipInputStream stream) throws IOException {
    Map<String, byte[]> imageMap = new HashMap<>();

    if (!downloadTemp.exists()) {
      downloadTemp.mkdirs();
    }
    if (stream == null) {
      return imageMap;
    }

    ZipEntry ze;
    while ((ze = stream.getNextEntry()) != null) {
      File file = new File(downloadTemp, ze.getName());
      // The canonical path check keeps entry names such as "../x" inside downloadTemp; the
      // separator keeps out siblings whose names begin with downloadTemp's name.
      if (!file.getCanonicalPath().startsWith(downloadTemp.getCanonicalPath() + File.separator)) {
        throw new IOException(new SecurityException("zip path traversal"));
      }

      lock.writeLock().lock();
      try {
        FileOutputStream fout;
        try {
          fout = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
          final String msg = e.getMessage();
          // Failures with "Permission denied" or "ENOENT" in the message, or with downloadTemp
          // gone, are not reported; in every case the entry is still read into the map.
          if ((msg == null || !(msg.contains("Permission denied") || msg.contains("ENOENT"))) && downloadTemp.exists()) {
            ErrorReporter.getInstance().logError(new IllegalStateException("cache problem - file " + new File(downloadTemp, ze.getName()).exists() + " dir " + downloadTemp.exists(), e));
          }
          if (file.exists()) {
            file.delete();
          }
          fout = null;
        }

        try {
          // Each chunk goes both to the file, when one is open, and to the in-memory copy, so the
          // map holds the whole entry even when the file could not be opened.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          String zipName = ze.getName();
          byte[] buffer = new byte[8192];
          while (true) {
            int count = stream.read(buffer);
            if (count < 0) {
              break;
            }
            if (fout != null) {
              fout.write(buffer, 0, count);
            }
            baos.write(buffer, 0, count);
          }
          stream.closeEntry();
          baos.flush();
          baos.close();

          imageMap.put(zipName, baos.toByteArray());
          if (fout != null) {
            fout.flush();
            fout.close();
          }
        } catch (IOException e) {
          // On a failed read the partly written file is removed before the exception goes on, and
          // no map entry is added for it.
          if (fout != null && file.exists()) {
            file.delete();
          }
          throw e;
        } catch (RuntimeException e) {
          if (fout != null && file.exists()) {
            file.delete();
          }
          throw e;
        } finally {
          // Closing again after the success path's close does nothing.
          if (fout != null) {
            try {
              fout.close();
            } catch (IOException e) {
            }
          }
        }
      } finally {
        lock.writeLock().unlock();
      }
    }
    return imageMap;
  }

  /**
   * Gives every id in warningTimes the same timestamp; if any element cannot be read as a string,
   * the method returns before apply, so none of the batch is saved.
   */
  public void saveWarningTimes(Context context, final JSONArray warningTimes, long time) {
    final SharedPreferences globalPreferences = context.getSharedPreferences("warnings", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = globalPreferences.edit();
    try {
      for (int i = 0; i < warningTimes.length(); i++) {
        final String id = warningTimes.getString(i);
        editor.putLong(id, time);
      }
    } catch (JSONException e) {
      ErrorLogger.log("Exception occured when parsing region", e);
      return;
    }

    editor.apply();
  }

  public String getWarningTimesJson(Context context, Set<String> eIds) {
    if (context == null) {
      DebugLog.log("context == null");
      return null;
    }
    final JSONObject warningTimes = new JSONObject();
    final SharedPreferences globalPreferences = context.getSharedPreferences("warnings", Context.MODE_PRIVATE);
    if (globalPreferences == null) {
      DebugLog.log("globalPreferences == null");
      return null;
    }

    final Map<String, ?> values = globalPreferences.getAll();
    if (values != null) {
      final Set<String> eIdsAll = values.keySet();
      if (eIdsAll != null) {
        for (String id : eIdsAll) {
          // Only ids present in both the preferences and eIds are copied into the result.
          if (id != null && eIds.contains(id)) {
            final Object timeObj = values.get(id);
            if (timeObj != null) {
              try {
                // The cast relies on each stored value being a Long, as saveWarningTimes writes
                // them.
                warningTimes.put(id, ((Long) timeObj).longValue());
              } catch (JSONException e) {
                ExceptionUtils.rethrowUnchecked(e);
                return null;
              }
            }
          }
        }
      }
    }
    return warningTimes.toString();
  }

  /**
   * Orders files oldest first by last-modified time; equal times fall back to path order, so
   * distinct files never compare as equal.
   */
  public static class ModifiedTimeComparator implements Comparator<File> {
    public ModifiedTimeComparator() {
    }

    @Override
    public int compare(File lhs, File rhs) {
      final int lastModifiedCompare = Long.compare(lhs.lastModified(), rhs.lastModified());
      if (lastModifiedCompare != 0) {
        return lastModifiedCompare;
      }
      return lhs.compareTo(rhs);
    }

    @Override
    public boolean equals(Object that) {
      // The comparator holds no state, so any two instances are equal.
      return that instanceof ModifiedTimeComparator;
    }
  }

  /**
   * Groups the eId values by regionId for warnings whose validTo is 0 or absent, skipping empty
   * eIds. Example:
   * [{regionId:"A",eId:"x"},{regionId:"A",eId:"y"},{regionId:"B",eId:"z",validTo:5}] gives
   * {"A":["x","y"]}.
   */
  public String toExternalIdsJson(JSONArray warnings) {
    final JSONObject externalIds = new JSONObject();

    try {
      for (int i = 0; i < warnings.length(); i++) {
        final JSONObject warning = warnings.getJSONObject(i);

        if (warning.optLong("validTo") == 0) {
          final String regionId = warning.getString("regionId");

          final String eId = warning.optString("eId");

          if (eId != null && eId.length() > 0) {
            try {
              JSONArray ids = externalIds.optJSONArray(regionId);
              if (ids == null) {
                ids = new JSONArray();
                externalIds.put(regionId, ids);
              }

              ids.put(eId);
            } catch (JSONException e) {
              Log.w("Unwetter", "externalIds.put(regionId, ids)", e);
            }
          }
        }
      }
    } catch (JSONException e) {
      // A bad element or a missing regionId stops the loop; groups built before it are still
      // returned.
      Log.w("Unwetter", "getJSONObject(i)", e);
    }
    // null rather than "{}" means no warning qualified.
    if (externalIds.length() == 0) return null;

    return externalIds.toString();
  }
}
