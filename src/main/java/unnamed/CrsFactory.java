/*
 * Builds proj4j systems from a datum name, with spaces dropped for the proj string, so "WGS 84"
 * becomes "+datum=WGS84". One static CRSFactory serves all calls.
 */
package unnamed;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Makes geographic coordinate systems by datum name, e.g. "WGS 84" (proj4j does the work).
 */
public class CrsFactory {

    static final CRSFactory FACTORY = new CRSFactory();

    public static CoordinateReferenceSystem create(String name) {
        return FACTORY.createFromParameters(name,
                "+proj=longlat +datum=" + name.replace(" ", "") + " +no_defs");
    }
}
