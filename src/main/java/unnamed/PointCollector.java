/*
 * Gathers the poses replayed from a track into the list it was given, skipping any pose equal to
 * the one just added.
 */
package unnamed;

import java.util.ArrayList;

class PointCollector implements TrackPointVisitor {
	final BaselineDao outer;
	final ArrayList points;

	PointCollector(BaselineDao baselineDao, ArrayList geometry) {
		this.outer = baselineDao;
		this.points = geometry;
	}

	@Override
	public void accept(TimedPose point) {
		// Only the last element is compared, so a pose that reappears later after other poses is
		// still kept.
		if ((points.size() == 0) || !points.get(points.size() - 1).equals(point.getPose()))
			points.add(point.getPose());
	}
}
