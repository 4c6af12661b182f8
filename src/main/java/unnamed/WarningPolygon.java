/*
 * A region that also carries a JSON array of warnings.
 */
package unnamed;

import org.json.JSONArray;

/** A warning's own area (regionId "-1"): a region whose code is "-" plus its polygon text. */
public class WarningPolygon extends RegionData {

    public final JSONArray warnings;

    public WarningPolygon(String regionCode, String regionText, JSONArray warnings) {
        super(regionCode, regionText);
        this.warnings = warnings;
    }
}
