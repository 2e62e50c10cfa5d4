/*
 * Contract shared by both baseline kinds. locate packs its answer for a position and bearing into
 * a CursorResult, and createRenderer returns the BaselineRenderer that draws the baseline.
 */
package unnamed;

import java.util.List;

/**
 * A guidance baseline stored with a field: a straight AB line (AngledSegment, type 1) or a path
 * (RouteSpline, type 2), with parallel lines at the baseline width.
 */
public interface Baseline {
    BaselineRenderer createRenderer();

    CursorResult locate(Route position, float bearing);

    void update(Route position, float bearing);

    int getNearestIndex();

    float getCrossTrack();

    float getBearingOffset();

    float getScale();

    long getSegmentId();

    float getWidth();

    int getType();

    List getPoints();
}
