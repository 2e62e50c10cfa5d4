/*
 * Draws a RouteSpline's precomputed line vertices with a solid-colour program. The model matrix
 * moves the spline's last position to the origin and rotates by its heading, and the result is
 * combined with the camera matrix. Guides queued from any thread through queueGuide are drawn in
 * the same pass as thicker, coloured slices of the same vertex buffer, then discarded. setCamera
 * must be called before a draw that finds lastPosition set, because that branch uses the camera
 * without a check.
 */
package unnamed;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Iterator;

class CurveRenderer extends SolidColorDrawer implements BaselineRenderer {
    final RouteSpline spline;
    private final int vertexStride;
    float lineWidth;
    float guideWidth;
    CameraView camera;
    final ArrayList pendingGuides;

    public CurveRenderer(RouteSpline spline) {
        super();
        this.spline = spline;
        // 4 bytes per float times 2 floats per vertex.
        this.vertexStride = 4 * 2;
        this.lineWidth = 1.0f;
        this.guideWidth = 3.0f;
        this.pendingGuides = new ArrayList();
        this.createProgram();
    }

    @Override
    public void setCamera(final CameraView camera) {
        this.camera = camera;
    }

    @Override
    public void rebuild() {
    }

    @Override
    public void setLineWidths(final float lineWidth, final float guideWidth) {
        this.lineWidth = lineWidth;
        this.guideWidth = guideWidth;
    }

    /**
     * Records a guide index and colour under the list lock. The guide is drawn once by the next
     * draw and then removed.
     */
    @Override
    public void queueGuide(final int index, final int color) {
        synchronized (this.pendingGuides) {
            this.pendingGuides.add(new Point(index, color));
        }
    }

    @Override
    public void draw(final int baselineColor) {
        final float[] mvpMatrix = new float[16];
        this.useProgram();
        // Nothing is drawn until the spline has a last position. Queued guides stay queued until
        // then.
        if (this.spline.lastPosition != null) {
            final float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            final float centerY = (float)this.spline.lastPosition.getY();
            final float centerX = (float)this.spline.lastPosition.getX();
            // radians to degrees
            Matrix.rotateM(matrix, 0, this.spline.heading * 57.3f, 0.0f, 0.0f, 1.0f);
            // rotateM then translateM post-multiplies, so vertices are translated first and
            // rotated second: the last position becomes the origin, and the heading is applied
            // around it.
            Matrix.translateM(matrix, 0, -centerX, -centerY, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, this.camera.getMatrix(), 0, matrix, 0);
            GLES20.glLineWidth(this.lineWidth);
            // Two floats per vertex, 8 bytes apart.
            this.setVertexPointer(2, GLES20.GL_FLOAT, this.vertexStride, this.spline.vertexBuffer);
            this.setColor(baselineColor);
            this.setMvpMatrix(mvpMatrix);
            this.drawArrays(GLES20.GL_LINES, 0, this.spline.vertexCount * 2);
            synchronized (this.pendingGuides) {
                final Iterator<Point> iterator = this.pendingGuides.iterator();
                while (iterator.hasNext()) {
                    final Point guide = iterator.next();
                    this.drawGuide(guide.x, guide.y);
                }
                // Cleared under the same lock as the drawing, so a guide queued during a draw
                // waits for the next frame rather than being lost.
                this.pendingGuides.clear();
            }
        }
        this.disableAttribs();
    }

    void drawGuide(final int index, final int color) {
        // Valid indices run from minus the left curve count to plus the right curve count. With
        // left 3 and right 2 that is -3..2, and other indices are skipped silently.
        if (index >= -this.spline.leftOffsetCurve.getCurveCount() && index <= this.spline.rightOffsetCurve.getCurveCount()) {
            GLES20.glLineWidth(this.guideWidth);
            this.setColor(color);
            this.setVertexPointer(2, GLES20.GL_FLOAT, this.vertexStride, this.spline.vertexBuffer);
            // The first vertex is segmentCount * (leftLength + index) * 2. For example, with 10
            // segments, left length 3 and index = -1, drawing starts at vertex 40 and covers 20
            // vertices.
            this.drawArrays(GLES20.GL_LINES, this.spline.segmentCount * (this.spline.leftOffsetCurve.getCurveCount() + index) * 2, this.spline.segmentCount * 2);
            this.checkGlError(String.format("CURVE BL: Guide #%d", index));
            // Restores the default width so later drawing on this context is not left at the guide
            // width.
            GLES20.glLineWidth(1.0f);
        }
    }
}
