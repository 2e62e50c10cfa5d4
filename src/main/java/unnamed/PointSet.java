/*
 * Index buffer whose capacity (setLength) and used count (setCount) are set separately.
 */
package unnamed;

/**
 * A reusable list of point indices. getIndices() returns the backing array, which may be longer
 * than size().
 */
public class PointSet {

    private int[] indices = new int[0];
    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Makes the backing array hold at least length indices.
     */
    public void setLength(int length) {
        if (indices.length < length) {
            // The array only grows; a grown array is new and zero-filled, so fill it after
            // setLength.
            indices = new int[length];
        }
    }

    public int[] getIndices() {
        return indices;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Reads the array directly; keeping i below size() is up to the caller.
     */
    public int get(int i) {
        return indices[i];
    }
}
