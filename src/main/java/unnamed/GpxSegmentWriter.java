/*
 * Collects projected points for one GPX track segment and widens the shared bounds with each kept
 * point. On flush it hands the batch to GpxWriter.appendTrack and starts empty again.
 */
package unnamed;

import java.util.ArrayList;

class GpxSegmentWriter {

  public GpxSegmentWriter(GpxWriter owner, Projection projection, BoundsTracker bounds, boolean borderOnly) {
    this.owner = owner;
    points = new ArrayList();
    lastPoint = new GeoPoint(0.0, 0.0);
    this.projection = projection;
    this.bounds = bounds;
    this.onlyFlagged = borderOnly;
  }

  public void addPoint(ScreenPosition position) {
    // With onlyFlagged set, points lacking the lowest flag bit are dropped entirely, so they
    // neither enter the segment nor widen the bounds.
    if((position.getFlags() & 1L) > 0L || !onlyFlagged) {
      // lastPoint is a reused scratch holder; each position is copied into it before conversion to
      // geographic coordinates.
      position.copyTo(lastPoint);
      Route route = lastPoint.toGeo(projection);
      bounds.include(route);
      points.add(route);
    }
  }

  public void flushSegment(boolean spray, int sequence, StringBuffer body) {
    // An empty batch writes nothing, but the list is cleared either way.
    if(points.size() > 0)
      owner.appendTrack(spray, sequence, points, body);
    points.clear();
  }

  public int pointCount() {
    return points.size();
  }

  final BoundsTracker bounds;
  final GeoPoint lastPoint;
  final ArrayList points;
  final GpxWriter owner;
  final Projection projection;
  final boolean onlyFlagged;
}
