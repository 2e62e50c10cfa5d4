/*
 * Keeps a running latitude/longitude box over every Route passed to include, and GpxWriter reads
 * it for the GPX bounds element.
 */
package unnamed;

class BoundsTracker {
  BoundsTracker(GpxWriter owner) {
    this.owner = owner;
    // Starting at the extremes lets the first include set all four limits to that point; e.g. a
    // first point at 10, 20 gives min and max lat 10 and min and max lon 20.
    minLat = Double.MAX_VALUE;
    minLon = Double.MAX_VALUE;
    maxLat = -Double.MAX_VALUE;
    maxLon = -Double.MAX_VALUE;
  }

  void include(Route route) {
    double newLat = route.getLatitude().getDegrees(),
        newLon = route.getLongitude().getDegrees();
    minLat = Math.min(minLat, newLat);
    maxLat = Math.max(maxLat, newLat);
    minLon = Math.min(minLon, newLon);
    maxLon = Math.max(maxLon, newLon);
  }

  /**
   * Stays false until something is included, because the untouched start values exceed 90 and 180
   * in magnitude.
   */
  public boolean isValid() {
    return Math.abs(minLat) <= 90 && Math.abs(maxLat) <= 90
        && Math.abs(minLon) <= 180 && Math.abs(maxLon) <= 180;
  }

  public double getMinLat() {
    return minLat;
  }

  public double getMinLon() {
    return minLon;
  }

  public double getMaxLat() {
    return maxLat;
  }

  public double getMaxLon() {
    return maxLon;
  }

  final GpxWriter owner;
  double minLat, minLon, maxLat, maxLon;
}
