/*
 * Stateful area calculator for GridPoint rings.
 */
package unnamed;

/**
 * Planar polygon area (shoelace formula) of a closed ring, in square metres.
 */
public class PolygonCalculator {

    private double area;

    public PolygonCalculator calculate(GridPoint[] ring) {
        double sum = 0;
        // The ring must repeat its first point last. For example, (0,0),(2,0),(2,2),(0,2),(0,0)
        // sums to 8, which gives area 4 in either direction.
        for (int i = 0; i + 1 < ring.length; i++) {
            sum += ring[i].x * ring[i + 1].y - ring[i + 1].x * ring[i].y;
        }
        area = Math.abs(sum) / 2;
        return this;
    }

    public double getArea() {
        return area;
    }
}
