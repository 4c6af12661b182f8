/*
 * Keeps warning records in an SQLite table named "warnings" and decides, when a warning arrives,
 * whether it is a duplicate, which stored warnings it replaces, and whether it should count as
 * new. Incoming data comes from JSON batches or string maps and passes through existsWarning and
 * takeReplacedWarnings before the insert. readWarning turns rows back into JSON for the query
 * methods, which select by region, polygon text, position or map bounds. Warnings tied to a
 * polygon rather than a region use region id "-1" and carry a bounding box in four extra columns,
 * computed on insert, which the position and bounds queries filter on before any exact shape test.
 * All methods share the one handle set by openDatabase, which must run before anything else
 * touches the table, and most database work runs under a lock on WarningStore.class.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance shares the class-wide lock but holds its own helper and handle; the expected
 * order is construct, openDatabase, then any reads or writes, then close.
 */
public class WarningStore implements AppConstants {
    /**
     * Columns every row query selects; readWarning looks each of these up by name, so any cursor
     * handed to it must contain all of them or reading the row fails.
     */
    public static final String[] BASIC_COLUMNS = {
            "regionId",
            "cancellation",
            "published",
            "validFrom",
            "validTo",
            "warningText",
            "extension",
            "warningTypeId",
            "severity",
            "certainty",
            "polygon",
            "polygonExclude",
            "urgency",
            "geoType",
            "language",
            "warningSource",
            "seen",
            "polygonName",
            "externalId",
            "expires"
    };
    /**
     * The basic columns plus the four bounding-box columns, which getActiveWarnings reads to test
     * polygon warnings against the visible map area before converting a row.
     */
    public static final String[] FULL_COLUMNS = {
            "regionId",
            "cancellation",
            "published",
            "validFrom",
            "validTo",
            "warningText",
            "extension",
            "warningTypeId",
            "severity",
            "certainty",
            "polygon",
            "polygonExclude",
            "urgency",
            "geoType",
            "language",
            "warningSource",
            "seen",
            "polygonName",
            "externalId",
            "expires",
            "polygon_lonMin",
            "polygon_lonMax",
            "polygon_latMin",
            "polygon_latMax"
    };
    /**
     * The few columns getExternalIdsAt needs: region, external id, end time and the bounding box;
     * rows fetched with this set are read field by field and never passed to readWarning.
     */
    public static final String[] BOUNDS_COLUMNS = {
            "regionId",
            "externalId",
            "validTo",
            "polygon_lonMin",
            "polygon_lonMax",
            "polygon_latMin",
            "polygon_latMax"
    };
    /**
     * Stays null until openDatabase runs; isClosed reports true in that state, and the query and
     * write methods use it without a null check.
     */
    public SQLiteDatabase database;
    /**
     * Besides opening the database, its context is passed to the polygon parser whenever bounds or
     * shapes are computed.
     */
    public WarningDatabaseHelper dbHelper;

    /**
     * Only creates the helper; no database connection exists until openDatabase is called.
     */
    public WarningStore(Context context) {
        dbHelper = new WarningDatabaseHelper(context);
    }

