package unnamed;

import ru.dranotra.agroslalom.QuadTree;

public class PointGrid {
    private QuadTree tree;
    private final float cellSize = 100;
    private final int treeLevels = 5;

    private float fieldWidth;
    private float fieldHeight;
    private float gridSpacing;
    private int columns;
    private int rows;
    private GridPoint[] gridPoints;
    public PointGrid(float fieldWidth, float fieldHeight, float gridSpacing) {
        tree = new QuadTree(treeLevels, cellSize);
        this.fieldWidth = fieldWidth;
        this.fieldHeight = fieldHeight;
        this.gridSpacing = gridSpacing;
        // A square of side fieldWidth: columns gridSpacing apart, rows fieldHeight apart (20 m and
        // 10 m in the benchmark), hence the area fieldWidth squared.
        // The column count is rounded up to an even number, so columns / 2 centers x on zero. E.g.
        // width 95 and spacing 10 give ceil(4.75) * 2 = 10 columns.
        this.columns = ((int)Math.ceil((fieldWidth / gridSpacing) / 2.0f)) * 2;
        this.rows = ((int)Math.ceil((fieldWidth / fieldHeight) / 2.0f)) * 2;
        this.gridPoints = new GridPoint[columns * rows];
        for (int column = 0; column < columns; ++ column) {
            float x = gridSpacing * (column - columns / 2);
            // Odd columns flip the sign of y, so neighbouring columns run in opposite directions.
            float gridZigZag = column % 2 == 0 ? 1 : -1;
            for (int row = 0; row < rows; ++ row) {
                float y = fieldHeight * (row - rows / 2) * gridZigZag;
                gridPoints[column * rows + row] = new GridPoint(x, y);
            }
        }
    }
    public void insertAllPoints() {
        int payload = 0;
        for (GridPoint point : this.gridPoints) {
            // Each point's payload is its index in gridPoints.
            this.tree.add(point, payload++, this.treeLevels);
        }
    }

    public int countPoints(GridPoint[] polygon) {
        return this.tree.queryPoints(polygon).size();
    }

    public float getAreaHectares() {
        return (this.fieldWidth * this.fieldWidth) / 10000.0f;
    }

    public int getPointCount() {
        return this.columns * this.rows;
    }
}
