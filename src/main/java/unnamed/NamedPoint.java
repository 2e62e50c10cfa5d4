/*
 * Point record: the id, name and type code are kept as given, and the position is stored as a
 * Route in degrees.
 */
package unnamed;

public class NamedPoint {

    protected final long id;
    protected String name;
    protected final Route pose;
    protected int type;

    /**
     * The float height is widened to the Route's double altitude in metres.
     */
    public NamedPoint(long id, String name, double lat, double lon, float height, int type) {
        this.id = id;
        this.name = name;
        // Route takes longitude before latitude, the reverse of this constructor's parameter
        // order.
        this.pose = new Route(new Longitude(lon, 1), new Latitude(lat, 1), height);
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Route getPose() {
        return pose;
    }

    public int getType() {
        return type;
    }

}
