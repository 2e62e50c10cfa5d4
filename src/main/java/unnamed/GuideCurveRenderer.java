package unnamed;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the guide lines as a set of short, equally spaced line segments and highlights
 * single guides on request.
 */
class GuideCurveRenderer extends SolidColorDrawer implements MapListener {
    /**
     * Each vertex is x, y, z as floats, so one vertex takes 3 * 4 = 12 bytes of stride.
     */
    static final int COMPONENTS = 3;
    
    private final int vertexStride;
    private FloatBuffer vertexBuffer;
    
    final AngledSegment state;
    
    CameraView viewport;
    
    int cols;
    int rows;
    float lineWidth;
    float guideLineWidth;
    
    // New guide curves, to be rendered upon next pass (modification from other thread)
    final ArrayList pendingPoints;
    
    public GuideCurveRenderer(AngledSegment state) {
        this.state = state;
        vertexStride = COMPONENTS * 4;
        lineWidth = 1;
        guideLineWidth = 3;
        pendingPoints = new ArrayList();

        createProgram();
    }
    
    @Override
    public void onCameraChanged(CameraView camera) {
        viewport = camera;
    }
    
    @Override
    public void onReset() {
        // The segment counts are twice the horizon distance divided by the spacing, so the grid
        // reaches both sides of the origin.
        int splitsU = (int)Math.ceil(viewport.getHorizonY() / state.spacing) * 2;
        int splitsV = (int)Math.ceil(viewport.getHorizonY() / 50f) * 2;

        if (splitsU > cols || splitsV > rows) {
            // The buffer is rebuilt only when the view needs more segments than it holds. For
            // example, splitsU = 30 gives cols = 40.
            cols = splitsU / 3 * 4; // over-allocate by a third to avoid frequent re-allocations
            rows = splitsV / 3 * 4;

            // Each segment has two vertices of 3 floats, which is 6 floats or 24 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(cols * rows * 6 * 4);
            byteBuffer.order(ByteOrder.nativeOrder());

            vertexBuffer = byteBuffer.asFloatBuffer();
            
            // Columns are stored one after another, each with rows segments of length 50 along y.
            // Column cols / 2 lies at x = 0.
            for (int col = -cols / 2; col < cols / 2; col++) {
                double x = col * state.spacing;
                
                for (int row = -rows / 2; row < rows / 2; row++) {
                    float y = row * 50f;
    
                    vertexBuffer.put((float)x);
                    vertexBuffer.put(y);
                    vertexBuffer.put(0);
                    
                    vertexBuffer.put((float)x);
                    vertexBuffer.put(y + 50);
                    vertexBuffer.put(0);
                }
            }
            
            ((Buffer) vertexBuffer).position(0);
        }
    }
    
    @Override
    public void onPan(float lineWidth, float guideLineWidth) {
        this.lineWidth = lineWidth;
        this.guideLineWidth = guideLineWidth;
    }
    
    @Override
    public void onResize(int index, int color) {
        synchronized (pendingPoints) {
            pendingPoints.add(new Point(index, color));
        }
    }
    
    @Override
    public void onZoom(int baseLineColor) {
        // Nothing is drawn until onReset has built the vertex buffer and both points are known.
        if (vertexBuffer == null) {
            return;
        }

        float modelView[] = new float[4 * 4];
        float mvp[] = new float[4 * 4];

        if (state.targetPoint == null || state.resultPoint == null) {
            return;
        }
        
        float dy = (float)(state.targetPoint.getY() - state.resultPoint.getY());
        float dx = (float)(state.targetPoint.getX() - state.resultPoint.getX());

        Matrix.setIdentityM(modelView, 0);
        
        // 57.3 converts radians to degrees. rotateM and translateM post-multiply, so vertices are
        // first rotated by -baseAngle, then translated, then rotated by targetAngle.
        Matrix.rotateM(modelView, 0, state.targetAngle * 57.3F, 0, 0, 1);
        
        Matrix.translateM(modelView, 0, -dx, -dy, 0);
        
        // compensate base line angle
        Matrix.rotateM(modelView, 0, -state.baseAngle * 57.3F, 0, 0, 1);
        
        Matrix.multiplyMM(mvp, 0, viewport.getMatrix(), 0, modelView, 0);
        
        // Draw the segmented curve.

        useProgram();
        setColor(baseLineColor);
        setMvpMatrix(mvp);
        setVertexPointer(COMPONENTS, GLES20.GL_FLOAT, vertexStride, vertexBuffer);
        
        GLES20.glLineWidth(lineWidth);
        drawArrays(GLES20.GL_LINES, 0, cols * rows * 2);
        
        // A queued guide is highlighted for one frame only, because the list is cleared after
        // drawing.
        synchronized (pendingPoints) {
            for (Point pixelPoint : (ArrayList<Point>) pendingPoints) {
                drawGuide(pixelPoint.x, pixelPoint.y);
            }
            
            pendingPoints.clear();
        }

        disableAttribs();
    }

    void drawGuide(int index, int color) {
        int drawPos = index - state.segmentIndex; 

        if (Math.abs(drawPos) < cols / 2) {
            GLES20.glLineWidth(guideLineWidth);
            setColor(color);
            setVertexPointer(COMPONENTS, GLES20.GL_FLOAT, vertexStride, vertexBuffer);
            // each column holds rows * 2 vertices; column cols / 2 is guide #0
            drawArrays(GLES20.GL_LINES, (cols + drawPos * 2) * rows, rows * 2);
            checkGlError(String.format("CURVE BL: Guide #%d", drawPos));
            GLES20.glLineWidth(1);
        }
    }
}
