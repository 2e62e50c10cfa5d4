/*
 * Mutable holder for one FieldIntervals row; getField overwrites endTs when it closes an open
 * interval.
 */
package unnamed;

class FieldInterval {
	final FieldDao outer;
	public long intervalId;
	public long beginTs;
	public long endTs;

	public FieldInterval(FieldDao outer, long intervalId, long beginTs, long endTs) {
		this.outer = outer;
		this.intervalId = intervalId;
		this.beginTs = beginTs;
		this.endTs = endTs;
	}
}
