/*
 * Opens a SQLite database at schema version 8 with two tables. The bounds table is keyed by id,
 * zoom and region name; the other table holds warnings. onCreate builds the current schema
 * directly. onUpgrade runs numbered steps in order, recreating the warnings table and adding
 * columns to it, and may also write a default preference. onUpgrade never touches the bounds
 * table.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class WarningDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used during an upgrade to reach the preferences.
     */
    public Context context;

    public WarningDatabaseHelper(Context context) {
        // The version 8 given here is what onUpgrade receives as newVersion.
        super(context, "unwetterDB", null, 8);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stores each region's bounds as two corner points, with one row per id, zoom level and
        // region name.
        db.execSQL("create table bounds (_id TEXT not null, zoomLevel INTEGER not null, regionName TEXT not null, " +
                "northEastLat REAL not null, northEastLon REAL not null, " +
                "southWestLat REAL not null, southWestLon REAL not null, " +
                "PRIMARY KEY (_id, zoomLevel, regionName) )");
        // The cancellation and seen flags are stored as text that defaults to 'false'. Because of
        // the composite primary key, inserting a row whose ten key values match an existing row
        // conflicts.
        db.execSQL("create table warnings (regionId INTEGER not null, " +
                "cancellation TEXT DEFAULT 'false', " +
                "extension INTEGER DEFAULT 0, " +
                "published REAL not null, " +
                "validFrom REAL, validTo REAL, " +
                "warningText TEXT, warningTypeId TEXT, severity TEXT, certainty TEXT, " +
                "polygon TEXT," +
                "polygon_lonMin REAL," +
                "polygon_lonMax REAL," +
                "polygon_latMin REAL," +
                "polygon_latMax REAL," +
                "polygonExclude TEXT," +
                "urgency TEXT," +
                "geoType TEXT," +
                "language TEXT," +
                "warningSource TEXT," +
                "seen TEXT DEFAULT 'false', " +
                "polygonName TEXT," +
                "externalId TEXT," +
                "expires REAL, " +
                "PRIMARY KEY (regionId, polygon, warningTypeId, geoType, cancellation, validFrom, validTo, certainty, severity, warningText) )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // newVersion is always 8, so each step below 8 runs exactly when oldVersion is below that
        // step's number. For example, upgrading from version 5 runs steps 6, 7 and 8.
        if (newVersion == 2 || oldVersion < 2) {
            SharedPreferences prefs = LocationUtils.getPreferences(context, null);
            // Writes true only when the key is absent, so a value already stored is kept; apply()
            // saves asynchronously.
            if (!prefs.contains("googleAnalytics")) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("googleAnalytics", true);
                ed.apply();
            }
        }

        if (newVersion == 4 || oldVersion < 4) {
            // Drops all existing warning rows and rebuilds the table with the full current column
            // set. On this path the later ALTER steps therefore hit columns that already exist.
            db.execSQL("DROP TABLE IF EXISTS warnings");
            db.execSQL("create table warnings (regionId INTEGER not null, " +
                    "cancellation TEXT DEFAULT 'false', " +
                    "extension INTEGER DEFAULT 0, " +
                    "published REAL not null, " +
                    "validFrom REAL, validTo REAL, " +
                    "warningText TEXT, warningTypeId TEXT, severity TEXT, certainty TEXT, " +
                    "polygon TEXT," +
                    "polygon_lonMin REAL," +
                    "polygon_lonMax REAL," +
                    "polygon_latMin REAL," +
                    "polygon_latMax REAL," +
                    "polygonExclude TEXT," +
                    "urgency TEXT," +
                    "geoType TEXT," +
                    "language TEXT," +
                    "warningSource TEXT," +
                    "seen TEXT DEFAULT 'false', " +
                    "polygonName TEXT," +
                    "externalId TEXT," +
                    "expires REAL, " +
                    "PRIMARY KEY (regionId, polygon, warningTypeId, geoType, cancellation, validFrom, validTo, certainty, severity, warningText) )");
        }

        if (newVersion == 5 || oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE warnings ADD COLUMN language TEXT");
            }
            catch(SQLiteException ex)
            {
                // An ALTER on a column that already exists fails with "duplicate column name".
                // That case is ignored so the step can run again harmlessly. Any other SQLite
                // error is logged and the upgrade continues.
                if(ex.getMessage().indexOf("duplicate column name") < 0)
                    ErrorReporter.getInstance().logError(ex);
            }
        }

        if (newVersion == 6 || oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE warnings ADD COLUMN polygonName TEXT");
            }
            catch(SQLiteException ex)
            {
                if(ex.getMessage().indexOf("duplicate column name") < 0)
                    ErrorReporter.getInstance().logError(ex);
            }
        }
        if (newVersion == 7 || oldVersion < 7) {
            try {
                db.execSQL("ALTER TABLE warnings ADD COLUMN externalId TEXT");
            }
            catch(SQLiteException ex)
            {
                if(ex.getMessage().indexOf("duplicate column name") < 0)
                    ErrorReporter.getInstance().logError(ex);
            }
        }
        // Runs on every upgrade because newVersion is 8; if expires already exists, the
        // duplicate-column error is ignored.
        if (newVersion == 8 || oldVersion < 8) {
            try {
                db.execSQL("ALTER TABLE warnings ADD COLUMN expires REAL");
            }
            catch(SQLiteException ex)
            {
                if(ex.getMessage().indexOf("duplicate column name") < 0)
                    ErrorReporter.getInstance().logError(ex);
            }
        }

    }

}
