package unnamed;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Draws the spline's vertex buffer as GL lines in the frame of its last position and heading, then
 * draws and drops any guides queued since the previous frame.
 */
class CurveRenderer extends SolidColorDrawer implements MapListener {
    final RouteSpline chart;
    private final int vertexStride;
    float lineWidth;
    float guideWidth;
    CameraView viewMatrix;
    final ArrayList pendingGuides;

    public CurveRenderer(RouteSpline chart) {
        super();
        this.chart = chart;
        this.vertexStride = 4 * 2;
        this.lineWidth = 1.0f;
        this.guideWidth = 3.0f;
        this.pendingGuides = new ArrayList();
        this.createProgram();
    }

    @Override
    public void onCameraChanged(final CameraView viewMatrix) {
        this.viewMatrix = viewMatrix;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPan(final float f, final float f2) {
        this.lineWidth = f;
        this.guideWidth = f2;
    }

    /**
     * Records a guide index and colour under the list lock. The guide is drawn once by the next
     * onZoom and then removed.
     */
    @Override
    public void onResize(final int n, final int n2) {
        synchronized (this.pendingGuides) {
            this.pendingGuides.add(new Point(n, n2));
        }
    }

    @Override
    public void onZoom(final int n) {
        final float[] mvpMatrix = new float[16];
        this.useProgram();
        // Until the spline has a last position, nothing is drawn and queued guides stay queued.
        if (this.chart.lastPosition != null) {
            final float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            final float n2 = (float)this.chart.lastPosition.getY();
            final float n3 = (float)this.chart.lastPosition.getX();
            // radians to degrees
            Matrix.rotateM(matrix, 0, this.chart.heading * 57.3f, 0.0f, 0.0f, 1.0f);
            // Because of rotateM then translateM, vertices are first shifted so the last position
            // is at the origin, then rotated by the heading.
            Matrix.translateM(matrix, 0, -n3, -n2, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, this.viewMatrix.getMatrix(), 0, matrix, 0);
            GLES20.glLineWidth(this.lineWidth);
            // 5126 is GL_FLOAT: two floats per vertex, 8 bytes apart.
            this.setVertexPointer(2, 5126, this.vertexStride, this.chart.vertexBuffer);
            this.setColor(n);
            this.setMvpMatrix(mvpMatrix);
            this.drawArrays(1, 0, this.chart.vertexCount * 2);
            synchronized (this.pendingGuides) {
                final Iterator<Point> iterator = this.pendingGuides.iterator();
                while (iterator.hasNext()) {
                    final Point pixelPoint = iterator.next();
                    this.drawGuide(pixelPoint.x, pixelPoint.y);
                }
                this.pendingGuides.clear();
            }
        }
        this.disableAttribs();
    }

    void drawGuide(final int n, final int n2) {
        // Guide indexes run from minus the left curve length to plus the right curve length. Any
        // other index is ignored.
        if (n >= -this.chart.leftOffsetCurve.getCurveCount() && n <= this.chart.rightOffsetCurve.getCurveCount()) {
            GLES20.glLineWidth(this.guideWidth);
            this.setColor(n2);
            this.setVertexPointer(2, 5126, this.vertexStride, this.chart.vertexBuffer);
            // The first vertex is segmentCount * (leftLength + n) * 2. For example, with 10
            // segments, left length 3 and n = -1, drawing starts at vertex 40 and covers 20
            // vertices.
            this.drawArrays(1, this.chart.segmentCount * (this.chart.leftOffsetCurve.getCurveCount() + n) * 2, this.chart.segmentCount * 2);
            this.checkGlError(String.format("CURVE BL: Guide #%d", n));
            // Restores width 1 so later lines are not drawn with the guide width.
            GLES20.glLineWidth(1.0f);
        }
    }
}
