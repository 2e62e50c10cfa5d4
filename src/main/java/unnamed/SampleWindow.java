/*
 * Keeps the latest float samples in a list bounded by capacity, and adds them under a lock on that
 * list.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public class SampleWindow {

    final int capacity;
    boolean active = false;
    float lastSample = 0.f;
    float lastAverage = 0.f;
    final List samples;

    public SampleWindow(int capacity) {
        this.capacity = capacity;
        this.samples = new LinkedList();
    }

    public void addSample(float value) {
        synchronized (samples) {
            samples.add(value);
            if (samples.size() > capacity) {
                // Removing index 0 drops the oldest sample; with capacity 3, a fourth add leaves
                // the last three.
                samples.remove(0);
            }
        }
    }
}
