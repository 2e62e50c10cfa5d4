/*
 * Gathers one run of samples for KML output: the projected track line and, for flagged samples, a
 * swath polygon. The polygon's edges sit half the sample's swath width to either side of the path
 * between successive flagged samples. finish closes the polygon and records whether the run is
 * flagged, which decides the line style and whether KmlWriter writes the fill.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

class KmlTrackBuilder {

  public KmlTrackBuilder(KmlWriter owner, Projection projection) {
    this.owner = owner;
    points = new ArrayList();
    leftSide = new ArrayList();
    rightSide = new ArrayList();
    prevFlagged = new Vector2();
    lastPosition = new Vector2();
    segmentVector = new Vector2();
    leftOffset = new Vector2();
    rightOffset = new Vector2();
    leftPoint = new GeoPoint(0.0, 0.0);
    rightPoint = new GeoPoint(0.0, 0.0);
    scratchPoint = new GeoPoint(0.0, 0.0);
    filled = false;
    this.projection = projection;
  }

  public void addPoint(ScreenPosition pt) {
    pt.copyTo(scratchPoint);
    Route route = scratchPoint.toGeo(projection);
    points.add(route);

    // The planar coordinates, kept as floats, feed the swath geometry, while the line uses the
    // geographic route.
    lastPosition.set((float)scratchPoint.getX(), (float)scratchPoint.getY());

    // Swath edges are built only at flagged points. prevFlagged holds the last flagged position.
    if((pt.getFlags() & 1L) != 0L) {
      if(hasPrevFlagged) {
        // half the swath width, perpendicular to the direction of travel
        segmentVector.set(lastPosition);
        segmentVector.subtract(prevFlagged);
        // The step from the last flagged position to this one, turned perpendicular and
        // normalized, is scaled to the offset; e.g. (0,0) then (10,0) with swath width 4 gives an
        // offset of length 2 across the track.
        segmentVector.perpendicular();
        segmentVector.normalize();
        segmentVector.scale(pt.getSwathWidth() / 2.0f);

        // The first flagged point has no segment of its own, so it takes the edge offsets of the
        // first segment.
        if(leftSide.isEmpty()) addSideOffsets(prevFlagged, segmentVector);
        addSideOffsets(lastPosition, segmentVector);
      }
      // Unflagged samples in between do not reset this, so the next edge pair spans back to the
      // last flagged sample.
      prevFlagged.set(lastPosition);
      hasPrevFlagged = true;
    }
  }

  public void finish(boolean spray) {
    // The ring is the left edge in order, then the right edge reversed, then the first left point
    // again; n edge pairs give 2n + 1 points. With fewer than two flagged samples both edges stay
    // empty and there is no ring.
    if(leftSide.size() > 0) {
      Collections.reverse(rightSide);
      leftSide.addAll(rightSide);
      leftSide.add(leftSide.get(0));
      rightSide.clear();
    }
    filled = spray;
  }

  /**
   * Left point is tip minus axis and right point is tip plus axis; the scratch holders are reused,
   * and each is converted to geographic coordinates before storing.
   */
  private void addSideOffsets(Vector2 tip, Vector2 axis) {
    leftOffset.set(tip);
    leftOffset.subtract(axis);
    leftPoint.setX(leftOffset.getX());
    leftPoint.setY(leftOffset.getY());

    rightOffset.set(tip);
    rightOffset.add(axis);
    rightPoint.setX(rightOffset.getX());
    rightPoint.setY(rightOffset.getY());

    leftSide.add(leftPoint.toGeo(projection));
    rightSide.add(rightPoint.toGeo(projection));
  }

  public void appendTrack(int sequence, StringBuffer o) {
    owner.appendTrackPlacemark(filled, sequence, points, o);
  }

  public void appendFill(int sequence, StringBuffer o) {
    owner.appendFillPlacemark(sequence, leftSide, o);
  }

  public int pointCount() {
    return points.size();
  }

  public boolean isFilled() {
    return filled;
  }

  final ArrayList points, leftSide, rightSide;
  final KmlWriter owner;
  final Vector2 prevFlagged, lastPosition, segmentVector, leftOffset, rightOffset;
  final GeoPoint leftPoint, rightPoint, scratchPoint;
  final Projection projection;
  /**
   * hasPrevFlagged starts false, so the first flagged sample only records its position.
   */
  boolean filled, hasPrevFlagged;
}
