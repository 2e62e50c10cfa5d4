/*
 * Converts between geographic positions and a local metre grid. setOrigin builds a transverse
 * Mercator CRS centred on the origin from a proj4 parameter string and creates the forward and
 * inverse transforms. project and unproject then use these, passing longitude as x and latitude as
 * y.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A local plane in metres (x east, y north) around an origin: a transverse Mercator centred on
 * the origin, computed by proj4j. Until setOrigin is called the origin is (0, 0).
 */
public class Projection {

    /**
     * A single transform factory shared by all instances.
     */
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();

    private final CoordinateReferenceSystem geographic;
    private CoordinateTransform forward;
    private CoordinateTransform inverse;

    public Projection(CoordinateReferenceSystem geographic) {
        this(geographic, new Route());
    }

    public Projection(Route origin) {
        this(CrsFactory.create("WGS 84"), origin);
    }

    private Projection(CoordinateReferenceSystem geographic, Route origin) {
        this.geographic = geographic;
        setOrigin(origin);
    }

    public void setOrigin(Route origin) {
        // With lat_0 and lon_0 at the origin and zero false easting and northing, the origin
        // projects to (0, 0); k=1 keeps the scale at 1 on the central meridian.
        CoordinateReferenceSystem local = CrsFactory.FACTORY.createFromParameters("local",
                "+proj=tmerc +lat_0=" + origin.getLatitudeDegrees() + " +lon_0="
                        + origin.getLongitudeDegrees() + " +k=1 +x_0=0 +y_0=0 +datum="
                        + geographic.getDatum().getCode() + " +units=m +no_defs");
        // Each call replaces both transforms, so points projected before a new origin cannot be
        // compared with points projected after it.
        forward = TRANSFORMS.createTransform(geographic, local);
        inverse = TRANSFORMS.createTransform(local, geographic);
    }

    public GeoPoint project(Route position) {
        ProjCoordinate out = forward.transform(new ProjCoordinate(position.getLongitudeDegrees(),
                position.getLatitudeDegrees()), new ProjCoordinate());
        return new GeoPoint(out.x, out.y);
    }

    /**
     * The altitude of the returned position is 0.
     */
    public Route unproject(GeoPoint point) {
        ProjCoordinate out = inverse.transform(new ProjCoordinate(point.getX(), point.getY()),
                new ProjCoordinate());
        return new Route(new Longitude(out.x, 1), new Latitude(out.y, 1), 0);
    }
}
