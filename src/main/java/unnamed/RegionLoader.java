/*
 * Turns region outlines into map polygons, tests points and boxes against them, and fetches and
 * caches region files. Cached CSV text, downloaded bytes and space-separated coordinate strings
 * are parsed into RegionData with padded GeoBounds. readRegion and readRegionWithBounds do the CSV
 * parsing; the download methods feed fetched bytes through readRegion and pass the results to
 * RegionDatabase.insertBounds. collectNamesAt and loadRegionsAt take candidate ids from
 * RegionDatabase for zooms 6 to 10, re-read cached files from the highest zoom down, and confirm
 * each hit with buildPath or isWithinZoomRadius. The static zoomRadii map is shared by bounds
 * padding and the border-distance test. When a cache file fails to parse, it is deleted together
 * with its stored bound.
 */
package unnamed;

import de.syrero.unwetter.gm.R;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/** collection of methods to read, download and cache region polygons. */
public final class RegionLoader {
    /**
     * Keys run 5 to 10, and each radius is half of the one before it. createZoomBounds and
     * isWithinZoomRadius unbox the looked-up value, so a zoom outside 5..10 gets null and throws
     * NullPointerException.
     */
    public static Map<Integer, Double> zoomRadii = new HashMap<>();
    static {
        // radius per zoom level within which a position still counts as inside a region
        zoomRadii.put(5, 3.037310085171196);
        zoomRadii.put(6, 1.5186550384589306);
        zoomRadii.put(7, 0.7593275187140688);
        zoomRadii.put(8, 0.3796637592935626);
        zoomRadii.put(9, 0.1898318796380315);
        zoomRadii.put(10, 0.09491593981687152);
    }
    /**
     * Accepts any name ending in .csv, even one without an underscore. RegionNameFilter, by
     * contrast, also needs an underscore-separated region suffix.
     */
    public static final FilenameFilter csvFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".csv");
        }
    };

    /**
     * A null names set makes RegionNameFilter accept every underscore-named .csv file. dir.list
     * returns null when dir is not a readable directory, and that case reports false.
     */
    public static boolean hasCsvFiles(File dir) {
        String[] csvFiles = dir.list(new RegionNameFilter(null));
        return csvFiles != null && csvFiles.length > 0;
    }

    /**
     * Only outer ring points of every polygon go into the box; holes are not visited. Each corner
     * is then pushed outward diagonally by the zoom radius. With no points at all,
     * StateFailures.throwIllegalState is called, and null is returned only if that call comes
     * back.
     */
    public static GeoBounds createZoomBounds(Set<PolygonOptions> polygons, int zoom, String regionCode, String regionText) {
        LatLngBounds.Builder latLngBuilder = LatLngBounds.builder();
        boolean somePoints = false;
        for (PolygonOptions polygon : polygons) {
            for (LatLng point : polygon.getPoints()) {
                latLngBuilder.include(point);
                somePoints = true;
            }
        }
        // somePoints is needed because LatLngBounds.Builder.build fails when nothing was included.
        if (!somePoints) {
            StateFailures.throwIllegalState();
            return null;
        } else {
            LatLngBounds latLngBounds = latLngBuilder.build();
            double[] southWest = new double[] { latLngBounds.southwest.longitude, latLngBounds.southwest.latitude };
            double[] southWestTarget = new double[2];
            double[] northEast = new double[] { latLngBounds.northeast.longitude, latLngBounds.northeast.latitude };
            double[] northEastTarget = new double[2];
            // The radius r becomes sqrt(2·r²) = r·√2, the diagonal of a square with side r. Moving
            // that far at 225° or 45° therefore shifts a corner by about r in both directions.
            // Zoom 8 example: 0.37966 × 1.41421 ≈ 0.53692.
            double radius = zoomRadii.get(zoom);
            radius *= radius * 2;
            radius = Math.sqrt(radius);
            // Arrays hold longitude first and latitude second, as built above. A bearing of 225°
            // moves the south-west corner further south-west.
            GeoMath.destinationPoint(southWest, radius, 225D, southWestTarget);
            // Going west from a negative longitude and landing on a positive one means the
            // antimeridian was crossed. Clamping to -180 keeps the west edge left of the east
            // edge.
            if (southWest[0] < 0D && southWestTarget[0] > 0D) {
                southWestTarget[0] = -180D; //fix wrapping
            }
            GeoMath.destinationPoint(northEast, radius, 45D, northEastTarget);
            // Mirror of the west case: a positive east edge that turned negative is clamped just
            // below 180, so it is not read as -180.
            if (northEast[0] > 0D && northEastTarget[0] < 0D) {
                northEastTarget[0] = 179.9999999999; //fix wrapping
            }
            // Arguments are west longitude, south latitude, east longitude and north latitude, in
            // that order. The zoom level is stored as the region index.
            GeoBounds r = new GeoBounds(southWestTarget[0], southWestTarget[1], northEastTarget[0], northEastTarget[1]);
            r.setName(regionCode);
            r.setRegionIndex(zoom);
            r.setLabel(regionText);
            return r;
        }
    }

    /**
     * Returns the subset of find that has no .csv file in dir whose suffix, as given by
     * getFileSuffix, names it. The set is copied so the caller's set is not changed. If dir cannot
     * be listed, all of find is returned.
     */
    public static Set<String> filterUnloaded(Context context, File dir, Set<String> find) {
        Set<String> r = new HashSet<>(find);
        String[] csvFiles = dir.list(RegionLoader.csvFilter);
        if (csvFiles != null) {
            for (String csvFile : csvFiles) {
                String region = NotificationHelper.getFileSuffix(context, csvFile);
                if (region != null) {
                    r.remove(region);
                    // Stops scanning the directory as soon as every requested region has been
                    // matched.
                    if (r.isEmpty()) {
                        break;
                    }
                }
            }
        }
        return r;
    }

    /**
     * Same filtering as filterUnloaded, applied to the cache directories of zooms 10 down to 6. A
     * file at any of these zooms removes the region; the zoom 5 directory is not checked.
     */
    public static Set<String> excludeStoredRegions(Context context, Set<String> regions) {
        Set<String> r = new HashSet<>(regions);
        for (int i = 10; i >= 6; --i) {
            File dir = CacheManager.getInstance(context).getRegionDir(i);
            if (dir.exists()) {
                String[] files = dir.list(RegionLoader.csvFilter);
                if (files != null) {
                    for (String csvFile : files) {
                        String regionName = NotificationHelper.getFileSuffix(context, csvFile);
                        if (regionName != null && regions.contains(regionName)) {
                            r.remove(regionName);
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * The box is given by its edges. The first test matches when bounds contains the box, edges
     * included, and only if bounds has positive width and height. The second test is a plain
     * overlap in which touching edges don't count.
     */
    public static boolean overlapsRect(LatLngBounds bounds, double north, double east, double south, double west) {
        if ((bounds.southwest.longitude < bounds.northeast.longitude)
                && (bounds.southwest.latitude < bounds.northeast.latitude)
                && (bounds.southwest.longitude <= west)
                && (bounds.southwest.latitude <= south)
                && (bounds.northeast.longitude >= east)
                && (bounds.northeast.latitude >= north)) {
            return true;
        }

        // Touching edges fail the strict comparisons. Example: bounds longitudes -10..10 with box
        // west 10, east 20 gives 10 < 10, which is false, so there is no overlap.
        return (bounds.southwest.longitude < east)
                && (west < bounds.northeast.longitude)
                && (bounds.southwest.latitude < north)
                && (south < bounds.northeast.latitude);
    }

    /**
     * When the query box crosses the antimeridian, each half is tested on its own. The result is
     * true if either half meets regionBorder.
     */
    public static boolean intersectsWrapped(LatLngBounds queryRegion, LatLngBounds regionBorder) {
        boolean intersects;
        // An east longitude below the west one marks a wrapped box. Example: west 170, east -170
        // gives -340, which splits into 170..179.9999999999 and -180..-170.
        if (queryRegion.northeast.longitude - queryRegion.southwest.longitude < 0D) { //detect wrapping
            LatLngBounds left = new LatLngBounds(queryRegion.southwest, new LatLng(queryRegion.northeast.latitude, 179.9999999999));
            LatLngBounds right = new LatLngBounds(new LatLng(queryRegion.southwest.latitude, -180D), queryRegion.northeast);
            intersects = boundsIntersect(left, regionBorder)
                    || boundsIntersect(right, regionBorder);
        } else {
            intersects = boundsIntersect(queryRegion, regionBorder);
        }
        return intersects;
    }

    /**
     * Same two tests as overlapsRect, with regionBorder as the box. First, the query box fully
     * contains the border, edges included, when it has positive size. Otherwise a strict overlap
     * is required.
     */
    public static boolean boundsIntersect(LatLngBounds queryRegion, LatLngBounds regionBorder) {
        if ((queryRegion.southwest.longitude < queryRegion.northeast.longitude)
                && (queryRegion.southwest.latitude < queryRegion.northeast.latitude)
                && (queryRegion.southwest.longitude <= regionBorder.southwest.longitude)
                && (queryRegion.southwest.latitude <= regionBorder.southwest.latitude)
                && (queryRegion.northeast.longitude >= regionBorder.northeast.longitude)
                && (queryRegion.northeast.latitude >= regionBorder.northeast.latitude)) {
            return true;
        }

        // Strict inequalities mean two boxes that only share an edge do not intersect.
        return (queryRegion.southwest.longitude < regionBorder.northeast.longitude)
                && (regionBorder.southwest.longitude < queryRegion.northeast.longitude)
                && (queryRegion.southwest.latitude < regionBorder.northeast.latitude)
                && (regionBorder.southwest.latitude < queryRegion.northeast.latitude);
    }

    /**
     * Every outer ring and every hole becomes a subpath of one Path. Under the even-odd rule a
     * point inside a hole crosses two boundaries and counts as outside.
     */
    public static Path buildPath(RegionData regionData) {
        Path pathBuilder = new Path.PathImpl();
        // winding rule 0
        pathBuilder.setWindingRule(Path.WIND_EVEN_ODD);
        // The Path is rebuilt from the polygon options on each call; nothing is cached.
        for (PolygonOptions polygon : regionData.getPolygonOptions()) {
            addRingToPath(pathBuilder, polygon.getPoints());
            for (List<LatLng> holePoints : polygon.getHoles()) {
                addRingToPath(pathBuilder, holePoints);
            }
        }
        return pathBuilder;
    }

    /**
     * A point list can hold several rings. A ring starts with moveTo and ends at the first later
     * point exactly equal to its start, where closePath is called. Example: A,B,C,A,D,E,D yields
     * A-B-C-A and D-E-D. If the last ring never repeats its start, it is left open.
     */
    public static void addRingToPath(Path pathBuilder, List<LatLng> points) {
        for (int i = 0; i < points.size(); i++) {
            LatLng point1 = points.get(i);
            pathBuilder.moveTo(point1.longitude, point1.latitude);
            // Skips the start point so it is not compared with itself. After the closing point,
            // the outer loop's increment moves to the next ring's start.
            i++;
            while (i < points.size()) {
                LatLng point2 = points.get(i);
                pathBuilder.lineTo(point2.longitude, point2.latitude);
                if ((point1.latitude == point2.latitude) && (point1.longitude == point2.longitude)) {
                    pathBuilder.closePath();
                    break;
                }
                i++;
            }
        }
    }

    /**
     * The regionCode string is split on spaces into "lat,lng" pairs that form the outer ring. The
     * same string, prefixed with a dash, becomes the polygon's code. holesCoords uses the same
     * pair format, and each hole closes when a pair repeats its start text. A pair without a comma
     * throws ArrayIndexOutOfBoundsException.
     */
    public static WarningPolygon parseRegion(Context context, String regionCode, String holesCoords, String regionText,  JSONArray array) {
        String code = withDashPrefix(regionCode);
        // Pattern "#" still parses fraction digits. US symbols make '.' the decimal separator
        // whatever the device locale is.
        NumberFormat format = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
        PolygonOptions polygonOptions = new PolygonOptions();
        List<LatLng> coords = new ArrayList<>();
        String[] strings = regionCode.split(" ");
        for (String str : strings) {
            String[] latLng = str.split(",");
            double lat = parseCoordinate(format, latLng[0], code);
            double lng = parseCoordinate(format, latLng[1], code);
            coords.add(new LatLng(lat, lng));
        }
        polygonOptions.zIndex(6F);
        polygonOptions.addAll(coords);
        // Null or empty holesCoords means a polygon without holes.
        if (holesCoords != null && holesCoords.length() > 0) {
            coords = new ArrayList<>();
            String[] holes = holesCoords.split(" ");
            for (int i = 0; i < holes.length; i++) {
                String[] startLatLng = holes[i].split(",");
                String startLat = startLatLng[0];
                String startLng = startLatLng[1];
                double lat = parseCoordinate(format, startLat, code);
                double lng = parseCoordinate(format, startLng, code);
                coords.add(new LatLng(lat, lng));
                // The start pair is consumed before the loop, and closing compares raw text, not
                // parsed values. A final hole that never repeats its start is dropped and never
                // added.
                i++;
                while (i < holes.length) {
                    String[] holeLatLng = holes[i].split(",");
                    String latString = holeLatLng[0];
                    String lngString = holeLatLng[1];
                    lat = parseCoordinate(format, latString, code);
                    lng = parseCoordinate(format, lngString, code);
                    coords.add(new LatLng(lat, lng));
                    // a hole ends where it started
                    if (startLat.equals(latString)
                            && startLng.equals(lngString)) {
                        polygonOptions.addHole(coords);
                        coords.clear();
                        break;
                    }
                    i++;
                }
            }
        }
        Set<PolygonOptions> polygonOptionsSet = new HashSet<>();
        polygonOptionsSet.add(polygonOptions);

        // Missing region text falls back to the no_region_code string resource.
        if(regionText == null || regionText.length() == 0){
            regionText = context.getString(R.string.no_region_code);
        }
        WarningPolygon r = new WarningPolygon(code, regionText, array);
        // Bounds are padded with the zoom 10 radius, the smallest in the table: 0.09492 × √2 ≈
        // 0.13423.
        GeoBounds zoomBounds = createZoomBounds(polygonOptionsSet, 10, r.getRegionId(), r.getRegionName());
        r.setBound(zoomBounds);
        // The polygons are stored under zoom level 8, even though the bounds above used zoom 10.
        r.setPolygonOptionsAndZoom(polygonOptionsSet, 8);
        r.setZIndex(6F);
        return r;
    }

    /**
	 * parse region without additional data.
     */
    public static RegionData parseRegionWithoutArray(Context context, String regionCode, String holesCoords, String regionText) {
        // The JSON array is passed as null.
        return parseRegion(context, regionCode, holesCoords, regionText,  null);
    }

    /**
     * read region from csv file into region data.
     *
     * @param inputStream      must be UTF-8
     * @return null on failure
     */
    public static RegionData readRegion(Context context, InputStream inputStream, String fileName, int zoomLevel, long fileSize, File file) {
        // With no prepared bounds, readRegionWithBounds always computes them with
        // createZoomBounds.
        return readRegionWithBounds(context, inputStream, fileName, zoomLevel, null, fileSize, file);
    }

    /**
     * fast readRegion using already available bounds
     */
    public static RegionData readRegionWithBounds(Context context, InputStream inputStream, String fileName, int zoomLevel, GeoBounds bounds, long fileSize, File file) {
        // Each line is "lat;lng;holeFlag". A ring runs from its first line to the first later line
        // whose lat and lng text equal the start's. An outer ring opens a new polygon, and hole
        // rings after it attach to that polygon. A region is returned only if at least one polygon
        // was built, the file name yields a region code, and the decoded char count equals
        // fileSize. Any failure deletes the cached file and the stored bound, then returns null.
        BufferedReader bufRdr = null;
        DecimalFormat format = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
        float zIndex = NotificationHelper.getSeverityLevel(fileName);
        Set<PolygonOptions> polygonOptions = new HashSet();
        String regionCode = NotificationHelper.getFileSuffix(context, fileName);
        try {
            List<LatLng> coords = new ArrayList<>();
            List<LatLng> holeCoordinates = new ArrayList<>();

            PolygonOptions currentPolygon = null;
            // Keeps the last line that had fewer than three fields, for the failure message.
            String somethingWrong = null;
            // Counts decoded characters, not bytes. Since fileSize is a byte length, any
            // multi-byte UTF-8 character makes the sizes differ and the file is rejected.
            CountingReader countingReader = new CountingReader(inputStream, "UTF-8");
            bufRdr = new BufferedReader(countingReader);
            String line;
            while ((line = bufRdr.readLine()) != null) {
                String[] properties = line.split(";");
                // Boolean.valueOf is true only for "true" in any letter case. The flag on a ring's
                // first line decides whether the closed ring becomes an outline or a hole, even
                // though each point goes to its list by its own flag.
                boolean isHoleVertex = !(properties.length < 3) && Boolean.valueOf(properties[2]);
                if (properties.length < 3) {
                    somethingWrong = line;
                    continue;
                }
                // A non-hole ring start closes the current polygon, so holes always attach to the
                // most recent outer ring.
                if (currentPolygon != null && !isHoleVertex) { //we switched from holes to next polygon
                    polygonOptions.add(currentPolygon);
                    currentPolygon = null;
                }
                String latStringPrev = properties[0];
                String lngStringPrev = properties[1];
                double lngPrev = parseCoordinate(format, lngStringPrev, fileName);
                // Exactly 180 is nudged below 180 so the map does not wrap it to -180.
                if (lngPrev == 180D) {
                    lngPrev = 179.999999999999; //avoid wrapping
                }
                if (isHoleVertex) {
                    double latPrev = parseCoordinate(format, latStringPrev, fileName);
                    holeCoordinates.add(new LatLng(latPrev, lngPrev));
                } else {
                    double latPrev = parseCoordinate(format, latStringPrev, fileName);
                    coords.add(new LatLng(latPrev, lngPrev));
                }
                // Reads until the ring closes. If the stream ends first, the open ring's points
                // stay in the lists and the outer loop ends too.
                while ((line = bufRdr.readLine()) != null) {
                    properties = line.split(";");
                    if (properties.length < 3) {
                        somethingWrong = line;
                        continue;
                    }
                    String lngString = properties[1];
                    String latString = properties[0];
                    boolean nextIsHole = Boolean.valueOf(properties[2]);
                    double lng = parseCoordinate(format, lngString, fileName);
                    if (lng == 180D) {
                        lng = 179.999999999999; //avoid wrapping
                    }
                    if (nextIsHole) {
                        double lat = parseCoordinate(format, latString, fileName);
                        holeCoordinates.add(new LatLng(lat, lng));
                    } else {
                        double lat = parseCoordinate(format, latString, fileName);
                        coords.add(new LatLng(lat, lng));
                    }
                    // Closing compares text, so "7.0" does not close a ring that started at
                    // "7.00".
                    if (latStringPrev.equals(latString)
                            && lngStringPrev.equals(lngString)) {
                        if (currentPolygon == null) {
                            currentPolygon = new PolygonOptions();
                            currentPolygon.zIndex(zIndex);
                        }
                        if (!isHoleVertex) {
                            currentPolygon.addAll(coords);
                            coords.clear();
                        } else {
                            currentPolygon.addHole(holeCoordinates);
                            holeCoordinates.clear();
                        }
                        break;
                    }
                }

            }
            // The last polygon has no following outer ring to flush it, so it is added here.
            if (currentPolygon != null) {
                polygonOptions.add(currentPolygon);
            }
            if (!polygonOptions.isEmpty()) {
                if (regionCode != null) {
                    // Checks that the whole input was read, guarding against truncated files.
                    if (countingReader.charCount == fileSize) {
                        String t = NotificationHelper.extractLocationId(fileName);
                        RegionData r = new RegionData(regionCode, t);
                        // Prepared bounds are reused only when their name equals this file's
                        // region code; otherwise they are computed from the polygons.
                        GeoBounds rb = bounds != null && bounds.getName().equals(regionCode) ? bounds : createZoomBounds(polygonOptions, zoomLevel, r.getRegionId(), r.getRegionName());
                        r.setBound(rb);
                        r.setPolygonOptionsAndZoom(polygonOptions, zoomLevel);
                        r.setZIndex(zIndex);
                        return r;
                    }
                }
            }
            // Every non-returning path throws, so all rejections reach the cleanup below. The
            // message records the counts of leftover vertices.
            throw new RegionParseException("no polygons for File " + fileName + " zoom " + zoomLevel + " somethingWrong " + somethingWrong
                    + " nodes " + coords.size() + " holes " + holeCoordinates.size() + " fileSize " + fileSize + " readSize " + countingReader.charCount + " line " + line);
        } catch (RegionParseException wtf) {
            // Only a RegionParseException deletes the caller-supplied file here. IOException and
            // NumberFormatException are logged and sent to ErrorReporter instead. Other runtime
            // exceptions propagate without any cleanup.
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }
            }
            Log.w("Unwetter", "Exception occured when reading File: " + fileName, wtf);
            // RegionParseException extends IOException, so its catch must come before the
            // IOException catch for Java to accept it.
            if (bufRdr != null) {
                try {
                    bufRdr.close();
                } catch (IOException z) {
                    // swallow
                }
            }
        } catch (IOException ioe) {
            Log.e("Unwetter", "Exception occured when reading File: " + fileName, ioe);
            ErrorReporter.getInstance().logError(new IllegalStateException("parsing failed ioe " + fileName, ioe));
            if (bufRdr != null) {
                try {
                    bufRdr.close();
                } catch (IOException z) {
                    // swallow
                }
            }
        } catch (NumberFormatException nfe) {
            Log.e("Unwetter", "Exception occured when reading File: " + fileName, nfe);
            ErrorReporter.getInstance().logError(new IllegalStateException("parsing failed nfe " + fileName, nfe));
            if (bufRdr != null) {
                try {
                    bufRdr.close();
                } catch (IOException ioe) {
                    /* swallow we bail anyway */
                }
            }
        } finally {
            // Runs on the success path as well. A second close of a BufferedReader has no effect.
            if (bufRdr != null) {
                try {
                    bufRdr.close();
                } catch (IOException ioe) {
                    /* swallow we bail anyway */
                }
            }
        }
        // Reached only after a caught failure. The zoom directory's copy is removed too, which may
        // be a different file than the file argument.
        File parent = CacheManager.getInstance(context).getRegionDir(zoomLevel);
        File file2 = new File(parent, fileName);
        if (file2.exists()) {
            file2.delete();
        }
        // Removes the stored bound so the region is not found again by database lookups. Database
        // errors are reported, not thrown.
        if (regionCode != null) {
            RegionDatabase reg = null;
            try {
                reg = new RegionDatabase(context);
                reg.open();
                reg.deleteBound(regionCode);

            } catch (Throwable exc) {
                ErrorReporter.getInstance().logError(exc);
            } finally {
                if (reg != null) {
                    reg.close();
                }
            }
        }
        return null;
    }

    /**
     * Filters by the bound box first, then confirms with the exact path or the border-distance
     * radius. Any null element or null path makes the whole call return null, not a partial list.
     * Matches are sorted with Severity.AlertComparator.
     */
    public static List<RegionData> regionsContaining(double longitude, double latitude, List<RegionData> regionDatas) {
        if (regionDatas != null) {
            ArrayList<RegionData> matching = new ArrayList<>();
            double[] xy = new double[]{longitude, latitude};
            for (RegionData regionData : regionDatas) {
                if (regionData != null) {
                    GeoBounds reg = regionData.getBound();
                    if (reg != null) {
                        if (reg.contains(xy)) {
                            Path path = buildPath(regionData);
                            if (path != null) {
                                // A point just outside the outline still counts when it lies
                                // within the zoom radius of a border segment.
                                if (path.contains(longitude, latitude) ||  RegionLoader.isWithinZoomRadius(regionData, xy, regionData.getZoomLevel())) {
                                    matching.add(regionData);
                                }
                            } else {
                                DebugLog.log("path == null");
                                return null;
                            }
                        }
                    }
                } else {
                    DebugLog.log("regionData == null");
                    return null;
                }
            }
            Collections.sort(matching, new Severity.AlertComparator());
            return matching;
        } else {
            DebugLog.log("regionDatas == null");
            return null;
        }
    }

    /**
     * Example: "X1" becomes "-X1".
     */
    public static String withDashPrefix(String regionCode) {
        return "-" + regionCode;
    }

    /**
     * Uses String.hashCode, which can be negative. For instance, a hash of -5 gives "--5", and "a"
     * (hash 97) gives "-97".
     */
    public static String hashTag(String regionCode) {
        int i = regionCode.hashCode();
        return "-" + i;
    }

    /**
     * As an IOException, it travels through the same throws clauses as stream failures.
     */
    public static class RegionParseException extends IOException {
        public RegionParseException(String s) {
            super(s);
        }
    }

    //in coords: lng,lat; out coords: y=lat, x=lng
    public static Set<String> collectNamesAt(Context context, double[] lngLat) {
        // Candidate ids come from RegionDatabase for zooms 6 to 10. A candidate with a cached file
        // is confirmed against the highest-zoom file that parses, and its region id is added only
        // if the point lies inside or near the border. A candidate with no cached file at any zoom
        // is added by its code unchecked.
        Set<String> result = new HashSet<>();

        RegionDatabase regionDatabase = new RegionDatabase(context);
        WarningStore warningStore = new WarningStore(context);
        try {
            regionDatabase.open();
            warningStore.openDatabase();
            Set<String> candidates = new HashSet<>();
            // Collects ids across all five zooms into one set, so a region stored at several zooms
            // is checked once.
            for (int i = 6; i <= 10; i++) {
                candidates.addAll(regionDatabase.getIdsAtPoint(i, lngLat));
            }

            for (String regionCode : candidates) {
                boolean found = false;
                // Walks from zoom 10 down, so the most detailed cached outline decides.
                for (int i = 10; i >= 6; i--) {
                    File dir = CacheManager.getInstance(context).getRegionDir(i);
                    Set<String> onlyCurrent = new HashSet<>();
                    onlyCurrent.add(regionCode);
                    // The single-element set restricts the listing to this candidate's files, and
                    // only the first match is read.
                    File[] csvFiles = RegionLoader.listRegionFiles(dir, onlyCurrent);
                    if (csvFiles != null && csvFiles.length > 0) {
                        try {
                            // readRegion deletes the file on a parse failure and returns null, in
                            // which case the next lower zoom is tried.
                            RegionData reg = RegionLoader.readRegion(context, new FileInputStream(csvFiles[0]), csvFiles[0].getName(), i, csvFiles[0].length(), csvFiles[0]);
                            if (reg != null) {
                                Path myPath = RegionLoader.buildPath(reg);
                                if (myPath != null) {
                                    // Both coordinates are passed as lng, lat, matching the order
                                    // of the Path built from the points.
                                    if (myPath.contains(lngLat[0], lngLat[1]) || RegionLoader.isWithinZoomRadius(reg, lngLat, i)) {
                                        found = true;
                                        result.add(reg.getRegionId());
                                    } else {
                                        found = true;
                                    }
                                } else {
                                    throw new NullPointerException("path == null");
                                }
                                break;
                            }
                        } catch (IOException ioe) {
                            // A file that cannot be opened is logged, and the loop moves on to the
                            // next lower zoom.
                            Log.w("Unwetter", "error in " + csvFiles[0]);
                        }
                        // Any existing file, even one that failed to read, marks the candidate as
                        // handled so it is not added unchecked.
                        found = true;
                    }
                }
                // Only candidates with no cached file at any zoom from 10 to 6 get here.
                if (!found) {
                    result.add(regionCode);
                }
            }
            return result;
        } finally {
            regionDatabase.close();
            warningStore.close();
        }
    }

    //in coords: lng,lat; out coords: y=lat, x=lng
    public static List<RegionData> loadRegionsAt(Context context, double[] lngLat) {
        // Same candidate search and zoom order as collectNamesAt, but returns the RegionData
        // objects. A candidate with no readable cached file is left out instead of being added by
        // code.
        List<RegionData> result = new ArrayList<>();

        RegionDatabase regionDatabase = new RegionDatabase(context);
        WarningStore warningStore = new WarningStore(context);
        try {
            regionDatabase.open();
            warningStore.openDatabase();
            Set<String> candidates = new HashSet<>();
            for (int i = 6; i <= 10; i++) {
                candidates.addAll(regionDatabase.getIdsAtPoint(i, lngLat));
            }

            for (String regionCode : candidates) {
                // Breaks at the first zoom whose file parses, whether or not the point matched.
                for (int i = 10; i >= 6; i--) {
                    File dir = CacheManager.getInstance(context).getRegionDir(i);
                    Set<String> onlyCurrent = new HashSet<>();
                    onlyCurrent.add(regionCode);
                    File[] csvFiles = RegionLoader.listRegionFiles(dir, onlyCurrent);
                    if (csvFiles != null && csvFiles.length > 0) {
                        try {
                            RegionData reg = RegionLoader.readRegion(context, new FileInputStream(csvFiles[0]), csvFiles[0].getName(), i, csvFiles[0].length(), csvFiles[0]);
                            if (reg != null) {
                                Path myPath = RegionLoader.buildPath(reg);
                                if (myPath != null) {
                                    if (myPath.contains(lngLat[0], lngLat[1]) || RegionLoader.isWithinZoomRadius(reg, lngLat, i)) {
                                        result.add(reg);
                                    }
                                } else {
                                    throw new NullPointerException("path == null");
                                }
                                break;
                            }
                        } catch (IOException ioe) {
                            Log.w("Unwetter", "error in " + csvFiles[0]);
                        }
                    }
                }
            }
            return result;
        } finally {
            regionDatabase.close();
            warningStore.close();
        }
    }

    /**
     * Takes the minimum over consecutive point pairs of every outer ring and every hole, using
     * GeoMath.distanceToSegment. Pairs span ring joins, since the points are one list. With no
     * segments the result is 0, which makes isWithinZoomRadius true. The result is scaled by 1000.
     */
    public static double distanceToBorder(RegionData reg, double[] xypoint) {
        // Float.MAX_VALUE is the sentinel for "no segment seen" and is compared again after the
        // loop.
        double distance = Float.MAX_VALUE;
        for (PolygonOptions opt : reg.getPolygonOptions()) {
            List<LatLng> points = opt.getPoints();
            for (int k = 0; k < points.size() - 1; ++k) {
                LatLng point = points.get(k);
                double[] start = new double[]{point.longitude, point.latitude};

                point = points.get(k + 1);
                double[] end = new double[]{point.longitude, point.latitude};
                double dist = GeoMath.distanceToSegment(xypoint, start, end);
                if (dist < distance) {
                    distance = dist;
                }
            }
            for (List<LatLng> holeCoordinates : opt.getHoles()) {
                for (int k = 0; k < holeCoordinates.size() - 1; ++k) {
                    LatLng point = holeCoordinates.get(k);
                    double[] start = new double[]{point.longitude, point.latitude};

                    point = holeCoordinates.get(k + 1);
                    double[] end = new double[]{point.longitude, point.latitude};
                    double dist = GeoMath.distanceToSegment(xypoint, start, end);
                    if (dist < distance) {
                        distance = dist;
                    }
                }
            }
        }
        if (distance == Float.MAX_VALUE) {
            distance = 0;
        }
        // Matches the ×1000 scaling of the radius in isWithinZoomRadius, so the two sides share
        // units.
        distance *= 1000;
        return distance;
    }

    /**
     * Path inside the CacheManager directory for the zoom; the file is not created here.
     */
    public static File regionFile(Context context, int zoomLevel, String fileName) {
        return new File(CacheManager.getInstance(context).getRegionDir(zoomLevel), fileName);
    }

    /**
     * Both sides are multiplied by 1000, so this is distance ≤ radius in the table's units. Zoom 8
     * example: required 379.66, true when the unscaled distance is at most 0.37966.
     */
    public static boolean isWithinZoomRadius(RegionData reg, double[] xypoint, int zoomLevel) {
        double distance = distanceToBorder(reg, xypoint);
        // A zoom outside 5..10 unboxes null and throws NullPointerException.
        double required = zoomRadii.get(zoomLevel);
        required *= 1000D;
        return distance <= required;
    }

    public static Set<String> downloadRegions(Context context, Set<String> regionsToDownload, int zoomLevel) throws IOException {
        // An empty request returns null rather than an empty set.
        if (regionsToDownload.size() == 0) {
            return null;
        } else {
            StringBuilder param = new StringBuilder();
            for (String regionCode : regionsToDownload) {
                param.append(regionCode).append(',');
            }
            // The set is non-empty here, so at least one trailing comma exists. Example: {A, B} in
            // iteration order gives "A,B".
            param.deleteCharAt(param.length() - 1); //remove trailing ,
            RegionDatabase regionDatabase = new RegionDatabase(context);
            try {
                regionDatabase.open();
                // Fetch failures propagate as IOException; the finally block still closes the
                // database.
                Map<String, byte[]> fetched = WeatherProxyClient.fetchExactRegions(context, param.toString(), zoomLevel);

                Set<RegionData> regionsToUpsert = new HashSet<>(fetched.size());
                for (String fileName : fetched.keySet()) {
                    byte[] fileContent = fetched.get(fileName);
                    InputStream inputStream = new ByteArrayInputStream(fileContent);
                    long fileSize = fileContent.length;
                    // Each file is parsed with the radius of the fetched zoomLevel, and its failure
                    // cleanup targets that zoom's directory. A file that fails to parse adds null
                    // to regionsToUpsert.
                    File file = regionFile(context, zoomLevel, fileName);
                    RegionData region = readRegion(context, inputStream, fileName, zoomLevel, fileSize, file);
                    regionsToUpsert.add(region);
                }
                regionDatabase.insertBounds(regionsToUpsert);
                // Returns the fetched file names, not region codes.
                return fetched.keySet();
            } finally {
                regionDatabase.close();
            }
        }
    }


    /**
     * Never returns null: an unlistable directory gives an empty array.
     */
    public static File[] listRegionFiles(File dir, Set<String> regionCodes) {
        File[] r = dir.listFiles(new RegionNameFilter(regionCodes));
        if (r == null) {
            r = new File[0];
        }
        return r;
    }

    /**
     * Fetches the regions at a point for fixed zoom 8, parses each file, stores the bounds, and
     * returns the region codes taken from the file names.
     */
    public static Set<String> downloadRegionsAt(Context context, double[] xypoint) throws IOException {
        Set<String> result = new HashSet<>();

        RegionDatabase regionDatabase = new RegionDatabase(context);


        try {
            regionDatabase.open();
            // Latitude (xypoint[1]) is passed before longitude (xypoint[0]), both as decimal
            // strings.
            Map<String, byte[]> fetched = WeatherProxyClient.fetchSpecificRegions(context, String.valueOf(xypoint[1]), String.valueOf(xypoint[0]), 8);
            Set<RegionData> regionsToUpsert = new HashSet<>(fetched.size());
            for (String name : fetched.keySet()) {
                String code = NotificationHelper.getFileSuffix(context, name);
                result.add(code);
                byte[] fileContent = fetched.get(name);
                InputStream inputStream = new ByteArrayInputStream(fileContent);
                long fileSize = fileContent.length;
                File file = RegionLoader.regionFile(context, 8, name);
                RegionData regionData = RegionLoader.readRegion(context, inputStream, name, 8, fileSize, file);
                regionsToUpsert.add(regionData);
            }
            regionDatabase.insertBounds(regionsToUpsert);
            return result;
        } finally {
            regionDatabase.close();
        }
    }

    /**
     * Returns one box, or two when the box crosses the antimeridian. Example: west 170, east -170
     * gives 170..179.9999999999 and -180..-170.
     */
    public static LatLngBounds[] splitAtAntimeridian(LatLngBounds spanningBounds) {
        // Same wrap test as intersectsWrapped: east longitude smaller than west longitude.
        if (spanningBounds.northeast.longitude - spanningBounds.southwest.longitude < 0D) { //detect wrapping
            LatLngBounds left = new LatLngBounds(spanningBounds.southwest, new LatLng(spanningBounds.northeast.latitude, 179.9999999999));
            LatLngBounds right = new LatLngBounds(new LatLng(spanningBounds.southwest.latitude, -180D), spanningBounds.northeast);
            return new LatLngBounds[]{left, right};
        } else {
            return new LatLngBounds[] { spanningBounds };
        }
    }

    /**
     * us locale based number format using . as decimal seperator
     *
     * @param format number format, might be null
     * @param number may not be null
     * @throws NumberFormatException if number is empty or not a number
     */
    public static double parseCoordinate(NumberFormat format, String number, String fallback) throws NumberFormatException {
        // fallback only labels error messages; it is never parsed.
        if (format == null) {
            format = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
        }
        double result;
        // An empty string is rejected before parsing, since DecimalFormat would raise
        // ParseException for it.
        if (number.length() == 0) {
            throw new NumberFormatException("empty for " + fallback);
        }
        try {
            // DecimalFormat.parse reads a leading number and ignores trailing text, so "12.5x"
            // gives 12.5.
            result = format.parse(number).doubleValue();
        } catch (ParseException problem) {
            ErrorReporter.getInstance().logError(new IllegalStateException("number " + number + " for " + fallback, problem));
            // Text that DecimalFormat rejects gets a second try. Double.parseDouble throws
            // NumberFormatException for anything non-numeric.
            result = Double.parseDouble(number);
        }
        return result;
    }

    /**
     * The region is the text between the last underscore and the trailing ".csv". Example:
     * "a_b_X1.csv" gives "X1". A name like "a_.csv" yields an empty region.
     */
    public static class RegionNameFilter implements FilenameFilter {
        /**
         * Null accepts every underscore-named .csv file.
         */
        public final Set<String> names;

        public RegionNameFilter(Set<String> names) {
            this.names = names;
        }

        /**
         * Files without an underscore or without the .csv ending are rejected before any region is
         * extracted.
         */
        public boolean accept(File dir, String filename) {
            int index = filename.lastIndexOf("_");
            if (index >= 0) {
                if (filename.endsWith(".csv")) {
                    String region = filename.substring(index + 1, filename.length() - 4);
                    return names == null || names.contains(region);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Counts characters handed out after decoding, so the total can be compared with the input
     * size once parsing ends.
     */
    public static class CountingReader extends InputStreamReader {
        /**
         * Read by readRegionWithBounds after parsing and compared with the byte size of the input.
         */
        public int charCount = 0;

        public CountingReader(InputStream in, String charsetName) throws UnsupportedEncodingException {
            super(in, charsetName);
        }

        public int read() throws IOException {
            int r = super.read();
            if (r > -1) {
                charCount++;
            }
            return r;
        }

        public int read(char[] cbuf, int off, int len) throws IOException {
            int r = super.read(cbuf, off, len);
            // End of stream (-1) and zero-length reads add nothing.
            if (r > 0) {
                charCount += r;
            }
            return r;
        }
    }

}
