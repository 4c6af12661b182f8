/*
 * Stores rectangular geographic regions in the SQLite table "bounds" and looks them up by zoom
 * level, by overlap with a search area, by point and by id. open() must run first, because it
 * alone assigns the database field that every other method except close() uses, and that field is
 * null until then. Every method, including open() and close(), synchronizes on WarningStore.class,
 * so these calls run one at a time with any other code that locks that class. Rows become
 * GeoBounds either through readBound or inline in getBoundsInArea, and both depend on the column
 * order of ALL_COLUMNS.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegionDatabase {

    public WarningDatabaseHelper helper;
    public SQLiteDatabase database;

    /**
     * The queries read columns by index: 0 is the id, 1 the zoom, 2 to 5 north, east, south and
     * west, and 6 the name, so reordering this array breaks each reader.
     */
    public final static String[] ALL_COLUMNS = {
            "_id",
            "zoomLevel",
            "northEastLat",
            "northEastLon",
            "southWestLat",
            "southWestLon",
            "regionName"
    };

    /**
     * getRegionName reads the name at index 1 of this projection.
     */
    public final static String[] SUMMARY_COLUMNS = {
            "zoomLevel",
            "regionName"
    };

    public RegionDatabase(Context context) {
        helper = new WarningDatabaseHelper(context);
    }

    /**
     * Runs all inserts in one transaction. endTransaction in the finally block commits only if
     * setTransactionSuccessful was reached, so an exception partway through the loop stores none
     * of the batch.
     */
    public void insertBounds(Set<RegionData> boundList) {
        synchronized (WarningStore.class) {
            database.beginTransaction();
            try {
                for (RegionData regionData : boundList) {
                    GeoBounds bound = regionData.getBound();
                    ContentValues values = new ContentValues();
                    values.put("_id", bound.getName());
                    values.put("zoomLevel", bound.getRegionIndex());
                    values.put("northEastLat", bound.getNorth());
                    values.put("northEastLon", bound.getEast());
                    values.put("southWestLat", bound.getSouth());
                    values.put("southWestLon", bound.getWest());
                    values.put("regionName", bound.getLabel());
                    // CONFLICT_IGNORE skips a row that breaks a table constraint and keeps the
                    // stored row, instead of failing the whole batch.
                    database.insertWithOnConflict("bounds", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * The cursor must sit on a row projected with ALL_COLUMNS. Columns 5, 4, 3 and 2 (west, south,
     * east, north) go to the constructor in the same order getBoundsInArea uses.
     */
    public final GeoBounds readBound(Cursor cursor) {
        GeoBounds bound = new GeoBounds(cursor.getDouble(5), cursor.getDouble(4), cursor.getDouble(3), cursor.getDouble(2));
        bound.setName(cursor.getString(0));
        bound.setRegionIndex(cursor.getInt(1));
        bound.setLabel(cursor.getString(6));
        return bound;
    }

    public void deleteBound(String boundName) {
        synchronized (WarningStore.class) {
            database.delete("bounds", "_id=?", new String[]{boundName});
        }
    }

    /** Deletes the regions whose id ends with "_" and one of the suffixes (the regions of a retired source). */
    public void deleteRegions(Set<String> suffixes) {
        synchronized (WarningStore.class) {
            for (String suffix : suffixes) {
                // The pattern is '%', then an escaped underscore, then the suffix. With suffix
                // "de", an id such as "x_de" matches but "xde" does not, because '\_' matches only
                // a literal underscore.
                database.delete("bounds", "_id LIKE ? ESCAPE '\\'", new String[]{"%\\_" + suffix});
            }
        }
    }

    /**
     * Unlike deleteBound, this deletes the whole set in one transaction, so either every delete is
     * committed or none is.
     */
    public void deleteBounds(Set<String> boundNames) {
        synchronized (WarningStore.class) {
            database.beginTransaction();
            try {
                for (String boundName : boundNames) {
                    database.delete("bounds", "_id=?", new String[]{boundName});
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    public List<GeoBounds> getBoundsByZoom(int zoom) {
        List<GeoBounds> bounds;
        synchronized (WarningStore.class) {
            bounds = new ArrayList<>();
            Cursor cursor = database.query("bounds",
                    ALL_COLUMNS, "zoomLevel=" + zoom, null, null, null, null);

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GeoBounds bound = readBound(cursor);
                bounds.add(bound);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return bounds;
    }

    /**
     * Every row at this zoom is fetched, and the overlap test against each rectangle from
     * RegionLoader.splitAtAntimeridian runs in Java, not in SQL.
     */
    public List<String> getIdsInBounds(int zoom, LatLngBounds bounds) {
        //Check for overlaps with each part of the search area
        LatLngBounds[] searchArea = RegionLoader.splitAtAntimeridian(bounds);

        List<String> boundIds = new ArrayList<>();
        synchronized (WarningStore.class) {
            Cursor cursor = database.query("bounds",
                    ALL_COLUMNS, "zoomLevel=" + zoom, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double north = cursor.getDouble(2);
                double east = cursor.getDouble(3);
                double south = cursor.getDouble(4);
                double west = cursor.getDouble(5);
                for (LatLngBounds check : searchArea) {
                    if (RegionLoader.overlapsRect(check, north, east, south, west)) {
                        boundIds.add(cursor.getString(0));
                        // Stops at the first overlapping piece, so an id is added only once even
                        // if it overlaps several pieces.
                        break;
                    }
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return boundIds;
    }

    public List<String> getIdsAtPoint(int zoom, double[] coordinate) {
        List<String> boundIds = new ArrayList<>();
        synchronized (WarningStore.class) {
            Cursor cursor = database.query("bounds",
                    ALL_COLUMNS, "zoomLevel=" + zoom, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double north = cursor.getDouble(2);
                double east = cursor.getDouble(3);
                double south = cursor.getDouble(4);
                double west = cursor.getDouble(5);
                // Index 0 of coordinate is compared with longitudes and index 1 with latitudes.
                // Edges are inclusive: with west 5, east 15, south 45 and north 55, the point {15,
                // 45} matches.
                if (coordinate[0] >= west && coordinate[0] <= east && coordinate[1] >= south && coordinate[1] <= north) {
                    boundIds.add(cursor.getString(0));
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return boundIds;
    }

    /**
     * Uses the same overlap test as getIdsInBounds but returns full GeoBounds keyed by name. If a
     * name repeats, the last row read wins.
     */
    public Map<String, GeoBounds> getBoundsInArea(int zoom, LatLngBounds bounds) {
        //Check for overlaps with each part of the search area
        LatLngBounds[] searchArea = RegionLoader.splitAtAntimeridian(bounds);

        Map<String, GeoBounds> boundList = new HashMap<>();
        synchronized (WarningStore.class) {
            Cursor cursor = database.query("bounds",
                    ALL_COLUMNS, "zoomLevel=" + zoom, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double north = cursor.getDouble(2);
                double east = cursor.getDouble(3);
                double south = cursor.getDouble(4);
                double west = cursor.getDouble(5);
                for (LatLngBounds check : searchArea) {
                    if (RegionLoader.overlapsRect(check, north, east, south, west)) {
                        GeoBounds bound = new GeoBounds(west, south, east, north);
                        bound.setName(cursor.getString(0));
                        bound.setRegionIndex(cursor.getInt(1));
                        bound.setLabel(cursor.getString(6));
                        boundList.put(bound.getName(), bound);
                        break;
                    }
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return boundList;
    }

    /**
     * Among rows with this id, the one with the highest zoomLevel comes first and supplies the
     * name. Returns null when no row matches.
     */
    public String getRegionName(String id) {
        synchronized (WarningStore.class) {
            Cursor cursor = database.query("bounds",
                    SUMMARY_COLUMNS, "_id=?", new String[]{id}, null, null, "zoomLevel DESC");

            String regionName = null;
            if (cursor.moveToFirst()) {
                regionName = cursor.getString(1);
            }
            // make sure to close the cursor
            cursor.close();
            return regionName;
        }
    }

    /**
     * Assigns the database field, which every query and write reads.
     */
    public void open() throws SQLException {
        synchronized (WarningStore.class) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * After this, call open() again before any further queries.
     */
    public void close() {
        synchronized (WarningStore.class) {
            if (helper != null)
                helper.close();
        }
    }
}
