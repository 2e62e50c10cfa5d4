/*
 * Callback that replayRange invokes once for each matching track sample.
 */
package unnamed;

public interface TrackPointVisitor {
	void accept(TimedPose p);
}
