/*
 * Draws the recorded track as a thick polyline around the current position. setPoints projects
 * each point to planar x, y into a reusable direct buffer, and setPosition records the centre
 * point and heading. draw does nothing until points exist and draws only once a position is set.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class TrackLineDrawer extends SolidColorDrawer {
    final CameraView camera;
    private final int initialCapacity = 8;
    FloatBuffer vertexBuffer;
    int bufferCapacity = 0;
    Projection projector;
    int pointCount = 0;
    GeoPoint currentPoint;
    float heading;
    private final int lineColor;

    public TrackLineDrawer(Route projectionOrigin, CameraView camera, Context context) {
        super();
        this.camera = camera;
        lineColor = ThemeHelper.getColor(context, ColorRole.BORDER);
        projector = new Projection(CrsFactory.create("WGS 84"));
        projector.setOrigin(projectionOrigin);
        createProgram();
    }

    /**
     * Elements must be Route instances; each becomes two floats, matching the 8-byte stride in
     * draw.
     */
    public void setPoints(List points) {
        pointCount = points.size();
        ensureCapacity(pointCount);
        vertexBuffer.position(0);
        for (Object object : points) {
            Route point = (Route) object;
            GeoPoint projectedPoint = projector.project(point);
            vertexBuffer.put((float) projectedPoint.getX());
            vertexBuffer.put((float) projectedPoint.getY());
        }
        vertexBuffer.position(0);
    }

    public void setPosition(TimedPose point, float heading) {
        currentPoint = projector.project(point.getPose());
        this.heading = heading;
    }

    public void draw() {
        if (pointCount == 0) {
            return;
        }
        float[] matrix = new float[16];
        useProgram();
        if (currentPoint != null) {
            float[] rotationMatrix = new float[16];
            Matrix.setIdentityM(rotationMatrix, 0);
            float centerY = (float) currentPoint.getY();
            float centerX = (float) currentPoint.getX();
            float angle = heading * 57.3f; // radians to degrees
            // Built as camera * rotate * translate: each vertex is shifted so the current point
            // sits at the origin, turned by the heading, then mapped by the camera. 57.3
            // approximates degrees per radian, so heading 1.5708 gives about 90 degrees.
            Matrix.rotateM(rotationMatrix, 0, angle, 0, 0, 1);
            Matrix.translateM(rotationMatrix, 0, -centerX, -centerY, 0);
            Matrix.multiplyMM(matrix, 0, camera.getMatrix(), 0, rotationMatrix, 0);
            setVertexPointer(2, GLES20.GL_FLOAT, 8, vertexBuffer);
            setColor(lineColor);
            setMvpMatrix(matrix);
            // Reset to 1 afterwards since line width is global GL state shared with other drawers.
            GLES20.glLineWidth(5);
            drawArrays(GLES20.GL_LINE_STRIP, 0, pointCount);
            GLES20.glLineWidth(1);
        }
        disableAttribs();
    }

    private void ensureCapacity(int capacity) {
        if (bufferCapacity < capacity) {
            // Grows to a third more than needed, so 9 points give capacity 12 and a 96-byte
            // buffer; old contents are not copied because setPoints rewrites them all.
            bufferCapacity = capacity * 4 / 3;

            ByteBuffer vbb = ByteBuffer.allocateDirect(2 * bufferCapacity * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
        }
    }
}
