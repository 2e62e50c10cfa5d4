package unnamed;

public class ActionTimer {
	/**
	 * Starts at 0, so isRecent stays false until markAction is first called.
	 */
	long lastActionTime = 0;

	protected void markAction() {
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Indicates whether last action was within last 1.5 seconds
	 * @return true if the time from the last action is at most 1.5 seconds
	 */
	public boolean isRecent() {
		return System.currentTimeMillis() - lastActionTime <= 1500;
	}
}
