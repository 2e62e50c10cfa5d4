package unnamed;

public class Waypoint2 {

    protected final long id;
    protected String name;
    protected final Route pose;
    protected int index;

    public Waypoint2(long id, String name, double lat, double lon, float heading, int index) {
        this.id = id;
        this.name = name;
        // Route takes longitude before latitude, the reverse of this constructor's parameter
        // order.
        this.pose = new Route(new Longitude(lon, 1), new Latitude(lat, 1), heading);
        this.index = index;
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

    public int getIndex() {
        return index;
    }

}
