package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderStore implements Constants {
  /**
   * Replaced by each open call; close closes whichever helper was created last.
   */
  public DatabaseHelper helper;
  public final Context context;

  /**
   * Null until open succeeds; the query and write methods use it without a null check.
   */
  public SQLiteDatabase database;

  public ProviderStore(Context context) {
    this.context = context;
  }

  /**
   * Closing the helper also closes the database it handed out; SQLite errors are reported to
   * ErrorReporter instead of being thrown.
   */
  public void close() {

    synchronized (ProviderStore.class) {
      if (this.helper != null) {
        try {
          this.helper.close();
        } catch (SQLiteException e) {
          ErrorReporter.getInstance().logError(e);
        }
      }
    }
  }

  /**
   * An empty providerNames gives "name NOT IN ()", which deletes every provider.
   */
  public final void deleteProvidersNotIn(ArrayList<String> providerNames) {
    // Builds one placeholder per name: three names give "?, ?, ?, ", and the trailing comma and
    // space are then cut.
    StringBuilder sb = new StringBuilder();

    for (String providerName : providerNames) {
      sb.append("?, ");
    }

    if (sb.length() > 0) {
      sb.delete(sb.length() - 2, sb.length());
    }

    synchronized (ProviderStore.class) {
      // The names are bound in list order, one to each placeholder.
      database.delete("providers2", "name NOT IN (" + sb.toString() + ")", providerNames.toArray(new String[0]));
    }
  }

  public String getCopyright(String providerId) {
    Cursor c = null;

    try {
      c = database.query("providers2", new String[]{"copyright"}, "name LIKE ?", new String[]{providerId + "_%"}, null, null, null);
      if (c.moveToNext()) {
        return c.getString(0);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return null;
  }

  public Cursor queryAllProviders() {
    Cursor c = null;

    synchronized (ProviderStore.class) {
      c = database.query("providers2", new String[]{"top", "left", "bottom", "right", "copyright"}, null, null, null, null, "copyright");
    }

    return c;
  }

  /**
   * Collects the group of every row whose range holds the id, with idStart inclusive and idEnd
   * exclusive: a row from 400 to 460 matches "459" but not "460".
   */
  public Set<String> getGroupNames(String regionId) {
    Cursor c = null;
    HashSet<String> groupNames = new HashSet<String>();

    try {
      c = database.query("providers2", new String[]{"groupName"}, "idStart <= ? AND idEnd > ?", new String[]{regionId, regionId}, null, null, null);
      while (c.moveToNext()) {
        groupNames.add(c.getString(0));
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    // This id also belongs to KNMI.
    if (regionId.equals("459")) {
      // Added even when no row covers the id, so "459" always yields at least "knmi".
      groupNames.add("knmi");
    }
    // These ids also belong to SMHI.
    if (regionId.equals("449") || regionId.equals("439") || regionId.equals("442") || regionId.equals("447") || regionId.equals("448") || regionId.equals("444") || regionId.equals("443") || regionId.equals("446") || regionId.equals("450")) {
      groupNames.add("smhi");
    }

    return groupNames;
  }

  /**
   * A single id goes through getGroupNames. Otherwise every id must parse as a long, or
   * NumberFormatException is thrown before any query runs.
   */
  public Set<String> getGroupNamesForIds(Set<String> regionIds) {
    if (regionIds.size() == 1) {
      return getGroupNames(regionIds.iterator().next());
    }

    // Ids not yet matched. Each one is removed at the first row that covers it, so later
    // overlapping rows add nothing for it.
    ArrayList<Long> idsLeft = new ArrayList<Long>(regionIds.size());

    for (String id : regionIds) {
      idsLeft.add(Long.parseLong(id));
    }

    Cursor c = null;
    HashSet<String> groupNames = new HashSet<String>();

    try {
      // Reads every row and tests each remaining id against the half-open range in Java.
      c = database.query("providers2", new String[]{"groupName", "idStart", "idEnd"}, null, null, null, null, null);
      while (c.moveToNext()) {
        long idStart = c.getLong(1);
        long idEnd = c.getLong(2);

        for (Iterator<Long> i = idsLeft.iterator(); i.hasNext(); ) {
          long id = i.next();

          if (id >= idStart && id < idEnd) {
            groupNames.add(c.getString(0));
            // This id also belongs to KNMI.
            if (id == 459) {
              // Unlike getGroupNames, these extra groups are added here only for ids that some row
              // covers.
              groupNames.add("knmi");
            }
            // These ids also belong to SMHI.
            if (id == 449 || id == 439 || id == 442 || id == 447 || id == 448 || id == 444 || id == 443 || id == 446 || id == 450) {
              groupNames.add("smhi");
            }
            i.remove();
          }
        }
        // Stops once every id has matched; an empty input set finishes after at most one row with
        // an empty result.
        if (idsLeft.size() == 0) {
          break;
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return groupNames;
  }

  /**
   * The class lock is held until the transaction ends, so no other locked write can change the
   * names read below before the updates run.
   */
  public void importProviders(String jsonProviders, int version) throws JSONException {
    synchronized (ProviderStore.class) {
      ArrayList<String> providers = new ArrayList<String>();
      Cursor c = null;

      try {
        c = database.query("providers2", new String[]{"name"}, null, null, null, null, null);
        while (c.moveToNext()) {
          providers.add(c.getString(0));
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }

      // A malformed array throws JSONException here, before the transaction starts, and leaves the
      // table untouched.
      JSONArray jsonArray = new JSONArray(jsonProviders);
      ArrayList<String> newProviders = new ArrayList<String>(jsonArray.length());

      database.beginTransaction();

      // A missing key or a bad element throws inside the loop; endTransaction then runs without
      // the success mark and rolls back every row written so far.
      try {
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonProvider = jsonArray.getJSONObject(i);
          String providerName = jsonProvider.getString("name");

          newProviders.add(providerName);

          // Index 1 of each corner feeds top or bottom and index 0 feeds left or right, so
          // geoTopLeft [5.8, 55.1] gives left 5.8 and top 55.1.
          JSONArray jsonGeoTopLeft = jsonProvider.getJSONArray("geoTopLeft");
          JSONArray jsonGeoBottomRight = jsonProvider.getJSONArray("geoBottomRight");

          if (providers.contains(providerName)) {
            ContentValues values = new ContentValues();

            values.put("groupName", jsonProvider.getString("groupName"));
            values.put("top", (float) jsonGeoTopLeft.getDouble(1));
            values.put("left", (float) jsonGeoTopLeft.getDouble(0));
            values.put("bottom", (float) jsonGeoBottomRight.getDouble(1));
            values.put("right", (float) jsonGeoBottomRight.getDouble(0));
            values.put("copyright", jsonProvider.getString("copyright"));
            // Range keys are optional; on an update an absent key leaves the stored idStart or
            // idEnd unchanged.
            if (jsonProvider.has("regionIdStart")) {
              values.put("idStart", jsonProvider.optString("regionIdStart"));
            }
            if (jsonProvider.has("regionIdEnd")) {
              values.put("idEnd", jsonProvider.optString("regionIdEnd"));
            }

            database.update("providers2", values, "name = ?", new String[]{providerName});
          } else {
            // A new name gets a full row; if the range keys are absent, idStart and idEnd stay
            // null.
            ContentValues values = new ContentValues();

            values.put("name", providerName);
            values.put("groupName", jsonProvider.getString("groupName"));
            values.put("top", (float) jsonGeoTopLeft.getDouble(1));
            values.put("left", (float) jsonGeoTopLeft.getDouble(0));
            values.put("bottom", (float) jsonGeoBottomRight.getDouble(1));
            values.put("right", (float) jsonGeoBottomRight.getDouble(0));
            values.put("copyright", jsonProvider.getString("copyright"));
            if (jsonProvider.has("regionIdStart")) {
              values.put("idStart", jsonProvider.optString("regionIdStart"));
            }
            if (jsonProvider.has("regionIdEnd")) {
              values.put("idEnd", jsonProvider.optString("regionIdEnd"));
            }

            database.insert("providers2", null, values);
          }
        }

        // Removes providers missing from this import. An empty JSON array reaches
        // deleteProvidersNotIn with no names and removes them all.
        deleteProvidersNotIn(newProviders);

        // Marked only after the deletion, so the updates, inserts and deletions commit together.
        // The synchronized block in deleteProvidersNotIn re-enters the lock already held.
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    }

    // Runs outside the lock, and only after a commit, because any exception leaves the method
    // before this line.
    ProviderUpdater.update(context, true, 0);
  }

  /**
   * Must be called before any other method; it returns this so that construction and opening can
   * be chained.
   */
  public ProviderStore open() throws SQLiteException {
    synchronized (ProviderStore.class) {
      // The helper fixes the database name and version; its onCreate or onUpgrade may run inside
      // getWritableDatabase.
      this.helper = new DatabaseHelper(context);

      try {
        database = this.helper.getWritableDatabase();
      } catch (SQLiteException e) {
        // A second failure reaches the caller. An interrupt during the wait is ignored and the
        // retry still runs.
        try {
          // Retry once after a short wait.
          Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        database = this.helper.getWritableDatabase();
      }

      Cursor c = null;
      boolean exists;

      try {
        // moveToFirst is true only when sqlite_master lists a table named providers2.
        c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='providers2'", null);
        exists = c.moveToFirst();
      } finally {
        if (c != null) {
          c.close();
        }
      }

      if (!exists) {
        // Same schema as DatabaseHelper.onCreate; the two strings must change together.
        database.execSQL("create table providers2 (name TEXT primary key not null, groupName TEXT not null, parentName TEXT, top REAL not null, left REAL not null, bottom REAL not null, right REAL not null, copyright TEXT not null, idStart INTEGER, idEnd INTEGER )");
      }

      /* Check for idStart ... columns. */

      try {
        // The probe exists only to fail when either id column is missing; the cursor is closed
        // without being read.
        c = database.query("providers2", new String[]{"idStart", "idEnd"}, null, null, null, null, null);
        c.close();
      } catch (SQLiteException e) {

        // Only a "no such column" error triggers the upgrade; any other SQLite error from the
        // probe is ignored.
        if (e.getMessage() != null && e.getMessage().indexOf("no such column") >= 0) {
          // Calls the upgrade directly with versions 25 and 27, which meets its condition, adds
          // both columns and resets the preference.
          helper.onUpgrade(database, 25, 27);
        }
      }

      return this;
    }
  }

  /**
   * Opens the "mrain" database at version 27; the framework calls onCreate for a new file and
   * onUpgrade when the stored version is lower.
   */
  public static class DatabaseHelper extends SQLiteOpenHelper {
    public Context context;

    public DatabaseHelper(Context context) {
      super(context, "mrain", null, 27);

      this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table providers2 (name TEXT primary key not null, groupName TEXT not null, parentName TEXT, top REAL not null, left REAL not null, bottom REAL not null, right REAL not null, copyright TEXT not null, idStart INTEGER, idEnd INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // With the helper fixed at version 27, every upgrade started by the framework and the direct
      // call from open pass this test.
      if (newVersion == 27 || oldVersion < 27) {
        try {
          db.execSQL("ALTER TABLE providers2 ADD COLUMN idStart INTEGER");
          db.execSQL("ALTER TABLE providers2 ADD COLUMN idEnd INTEGER");
        } catch (SQLiteException e) {
          // Only a "duplicate column name" failure is tolerated. Any other SQLite error is
          // rethrown, and then the preference below is not reset.
          if (e.getMessage().indexOf("duplicate column name") >= 0) {
            // The columns already exist.
          } else {
            throw e;
          }
        }

        // Resets the long stored under "providers" to 0; apply writes the change asynchronously.
        SharedPreferences.Editor editor = LocationUtils.getPreferences(context, null).edit();

        editor.putLong("providers", 0);
        editor.apply();
      }
    }
  }
}