    /**
     * getWritableDatabase may create or upgrade the database and throws SQLException when it
     * cannot open it; doing this under the class lock keeps the handle from being replaced while
     * another thread runs a locked query.
     */
    public void openDatabase() throws SQLException {
        synchronized (WarningStore.class) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Closing the helper closes the handle it opened, but the field keeps its reference, so
     * isClosed detects this through isOpen rather than a null check.
     */
    public void close() {
        synchronized (WarningStore.class) {
            if (dbHelper != null)
                dbHelper.close();
        }
    }

    /**
     * Builds the WHERE clause matching warnings of the same region (or polygon for region -1),
     * warning type, geo type and warning source.
     */
    public static String buildIdentityWhere(String regionId, String warningTypeId,
                                            String geoType, String polygon, String warningSource) {
        StringBuilder s = new StringBuilder();
        // sqlRegionId writes a quoted literal, or the bare keyword NULL when the id is null.
        s.append("regionId = ").append(sqlRegionId(regionId));
        s.append(" AND ");
        // For polygon warnings (region "-1") with polygon text, the polygon must match as well;
        // with empty polygon text no polygon condition is added and every "-1" row of the same
        // type, geo type and source qualifies.
        if (regionId.equals("-1") && polygon != null && polygon.length() != 0)
            s.append("( polygon IS NOT NULL AND polygon = ").append(sqlText(polygon)).append(") AND ");
        s.append("warningTypeId = ").append(sqlText(warningTypeId));
        s.append(" AND ");
        // An empty geo type also matches a stored NULL, because the insert methods leave the
        // column unset when the value is empty.
        if (geoType != null && geoType.length() != 0)
            s.append("geoType = ").append(sqlText(geoType));
        else
            s.append("( geoType IS NULL OR geoType = '' ) ");
        // Example: region "12", type "5", no geo type and source "A" give regionId = '12' AND
        // warningTypeId = '5' AND ( geoType IS NULL OR geoType = '' )  AND warningSource = 'A'.
        s.append(" AND warningSource = ").append(sqlText(warningSource));
        return s.toString();
    }

    /**
     * Quotes and escapes a value for inline SQL, doubling any single quote; String.valueOf first
     * turns a null into the four letters null, so a null argument matches that text and not SQL
     * NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Unlike sqlText, keeps a null id as the SQL keyword NULL; any other id becomes a quoted
     * literal, for example -1 becomes '-1'.
     */
    private static String sqlRegionId(String regionId) {
        return regionId == null ? "NULL" : DatabaseUtils.sqlEscapeString(regionId);
    }

    /**
     * Compares identity and content of two warnings. Start times both lying before {@code now}
     * count as equal.
     */
    public static boolean isSameWarning(JSONObject warning, JSONObject other, long now) {
        // optString and optLong yield an empty string or 0 for missing keys, so a field absent
        // from both warnings compares as equal.
        String cancellation = warning.optString("cancellation");
        long validFrom = warning.optLong("validFrom");
        long validTo = warning.optLong("validTo");
        long expires = warning.optLong("expires");
        String certainty = warning.optString("certainty");
        String severity = warning.optString("severity");
        String warningText = warning.optString("warningText");
        String otherCancellation = other.optString("cancellation");
        long otherValidFrom = other.optLong("validFrom");
        long otherValidTo = other.optLong("validTo");
        long otherExpires = other.optLong("expires");
        String otherCertainty = other.optString("certainty");
        String otherSeverity = other.optString("severity");
        String otherWarningText = other.optString("warningText");
        // Example of the start-time rule with now 1000: starts 500 and 800 both lie in the past
        // and count as equal, while 1200 and 1300 differ; end, expiry, certainty, severity and
        // text must match exactly.
        return isSameIdentity(warning, other) && cancellation.equals(otherCancellation)
                && (validFrom < now && otherValidFrom < now || validFrom == otherValidFrom)
                && validTo == otherValidTo && expires == otherExpires && certainty.equals(otherCertainty)
                && severity.equals(otherSeverity) && warningText.equals(otherWarningText);
    }

    /**
     * Compares only what places a warning: region, polygon for region "-1", type, geo type and
     * source. Two nulls count as the same identity, and exactly one null, found by the XOR test,
     * as different.
     */
    public static boolean isSameIdentity(JSONObject warning, JSONObject other) {
        if (warning == null && other == null) {
            return true;
        }
        if ((warning == null) ^ (other == null)) {
            return false;
        }
        // optString gives an empty string for a missing key, so absent fields arrive here as empty
        // strings and are treated like empty values.
        String regionId = warning.optString("regionId");
        String polygon = warning.optString("polygon");
        String warningTypeId = warning.optString("warningTypeId");
        String geoType = warning.optString("geoType");
        String otherRegionId = other.optString("regionId");
        String otherPolygon = other.optString("polygon");
        String otherWarningTypeId = other.optString("warningTypeId");
        String otherGeoType = other.optString("geoType");
        // For region "-1" both polygons must be non-empty and equal, so an empty polygon on either
        // side makes the identities differ; geo types match when both are empty or both are equal.
        return regionId.equals(otherRegionId)
                && (!regionId.equals("-1") || polygon != null && otherPolygon != null && polygon.length() > 0
                && otherPolygon.length() > 0 && polygon.equals(otherPolygon))
                && warningTypeId.equals(otherWarningTypeId)
                && ((geoType == null || geoType.length() == 0) && (otherGeoType == null || otherGeoType.length() == 0)
                || geoType != null && otherGeoType != null && geoType.equals(otherGeoType))
                && warning.optString("warningSource").equals(other.optString("warningSource"));
    }

    /**
     * Stores a batch of warnings inside one transaction and returns every stored warning that was
     * deleted because an incoming one replaced it. Each element passes the duplicate check, then
     * the replacement search, then an insert that carries the extension code the search produced.
     */
    public List<JSONObject> insertWarnings(JSONArray array) {
        List<JSONObject> replacements = new ArrayList<JSONObject>();
        // One timestamp for the whole batch, so every existence and replacement check compares
        // start times against the same moment.
        long inserted = System.currentTimeMillis();
        synchronized (WarningStore.class) {
            // A JSONException skips setTransactionSuccessful, so endTransaction rolls back every
            // row of the batch, including replaced rows already deleted, before the error is
            // rethrown unchecked.
            database.beginTransaction();
            try {
                for (int i = 0, size = array.length(); i < size; i++) {
                    JSONObject root = array.getJSONObject(i);
                    ContentValues v = new ContentValues();

                    String regionId = root.optString("regionId");
                    v.put("regionId", regionId);

                    // The JSON key is "eId" while the column is externalId; an empty id leaves the
                    // column NULL.
                    String externalId = root.optString("eId");
                    if (externalId != null && externalId.length() > 0)
                        v.put("externalId", externalId);

                    String cancellation = root.optString("cancellation");
                    // Android's optString returns an empty string for a missing key, so this and
                    // the other plain null checks pass, and an absent text field is stored as
                    // empty text rather than NULL.
                    if (cancellation != null)
                        v.put("cancellation", cancellation);

                    // published is stored even when 0, since optLong yields 0 for a missing key;
                    // the replacement search compares stored rows against it.
                    Long published = root.optLong("published");
                    v.put("published", published);

                    Long validFrom = root.optLong("validFrom");
                    // A zero start, end or expiry is left out so the column stays NULL; the
                    // queries treat NULL and 0 as the same open value.
                    if (validFrom != 0)
                        v.put("validFrom", validFrom);

                    Long validTo = root.optLong("validTo");
                    if (validTo != 0)
                        v.put("validTo", validTo);

                    Long expires = root.optLong("expires");
                    if (expires != 0)
                        v.put("expires", expires);

                    String warningText = root.optString("warningText");
                    if (warningText != null)
                        v.put("warningText", warningText);

                    String warningTypeId = root.optString("warningTypeId");
                    if (warningTypeId != null)
                        v.put("warningTypeId", warningTypeId);

                    String severity = root.optString("severity");
                    if (severity != null)
                        v.put("severity", severity);

                    String certainty = root.optString("certainty");
                    if (certainty != null)
                        v.put("certainty", certainty);

                    String polygon = root.optString("polygon");
                    // The polygon is parsed once here for its bounding box, stored west and east
                    // as lonMin and lonMax and south and north as latMin and latMax; the position
                    // and map-bounds queries prefilter on these columns.
                    if (polygon != null && polygon.length() > 0) {
                        v.put("polygon", polygon);
                        RegionData data = RegionLoader.parseRegionWithoutArray(dbHelper.context, polygon, null, null);
                        GeoBounds bounds = data.getBound();
                        v.put("polygon_lonMin", bounds.getWest());
                        v.put("polygon_lonMax", bounds.getEast());
                        v.put("polygon_latMin", bounds.getSouth());
                        v.put("polygon_latMax", bounds.getNorth());
                    }

                    String polygonExclude = root.optString("polygonExclude");
                    if (polygonExclude != null && polygonExclude.length() > 0)
                        v.put("polygonExclude", polygonExclude);

                    String polygonName = root.optString("polygonName");
                    if (polygonName != null && polygonName.length() > 0)
                        v.put("polygonName", polygonName);

                    String urgency = root.optString("urgency");
                    if (urgency != null)
                        v.put("urgency", urgency);

                    String geoType = root.optString("geoType");
                    if (geoType != null && geoType.length() > 0)
                        v.put("geoType", geoType);

                    // The JSON key is "lang" while the column is language; readWarning maps it
                    // back.
                    String language = root.optString("lang");
                    if (language != null && language.length() > 0)
                        v.put("language", language);

                    String warningSource = root.optString("warningSource");
                    if (warningSource != null)
                        v.put("warningSource", warningSource);

                    // When a row equal in identity, cancellation, times, certainty, severity and
                    // text already exists, nothing is deleted or inserted for this element; no
                    // seen holder is passed because the batch does not report it.
                    if (!existsWarning(regionId, cancellation, validFrom, validTo, geoType,
                            warningTypeId, severity, certainty, warningText, polygon,
                            warningSource, expires, inserted, null)) {
                        // Receives the extension code from the replacement search; 0 means no code
                        // and leaves the column unset.
                        AtomicInteger ext = new AtomicInteger(0);
                        // Replaced rows are deleted here before the insert, inside the same
                        // transaction, and collected for the caller.
                        List<JSONObject> list = takeReplacedWarnings(regionId, cancellation, validFrom, validTo, geoType,
                                warningTypeId, published, severity, certainty, polygon, warningSource, inserted,
                                ext, false);
                        replacements.addAll(list);
                        int extension = ext.get();
                        if (extension > 0)
                            v.put("extension", extension);
                        // CONFLICT_REPLACE makes a row that collides with a table constraint
                        // replace the old one instead of failing the batch.
                        database.insertWithOnConflict("warnings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                database.setTransactionSuccessful();
            } catch (JSONException e) {
                throw new IllegalStateException("Exception occured when parsing warning", e);
            } finally {
                database.endTransaction();
            }
        }
        // Returned warnings may carry replacementSimilar, set to true by the replacement search.
        return replacements;
    }

    /**
     * Stores one warning given as string pairs and returns whether it should count as new. It
     * returns false without writing when warningTypeId is missing. Otherwise the result is true
     * when the warning was inserted and replaced nothing, or replaced at least one row not flagged
     * similar, or when an identical stored row is not yet seen. Some keys differ from the JSON
     * form, such as "text" for the warning text, and numeric values go through Long.parseLong,
     * which throws NumberFormatException for non-numeric text.
     */
    public boolean insertWarning(Map<String, String> args) {
        ContentValues v = new ContentValues();
        String regionId = args.get("regionId");
        v.put("regionId", regionId);

        String externalId = args.get("eId");
        if (externalId != null && externalId.length() > 0)
            v.put("externalId", externalId);

        String cancellation = args.get("cancellation");
        if (cancellation != null)
            v.put("cancellation", cancellation);

        // Stays null when the key is absent and is passed on to the replacement search as is.
        Long published = null;
        String _published = args.get("published");
        if (_published != null) {
            published = Long.parseLong(_published);
            v.put("published", published);
        }

        // An absent validFrom counts as 0, as in insertWarnings.
        Long validFrom = 0L;
        String _validFrom = args.get("validFrom");
        if (_validFrom != null) {
            validFrom = Long.parseLong(_validFrom);
            if (validFrom != 0)
                v.put("validFrom", validFrom);
        }

        // Null when absent; existsWarning and takeReplacedWarnings treat null like 0, an open end.
        Long validTo = null;
        String _validTo = args.get("validTo");
        if (_validTo != null) {
            validTo = Long.parseLong(_validTo);
            if (validTo != 0)
                v.put("validTo", validTo);
        }

        Long expires = null;
        String _expires = args.get("expires");
        if (_expires != null) {
            expires = Long.parseLong(_expires);
            if (expires != 0)
                v.put("expires", expires);
        }

        String warningText = args.get("text");
        if (warningText != null)
            v.put("warningText", warningText);

        String severity = args.get("severity");

        if (severity != null)
            v.put("severity", severity);

        String warningTypeId = args.get("warningTypeId");
        // Without a warning type nothing is written and the call reports false.
        if (warningTypeId == null)
            return false;
        v.put("warningTypeId", warningTypeId);

        String certainty = args.get("certainty");
        if (certainty != null)
            v.put("certainty", certainty);

        String polygon = args.get("polygon");
        if (polygon != null && polygon.length() > 0) {
            v.put("polygon", polygon);
            RegionData data = RegionLoader.parseRegionWithoutArray(dbHelper.context, polygon, null, null);
            GeoBounds bounds = data.getBound();
            v.put("polygon_lonMin", bounds.getWest());
            v.put("polygon_lonMax", bounds.getEast());
            v.put("polygon_latMin", bounds.getSouth());
            v.put("polygon_latMax", bounds.getNorth());
        }

        String polygonExclude = args.get("polygonExclude");
        if (polygonExclude != null && polygonExclude.length() > 0)
            v.put("polygonExclude", polygonExclude);

        String polygonName = args.get("polygonName");
        if (polygonName != null && polygonName.length() > 0)
            v.put("polygonName", polygonName);

        String urgency = args.get("urgency");
        if (urgency != null)
            v.put("urgency", urgency);

        String geoType = args.get("geoType");
        if (geoType != null && geoType.length() > 0)
            v.put("geoType", geoType);

        String language = args.get("lang");
        if (language != null && language.length() > 0)
            v.put("language", language);

        String warningSource = args.get("warningSource");
        if (warningSource != null)
            v.put("warningSource", warningSource);

        // Taken before the lock; existsWarning and the replacement search compare stored start
        // times against it.
        long now = System.currentTimeMillis();
        // The lock spans the existence check, the deletion of replaced rows and the insert, so no
        // other locked writer can interleave; unlike insertWarnings, these statements do not share
        // a transaction.
        synchronized (WarningStore.class) {
            // Set by existsWarning from the stored row's seen column when an identical row exists.
            AtomicBoolean seen = new AtomicBoolean(false);
            // When an identical row exists nothing is written, and the result is true only if that
            // row has not yet been marked seen.
            if (!existsWarning(regionId, cancellation, validFrom, validTo, geoType,
                    warningTypeId, severity, certainty, warningText, polygon,
                    warningSource, expires, now, seen)) {
                AtomicInteger ext = new AtomicInteger(0);
                List<JSONObject> list = takeReplacedWarnings(regionId, cancellation, validFrom,
                        validTo, geoType, warningTypeId, published, severity, certainty, polygon,
                        warningSource, now, ext, true);
                int extension = ext.get();
                if (extension > 0) {
                    v.put("extension", extension);
                    // The code is also written back into the caller's map, which therefore has to
                    // be mutable.
                    args.put("extension", Integer.toString(extension));
                }
                database.insertWithOnConflict("warnings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                boolean canRemove;
                // With no replaced rows the warning is new; with replacements the loop below
                // decides.
                if (list.size() > 0)
                    canRemove = true;
                else
                    canRemove = false;
                // Only when every replaced warning is similar the new one counts as nothing new
                for (JSONObject elem : list) {
                    boolean similar = elem.optBoolean("replacementSimilar");
                    canRemove = canRemove && similar;
                }
                // Example: two replaced rows, one flagged similar and one not, leave canRemove
                // false, so the warning counts as new and true is returned.
                return !canRemove;
            } else
                return !seen.get();
        }
    }

    /**
     * Converts the current cursor row into the JSON shape the insert path uses, writing externalId
     * and language back under "eId" and "lang". putOpt skips null values, so NULL text columns are
     * absent from the result. Numeric columns are read with getLong and getInt, which give 0 for
     * NULL on SQLite cursors, so start, end, expiry and extension appear as 0 instead. The cursor
     * must already point at a row.
     */
    public final JSONObject readWarning(Cursor cursor) {
        JSONObject warning = new JSONObject();
        try {
            warning.putOpt("regionId", cursor.getString(cursor.getColumnIndex("regionId")));
            warning.putOpt("eId", cursor.getString(cursor.getColumnIndex("externalId")));
            warning.putOpt("cancellation", cursor.getString(cursor.getColumnIndex("cancellation")));
            warning.putOpt("published", cursor.getLong(cursor.getColumnIndex("published")));
            warning.putOpt("validFrom", cursor.getLong(cursor.getColumnIndex("validFrom")));
            warning.putOpt("validTo", cursor.getLong(cursor.getColumnIndex("validTo")));
            warning.putOpt("expires", cursor.getLong(cursor.getColumnIndex("expires")));
            warning.putOpt("warningText", cursor.getString(cursor.getColumnIndex("warningText")));
            warning.putOpt("extension", cursor.getInt(cursor.getColumnIndex("extension")));
            warning.putOpt("warningTypeId", cursor.getString(cursor.getColumnIndex("warningTypeId")));
            warning.putOpt("severity", cursor.getString(cursor.getColumnIndex("severity")));
            warning.putOpt("certainty", cursor.getString(cursor.getColumnIndex("certainty")));
            warning.putOpt("polygon", cursor.getString(cursor.getColumnIndex("polygon")));
            warning.putOpt("polygonExclude", cursor.getString(cursor.getColumnIndex("polygonExclude")));
            warning.putOpt("polygonName", cursor.getString(cursor.getColumnIndex("polygonName")));
            warning.putOpt("urgency", cursor.getString(cursor.getColumnIndex("urgency")));
            warning.putOpt("geoType", cursor.getString(cursor.getColumnIndex("geoType")));
            warning.putOpt("lang", cursor.getString(cursor.getColumnIndex("language")));
            warning.putOpt("warningSource", cursor.getString(cursor.getColumnIndex("warningSource")));
            // seen is kept as text; the mark methods write "true", and readers parse it with
            // Boolean.parseBoolean.
            warning.putOpt("seen", cursor.getString(cursor.getColumnIndex("seen")));
        } catch (JSONException e) {
            // A JSON failure is logged and null is returned in place of the warning.
            ErrorLogger.log("Exception occured when parsing JSON fromDB", e);
            return null;
        }
        return warning;
    }

    /**
     * Reports whether a row exactly equal to the given warning is stored, building on the identity
     * clause; when seen is non-null it also receives that row's seen flag. validFrom is unboxed
     * and must not be null, so the callers pass 0 for a missing start.
     */
    public final boolean existsWarning(String regionId, String cancellation, Long validFrom, Long validTo, String geoType,
                                       String warningTypeId, String severity, String certainty, String warningText,
                                       String polygon, String warningSource, Long expires, long inserted,
                                       AtomicBoolean seen) {
        // The query compares against the text 'true' or 'false'; any cancellation other than a
        // case-insensitive "true", null and empty included, becomes 'false'.
        boolean isCancellation = Boolean.parseBoolean(cancellation == null ? "false" : cancellation);
        String where = buildIdentityWhere(regionId, warningTypeId, geoType, polygon, warningSource);
        StringBuilder s = new StringBuilder();
        s.append(where).append(" AND cancellation = '").append(isCancellation).append("'");
        s.append(" AND ( ");
        // If the new warning has already started, any stored row that also started before inserted
        // counts as the same start, as in isSameWarning. A stored NULL start counts as 0. Example:
        // inserted 10000 and validFrom 9000 give "IFNULL(validFrom, 0) < 10000 OR
        // IFNULL(validFrom, 0) = 9000".
        if (validFrom < inserted)
            s.append("IFNULL(validFrom, 0) < ").append(inserted).append(" OR ");
        s.append("IFNULL(validFrom, 0) = ").append(validFrom);
        s.append(" ) AND ( ");
        // A missing or zero end matches a stored NULL or 0, mirroring how the insert methods leave
        // zero ends unset; expiry below follows the same rule.
        if (validTo != null && validTo != 0)
            s.append("validTo = ").append(validTo);
        else
            s.append("validTo IS NULL OR validTo = 0");
        s.append(" ) AND ( ");
        if (expires != null && expires != 0)
            s.append("expires = ").append(expires);
        else
            s.append("expires IS NULL OR expires = 0");
        s.append(" ) AND ");
        // Empty certainty and severity match NULL or empty text, since stored rows may hold
        // either.
        if (certainty != null && certainty.length() != 0)
            s.append("certainty = ").append(sqlText(certainty));
        else
            s.append("( certainty IS NULL OR certainty = '' ) ");

        s.append(" AND ");
        if (severity != null && severity.length() != 0)
            s.append("severity = ").append(sqlText(severity));
        else
            s.append("( severity IS NULL OR severity = '' ) ");

        s.append(" AND ");
        // The text is bound as a parameter instead of inlined; whereParams is built only when this
        // placeholder is added, so placeholder and argument counts always agree.
        if (warningText != null && warningText.length() != 0)
            s.append("warningText = ?");
        else
            s.append("( warningText IS NULL OR warningText = '' ) ");

        String[] whereParams = null;
        if (warningText != null && warningText.length() != 0)
            whereParams = new String[] { warningText };

        // Only the first matching row is looked at, so with several matches seen reflects just
        // that one.
        Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                s.toString(), whereParams, null, null, null);
        if (warningCursor != null) {
            try {
                warningCursor.moveToFirst();
                if (warningCursor.isAfterLast())
                    return false;
                if (seen != null) {
                    String sSeen = warningCursor.getString(warningCursor.getColumnIndex("seen"));
                    seen.set(sSeen == null ? false : Boolean.parseBoolean(sSeen));
                }
            } finally {
                warningCursor.close();
            }
            return true;
        }
        // A null cursor is reported as no match.
        return false;
    }

    /**
     * Deletes and returns the stored warnings that the given warning replaces. {@code replacedInfo}
     * receives the extension code of the new warning.
     */
    public final List<JSONObject> takeReplacedWarnings(String regionId, String cancellation, Long validFrom, Long validTo, String geoType,
                                                       String warningTypeId, Long published, String severity, String certainty,
                                                       String polygon, String warningSource, long inserted,
                                                       AtomicInteger replacedInfo, boolean takeSimilar) {
        // Every row the query selects is returned and deleted, whatever its cancellation flag;
        // only rows with the same flag are scored for similarity and for the extension code. The
        // same clause serves the query and the delete, so under the caller's lock the rows
        // returned are the rows removed. Certainty and severity are compared as integers, so
        // non-empty values must be integer text.
        List<JSONObject> matchingWarnings = new ArrayList<JSONObject>();
        // A null or empty cancellation counts as false, matching how stored rows are parsed below.
        boolean isCancellation = Boolean.parseBoolean(cancellation != null && cancellation.length() != 0 ? cancellation : "false");
        // Selects the stored rows that the new warning replaces. They have the same identity, were
        // published no later than the new one, and overlap it in time. A row overlaps if it starts
        // at or before the new start and is open-ended or ends after that start. It also overlaps
        // if it starts at or after the new start, has an end, and ends by the new end when the new
        // one has one. The row must then also have the same certainty, start after inserted, or
        // share start, end and severity. Example with a new warning of 100–200: stored 50–150 and
        // 120–180 match, while 50–90 and 150–250 do not. A stored NULL start counts as 0.
        StringBuilder where = new StringBuilder();
        where.append(buildIdentityWhere(regionId, warningTypeId, geoType, polygon, warningSource));
        where.append(" AND published <= ").append(published);
        where.append(" AND ( ( IFNULL(validFrom, 0) <= ").append(validFrom);
        where.append(" AND ( validTo IS NULL OR validTo = 0 OR validTo > ").append(validFrom);
        where.append(" )  ) OR ( IFNULL(validFrom, 0) >= ").append(validFrom).append(" AND validTo IS NOT NULL AND validTo != 0");
        where.append((validTo != null && validTo != 0) ? " AND validTo <= " + validTo : "");
        where.append(" )  ) AND ( certainty = ").append(sqlText(certainty)).append(" OR validFrom > ").append(inserted);
        where.append(" OR ( IFNULL(validFrom, 0) == ").append(validFrom).append(" AND ");
        where.append((validTo != null && validTo != 0) ? "validTo = " + validTo : "( validTo IS NULL OR validTo = 0 )");
        where.append(" AND ");
        // An empty severity also matches NULL or empty text, as in existsWarning.
        if (severity != null && severity.length() != 0)
            where.append("severity = ").append(sqlText(severity));
        else
            where.append("( severity IS NULL OR severity = '' ) ");
        where.append(" ) ) ");

        // Each matching row is read through readWarning so it can be scored and handed back to the
        // caller.
        Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                where.toString(), null, null, null, null);
        if (warningCursor != null) {
            try {
                warningCursor.moveToFirst();
                while (!warningCursor.isAfterLast()) {
                    JSONObject warning = readWarning(warningCursor);

                    String sCancellation = warning.optString("cancellation");
                    // readWarning leaves cancellation out when the column is NULL, and the empty
                    // optString result then parses as false.
                    boolean existingCancellation = sCancellation != null && Boolean.parseBoolean(sCancellation);
                    long vTo = warning.optLong("validTo");
                    String existingCertainty = warning.optString("certainty");
                    String existingSeverity = warning.optString("severity");

                    // Rows with a different cancellation flag are still returned and deleted, but
                    // they get no similarity flag and do not affect the extension code.
                    if (isCancellation == existingCancellation) {
                        boolean isSimilarValidTo = false;
                        // The end is similar when both are open, or when the new end is no later
                        // than the stored one: new 200 against stored 250 is similar, new 300
                        // against 250 is not. vTo is 0 for a stored NULL end.
                        if (((validTo == null || validTo == 0) && vTo == 0) || ((validTo != null) && (validTo != 0) && (validTo <= vTo))) {
                            isSimilarValidTo = true;
                        }
                        boolean isCertaintySimilar = false;
                        // Both empty counts as similar, and one empty with the other set does not;
                        // otherwise the new certainty must be at least the stored one, e.g. new
                        // "3" against "2". Non-integer text throws NumberFormatException.
                        if (((certainty == null || certainty.length() == 0) && (existingCertainty == null || existingCertainty.length() == 0))
                                || (certainty != null && certainty.length() > 0 && existingCertainty != null && existingCertainty.length() > 0) &&
                                (Integer.parseInt(certainty) >= Integer.parseInt(existingCertainty))) {
                            isCertaintySimilar = true;
                        }
                        boolean isSeveritySimilar = false;
                        // Here the new severity must be at most the stored one: new "2" against
                        // stored "3" is similar, "4" against "3" is not. Both empty also counts,
                        // and non-integer text throws.
                        if ((severity == null || severity.length() == 0)
                                && (existingSeverity == null || existingSeverity.length() == 0)
                                || (severity != null && severity.length() > 0)
                                && (existingSeverity != null && existingSeverity.length() > 0)
                                && (Integer.parseInt(severity) <= Integer.parseInt(existingSeverity))) {
                            isSeveritySimilar = true;
                        }

                        if (replacedInfo != null) {
                            // Code 1 marks a new warning that lasts longer than a stored one with
                            // an end: it is open-ended, or its end is later, e.g. new end 300
                            // against stored 250.
                            boolean newOneIsValidTo = (validTo == null || validTo == 0) && (vTo > 0);
                            boolean newOneHasLowerEndDate = (validTo != null && validTo != 0) && (vTo > 0) && (validTo > vTo);
                            // Precedence is 1, then 2, then 3: once 1 is set no later row changes
                            // it, and 2 can replace 3 but not the reverse. Example: a first row
                            // differing only in certainty sets 3, and a later row whose severity
                            // is not similar raises it to 2.
                            if (newOneIsValidTo || newOneHasLowerEndDate)
                                replacedInfo.set(1);
                            else if (replacedInfo.get() != 1 && !isSeveritySimilar) {
                                replacedInfo.set(2);
                            } else if (replacedInfo.get() != 1 && isSeveritySimilar
                                    && (replacedInfo.get() != 2 && !isCertaintySimilar)) {
                                replacedInfo.set(3);
                            }
                        }
                        // Only rows similar in end, certainty and severity get replacementSimilar,
                        // which insertWarning reads to decide whether the new warning counts as
                        // new.
                        if (isSimilarValidTo && isCertaintySimilar && isSeveritySimilar) {
                            try {
                                warning.put("replacementSimilar", true);
                            } catch (JSONException e) {
                                Log.w("Unwetter", "replacementSimilar", e);
                            }
                        }
                    }

                    matchingWarnings.add(warning);
                    warningCursor.moveToNext();
                }
            } finally {
                warningCursor.close();
            }
        }
        // Deletes with the same clause as the query; this runs even when the cursor was null.
        database.delete("warnings", where.toString(), null);
        return matchingWarnings;
    }

    /**
     * Returns the polygon warnings (region "-1") whose polygon text equals the given one and that
     * are still active: end and expiry each at or after now, or unset as NULL or 0. The polygon is
     * bound as a parameter, so it is matched literally, and a null polygon becomes the text null.
     */
    public List<JSONObject> getWarningsByPolygon(String polygon, long now) {
        List<JSONObject> warnings = new ArrayList<JSONObject>();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("regionId = -1 AND ")
                    .append("(( ")
                    .append("validTo >= " + now + " OR ")
                    .append("validTo IS NULL OR ")
                    .append("validTo = 0").append(" ) AND ( ")
                    .append("expires >= " + now + " OR ")
                    .append("expires IS NULL OR ")
                    .append("expires = 0").append(" )) AND ")
                    .append("polygon = ?");
            Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                    where.toString(), new String[] { String.valueOf(polygon) }, null, null, null);
            try {
                // Each row becomes JSON through readWarning; no matching rows give an empty list.
                warningCursor.moveToFirst();
                while (!warningCursor.isAfterLast()) {
                    JSONObject warning = readWarning(warningCursor);
                    warnings.add(warning);
                    warningCursor.moveToNext();
                }
            } finally {
                warningCursor.close();
            }
        }
        return warnings;
    }

    /**
     * Finds polygon warnings that apply at a position in two stages. The SQL keeps rows whose
     * stored bounding box contains the point, edges included. The loop then keeps those whose
     * parsed shape contains the point or for which RegionLoader.isWithinZoomRadius holds with 8.
     * No time condition applies, so ended rows still in the table are returned too.
     */
    public List<JSONObject> getWarningsAt(double lat, double lon) {
        List<JSONObject> warnings = new ArrayList<JSONObject>();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("regionId='-1' AND ")
                    .append("polygon_latMin <= " + Double.toString(lat) + " AND ")
                    .append("polygon_latMax >= " + Double.toString(lat) + " AND ")
                    .append("polygon_lonMin <= " + Double.toString(lon) + " AND ")
                    .append("polygon_lonMax >= " + Double.toString(lon));
            // The coordinates are doubles appended as plain numbers, so no quoting is involved.
            Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                    where.toString(), null, null, null, null);
            try {
                warningCursor.moveToFirst();
                while (!warningCursor.isAfterLast()) {
                    JSONObject warning = readWarning(warningCursor);
                    warnings.add(warning);
                    warningCursor.moveToNext();
                }
            } finally {
                warningCursor.close();
            }
        }
        // RegionLoader takes the position as longitude first, latitude second.
        double[] position = new double[]{lon, lat};
        // Removing inside an index loop needs the i-- so the element shifted into slot i is not
        // skipped.
        for (int i = 0; i < warnings.size(); i++) {
            JSONObject warning = warnings.get(i);
            String polygon = warning.optString("polygon");
            // A polygon row stored without polygon text is reported through ErrorReporter and
            // removed from the list.
            if (polygon == null || polygon.length() == 0) {
                ErrorReporter er = ErrorReporter.getInstance();
                er.logError(new IllegalStateException("regionId -1 but no polygon"));
                warnings.remove(i);
                i--;
            }
            // The exclusion polygon and the name are passed along so the parsed shape honours them
            // in the containment test.
            RegionData reg = RegionLoader.parseRegionWithoutArray(dbHelper.context, polygon,
                    warning.optString("polygonExclude"), warning.optString("polygonName"));
            if (!(RegionLoader.buildPath(reg).contains(lon, lat) ||
                    RegionLoader.isWithinZoomRadius(reg, position, 8))) {
                warnings.remove(i);
                i--;
            }
        }
        return warnings;
    }

    /**
     * Runs the same bounding-box query as getWarningsAt but returns parsed shapes instead of
     * warnings, one for each row whose shape contains the point or passes the same radius test
     * with 8. Shapes are collected into a separate list, so the warning list only shrinks for rows
     * without polygon text.
     */
    public List<RegionData> getWarningPolygons(double lat, double lon) {
        List<JSONObject> warnings = new ArrayList<JSONObject>();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("regionId='-1' AND ")
                    .append("polygon_latMin <= " + Double.toString(lat) + " AND ")
                    .append("polygon_latMax >= " + Double.toString(lat) + " AND ")
                    .append("polygon_lonMin <= " + Double.toString(lon) + " AND ")
                    .append("polygon_lonMax >= " + Double.toString(lon));
            Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                    where.toString(), null, null, null, null);
            try {
                warningCursor.moveToFirst();
                while (!warningCursor.isAfterLast()) {
                    JSONObject warning = readWarning(warningCursor);
                    warnings.add(warning);
                    warningCursor.moveToNext();
                }
            } finally {
                warningCursor.close();
            }
        }
        List<RegionData> polygons = new ArrayList<RegionData>();
        double[] position = new double[]{lon, lat};
        for (int i = 0; i < warnings.size(); i++) {
            JSONObject warning = warnings.get(i);
            String polygon = warning.optString("polygon");
            if (polygon == null || polygon.length() == 0) {
                ErrorReporter er = ErrorReporter.getInstance();
                er.logError(new IllegalStateException("regionId -1 but no polygon"));
                warnings.remove(i);
                i--;
            }
            RegionData reg = RegionLoader.parseRegionWithoutArray(dbHelper.context, polygon,
                    warning.optString("polygonExclude"), warning.optString("polygonName"));
            // Shapes are kept in query order, and as in getWarningsAt no time filter applies.
            if (RegionLoader.buildPath(reg).contains(lon, lat) || RegionLoader.isWithinZoomRadius(reg, position, 8))
                polygons.add(reg);
        }
        return polygons;
    }

    /**
     * Returns the active warnings of one region: end and expiry each at or after now, or unset as
     * NULL or 0, so a warning ending exactly at now still counts. The region id goes through
     * sqlRegionId, so it is quoted and escaped before being inlined.
     */
    public List<JSONObject> getWarningsByRegion(String regionId, long now) {
        List<JSONObject> warnings = new ArrayList<JSONObject>();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("regionId = " + sqlRegionId(regionId) + " AND ")
                    .append("(( ")
                    .append("validTo >= " + now + " OR ")
                    .append("validTo IS NULL OR ")
                    .append("validTo = 0").append(" ) AND ( ")
                    .append("expires >= " + now + " OR ")
                    .append("expires IS NULL OR ")
                    .append("expires = 0").append(" ))");
            Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                    where.toString(), null, null, null, null);
            try {
                warningCursor.moveToFirst();
                while (!warningCursor.isAfterLast()) {
                    JSONObject warning = readWarning(warningCursor);
                    warnings.add(warning);
                    warningCursor.moveToNext();
                }
            } finally {
                warningCursor.close();
            }
        }
        return warnings;
    }

    /**
     * Collects the external ids of open-ended warnings, those whose end is NULL or 0, grouped by
     * region id, for example {"12":["a","b"],"-1":["c"]}. Rows of a listed region count directly;
     * polygon rows count only when the position is valid and inside their bounding box, edges
     * included. Rows without an external id are skipped. The method returns null instead of an
     * empty object when nothing was found, and its result has the shape deleteByExternalIds takes.
     */
    public JSONObject getExternalIdsAt(Set<String> regions, double lat, double lon) {
        JSONObject externalIds = new JSONObject();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("validTo IS NULL OR validTo = 0");
            Cursor cursor = database.query("warnings", BOUNDS_COLUMNS,
                    where.toString(), null, null, null, null);
            // Checked once before the loop; an invalid position turns off the polygon branch.
            boolean invalidPosition = GeoMath.isInvalidCoordinate(lon, lat);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String regionId = cursor.getString(cursor.getColumnIndex("regionId"));
                    // If "-1" itself is in the set, polygon rows are taken by this branch without
                    // any position test.
                    if (regions.contains(regionId)) {
                        String externalId = cursor.getString(cursor.getColumnIndex("externalId"));
                        if (externalId != null) {
                            JSONArray ids;
                            try {
                                // The array for a region is created on first use and then filled
                                // in place.
                                ids = externalIds.optJSONArray(regionId);
                                if (ids == null) {
                                    ids = new JSONArray();
                                    externalIds.put(regionId, ids);
                                }
                                ids.put(externalId);
                            } catch (JSONException e) {
                                Log.w("Unwetter", "externalIds.put(regionId, ids)", e);
                            }
                        }
                    } else if (!invalidPosition && regionId.equals("-1")) {
                        // The bounds are read as text and parsed into doubles for the containment
                        // test.
                        double latMax = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_latMax")));
                        double lonMax = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_lonMax")));
                        double latMin = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_latMin")));
                        double lonMin = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_lonMin")));
                        if (latMin <= lat && lat <= latMax && lonMin <= lon && lon <= lonMax) {
                            String externalId = cursor.getString(cursor.getColumnIndex("externalId"));
                            if (externalId != null) {
                                JSONArray ids;
                                try {
                                    ids = externalIds.optJSONArray(regionId);
                                    if (ids == null) {
                                        ids = new JSONArray();
                                        externalIds.put(regionId, ids);
                                    }
                                    ids.put(externalId);
                                } catch (JSONException e) {
                                    Log.w("Unwetter", "externalIds.put(regionId, ids)", e);
                                }
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return externalIds.length() == 0 ? null : externalIds;
    }

    /**
     * Returns active warnings, those whose end and expiry are each at or after now or unset, that
     * belong to a listed region or are polygon warnings whose bounding box overlaps the visible
     * map area. The area is first split at the antimeridian into an array of rectangles, and
     * overlap with any one of them is enough.
     */
    public JSONArray getActiveWarnings(Date now, Set<String> regions, LatLngBounds bounds) {
        LatLngBounds[] boundsArray = RegionLoader.splitAtAntimeridian(bounds);
        JSONArray array = new JSONArray();
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("( (validTo IS NOT NULL AND validTo >= ").append(now.getTime())
                    .append(") OR validTo IS NULL OR validTo = 0 ) AND")
                    .append("( (expires IS NOT NULL AND expires >= ").append(now.getTime())
                    .append(") OR expires IS NULL OR expires = 0 )");
            Cursor cursor = database.query("warnings", FULL_COLUMNS,
                    where.toString(), null, null, null, null);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String regionId = cursor.getString(cursor.getColumnIndex("regionId"));
                    // Rows of listed regions are taken without any bounds check.
                    if (regions.contains(regionId))
                        array.put(readWarning(cursor));
                    else if (regionId.equals("-1")) {
                        boolean ok = false;
                        // Polygon warnings already covered by a "-<polygon>" entry are taken without a bounds check
                        if (!regions.contains("-" + cursor.getString(cursor.getColumnIndex("polygon")))) {
                            double latMax = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_latMax")));
                            double lonMax = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_lonMax")));
                            double latMin = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_latMin")));
                            double lonMin = Double.parseDouble(cursor.getString(cursor.getColumnIndex("polygon_lonMin")));
                            // The loop stops at the first overlapping rectangle.
                            for (LatLngBounds current : boundsArray) {
                                ok = RegionLoader.overlapsRect(current, latMax, lonMax, latMin, lonMin);
                                if (ok)
                                    break;
                            }
                            // moveToNext must come before continue, or the loop would stay on the
                            // same row forever.
                            if (!ok) {
                                cursor.moveToNext();
                                continue;
                            }
                        }
                        array.put(readWarning(cursor));
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Deletes rows whose end or expiry has passed, open-ended rows that started more than
     * 15552000000 ms (180 days) before now, and rows starting more than 31536000000 ms (365 days)
     * after now. Example: now 20000000000 gives the cut-off 4448000000 for the start of open-ended
     * rows.
     */
    public void deleteExpired(Date now) {
        synchronized(WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("( validTo IS NOT NULL AND validTo != 0 AND validTo < ").append(now.getTime())
                    .append(" ) OR ( ( validTo IS NULL OR validTo = 0 ) AND validFrom < ")
                    .append(now.getTime() - 15552000000L)
                    .append(" ) OR ( expires IS NOT NULL AND expires != 0 AND expires < ").append(now.getTime())
                    .append(" ) OR ( validFrom > ")
                    .append(now.getTime() + 31536000000L)
                    .append(" )");
            database.delete("warnings", where.toString(), null);
        }
    }

    /**
     * Removes the rows named by a JSON object that maps region ids to arrays of external ids, the
     * shape getExternalIdsAt returns, with one delete per id inside a single transaction. A
     * JSONException skips setTransactionSuccessful, so every delete of the call is rolled back and
     * the error is only logged.
     */
    public void deleteByExternalIds(JSONObject externalIds) {
        synchronized(WarningStore.class) {
            database.beginTransaction();
            try {
                for (Iterator<String> iterator = externalIds.keys(); iterator.hasNext();) {
                    String regionId = iterator.next();
                    JSONArray ids = externalIds.getJSONArray(regionId);
                    for (int i = 0; i < ids.length(); i++) {
                        String externalId = ids.getString(i);
                        StringBuilder where = new StringBuilder();
                        where.append("regionId = ").append(sqlRegionId(regionId))
                                .append(" AND externalId = ?");
                        database.delete("warnings", where.toString(),
                                new String[] { externalId });
                    }
                }
                database.setTransactionSuccessful();
            } catch (JSONException e) {
                Log.w("Unwetter", "deleteEndless", e);
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the first active row for a region and external id, or null when none matches; active
     * means end and expiry each at or after now or unset. A null eId is bound as the text null.
     */
    public JSONObject getWarning(String region, String eId, long now) {
        synchronized (WarningStore.class) {
            StringBuilder where = new StringBuilder();
            where.append("regionId = ").append(sqlRegionId(region))
                    .append(" AND externalId = ?").append(" AND ")
                    .append("(( validTo >= ")
                    .append(now).append(" OR validTo IS NULL OR validTo = 0 ) AND ")
                    .append("( expires >= ").append(now)
                    .append(" OR expires IS NULL OR expires = 0 ))");
            Cursor cursor = database.query("warnings", BASIC_COLUMNS,
                    where.toString(), new String[] { String.valueOf(eId) }, null, null, null);
            try {
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return null;
                }
                // readWarning runs before finally closes the cursor, so the row is read while the
                // cursor is still open.
                return readWarning(cursor);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Sets seen to "true" on the stored rows that match this JSON warning by identity,
     * cancellation text, exact start, end, certainty, severity and text; expiry is not part of the
     * match. Warnings with severity "-1" and those already flagged seen are left alone without a
     * database call.
     */
    public void markSeen(JSONObject warning) {
        String severity = warning.optString("severity");
        // A missing seen key gives an empty string, which parses as false.
        boolean seen = Boolean.parseBoolean(warning.optString("seen"));
        if (severity != null && severity.equals("-1"))
            return;
        if (seen)
            return;
        String regionId = warning.optString("regionId");
        String cancellation = warning.optString("cancellation");
        // optLong gives 0 for a missing start, which matches a stored NULL through IFNULL.
        long validFrom = warning.optLong("validFrom");
        long validTo = warning.optLong("validTo");
        String warningText = warning.optString("warningText");
        String warningTypeId = warning.optString("warningTypeId");
        String certainty = warning.optString("certainty");
        String geoType = warning.optString("geoType");
        String polygon = warning.optString("polygon");
        String warningSource = warning.optString("warningSource");
        String where = buildIdentityWhere(regionId, warningTypeId, geoType, polygon, warningSource);
        StringBuilder s = new StringBuilder();
        // Cancellation is compared here as its escaped text, not in the 'true' or 'false' form
        // existsWarning builds.
        s.append(where).append(" AND cancellation = ").append(sqlText(cancellation));
        s.append(" AND ( IFNULL(validFrom, 0) = ").append(validFrom);
        s.append(" ) AND ( ");
        // A zero end matches a stored NULL or 0.
        if (validTo != 0)
            s.append("validTo = ").append(validTo);
        else
            s.append("validTo IS NULL OR validTo = 0");
        s.append(" ) AND ");
        if (certainty != null && certainty.length() != 0)
            s.append("certainty = ").append(sqlText(certainty));
        else
            s.append("( certainty IS NULL OR certainty = '' ) ");
        s.append(" AND ");
        if (severity != null && severity.length() != 0)
            s.append("severity = ").append(sqlText(severity));
        else
            s.append("( severity IS NULL OR severity = '' ) ");
        s.append(" AND ");
        // As in existsWarning, the text is bound as a parameter only when the placeholder is
        // present.
        if (warningText != null && warningText.length() != 0)
            s.append("warningText = ?");
        else
            s.append("( warningText IS NULL OR warningText = '' ) ");

        String whereStr = s.toString();

        String[] whereParams = null;
        if (warningText != null && warningText.length() != 0)
            whereParams = new String[] { warningText };

        ContentValues v = new ContentValues();
        v.put("seen", "true");
        // Every matching row is updated, not just the first.
        database.update("warnings", v, whereStr, whereParams);
    }

    /**
     * Reports closed when openDatabase was never called or when the handle is no longer open, for
     * example after close.
     */
    public boolean isClosed() {
        synchronized (WarningStore.class) {
            return database == null || !database.isOpen();
        }
    }

    /**
     * Marks as seen the rows matching a warning given as string pairs, with the same keys as
     * insertWarning ("text" for the text) and the same clause as markSeen. A missing start counts
     * as 0 and a missing end as open; non-numeric values throw NumberFormatException from
     * Long.parseLong.
     */
    public void markSeenByParams(Map<String, String> args) {
        String regionId = args.get("regionId");
        String cancellation = args.get("cancellation");
        Long validFrom = 0L;
        String _validFrom = args.get("validFrom");
        if (_validFrom != null)
            validFrom = Long.parseLong(_validFrom);
        Long validTo = null;
        String _validTo = args.get("validTo");
        if (_validTo != null)
            validTo = Long.parseLong(_validTo);
        String warningText = args.get("text");
        String warningTypeId = args.get("warningTypeId");
        String severity = args.get("severity");
        String certainty = args.get("certainty");
        String geoType = args.get("geoType");
        String polygon = args.get("polygon");
        String warningSource = args.get("warningSource");
        String where = buildIdentityWhere(regionId, warningTypeId, geoType, polygon, warningSource);
        StringBuilder s = new StringBuilder();
        s.append(where).append(" AND cancellation = ").append(sqlText(cancellation));
        s.append(" AND ( IFNULL(validFrom, 0) = ").append(validFrom);
        s.append(" ) AND ( ");
        if (validTo != null && validTo != 0)
            s.append("validTo = ").append(validTo);
        else
            s.append("validTo IS NULL OR validTo = 0");
        s.append(" ) AND ");
        if (certainty != null && certainty.length() != 0)
            s.append("certainty = ").append(sqlText(certainty));
        else
            s.append("( certainty IS NULL OR certainty = '' ) ");
        s.append(" AND ");
        if (severity != null && severity.length() != 0)
            s.append("severity = ").append(sqlText(severity));
        else
            s.append("( severity IS NULL OR severity = '' ) ");
        s.append(" AND ");
        if (warningText != null && warningText.length() != 0)
            s.append("warningText = ?");
        else
            s.append("( warningText IS NULL OR warningText = '' ) ");

        String whereStr = s.toString();

        String[] whereParams = null;
        if (warningText != null && warningText.length() != 0)
            whereParams = new String[] { warningText };

        ContentValues v = new ContentValues();
        v.put("seen", "true");
        database.update("warnings", v, whereStr, whereParams);
    }

    /**
     * Tells whether a warning given as string pairs is stored and flagged seen, using the same
     * match as markSeenByParams. Only the first matching row is read, and the result is false when
     * no row matches or its seen text is empty or not "true".
     */
    public boolean isSeen(Map<String, String> args) {
        String regionId = args.get("regionId");
        String cancellation = args.get("cancellation");
        Long validFrom = 0L;
        String _validFrom = args.get("validFrom");
        if (_validFrom != null)
            validFrom = Long.parseLong(_validFrom);
        Long validTo = null;
        String _validTo = args.get("validTo");
        if (_validTo != null)
            validTo = Long.parseLong(_validTo);
        String warningText = args.get("text");
        String warningTypeId = args.get("warningTypeId");
        String severity = args.get("severity");
        String certainty = args.get("certainty");
        String geoType = args.get("geoType");
        String polygon = args.get("polygon");
        String warningSource = args.get("warningSource");
        String where = buildIdentityWhere(regionId, warningTypeId, geoType, polygon, warningSource);
        StringBuilder s = new StringBuilder();
        s.append(where).append(" AND cancellation = ").append(sqlText(cancellation));
        s.append(" AND ( IFNULL(validFrom, 0) = ").append(validFrom);
        s.append(" ) AND ( ");
        if (validTo != null && validTo != 0)
            s.append("validTo = ").append(validTo);
        else
            s.append("validTo IS NULL OR validTo = 0");
        s.append(" ) AND ");
        if (certainty != null && certainty.length() != 0)
            s.append("certainty = ").append(sqlText(certainty));
        else
            s.append("( certainty IS NULL OR certainty = '' ) ");
        s.append(" AND ");
        if (severity != null && severity.length() != 0)
            s.append("severity = ").append(sqlText(severity));
        else
            s.append("( severity IS NULL OR severity = '' ) ");
        s.append(" AND ");
        if (warningText != null && warningText.length() != 0)
            s.append("warningText = ?");
        else
            s.append("( warningText IS NULL OR warningText = '' ) ");

        String whereStr = s.toString();

        String[] whereParams = null;
        if (warningText != null && warningText.length() != 0)
            whereParams = new String[] { warningText };

        Cursor warningCursor = database.query("warnings", BASIC_COLUMNS,
                whereStr, whereParams, null, null, null);
        // A null cursor falls through to false.
        if (warningCursor != null) {
            try {
                warningCursor.moveToFirst();
                if (!warningCursor.isAfterLast()) {
                    String sSeen = warningCursor.getString(warningCursor.getColumnIndex("seen"));
                    return (sSeen != null && sSeen.length() > 0 && Boolean.parseBoolean(sSeen));
                }
            } finally {
                warningCursor.close();
            }
        }
        return false;
    }
}
