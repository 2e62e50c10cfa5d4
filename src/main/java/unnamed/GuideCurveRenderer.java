/*
 * Renders guide lines on the GPU as columns of vertical 50-unit line segments spaced
 * segment.spacing apart. rebuild fills a direct, native-order vertex buffer sized from the
 * camera's horizon, and draw draws nothing until that has happened. draw then places the grid
 * relative to the segment's target and result points and angles. queueGuide may run on another
 * thread: it adds an index/color pair under the pendingGuides lock, and draw highlights and clears
 * those pairs on its next pass.
 */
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
class GuideCurveRenderer extends SolidColorDrawer implements BaselineRenderer {
    static final int COMPONENTS = 3;
    
    private final int vertexStride;
    private FloatBuffer vertexBuffer;
    
    final AngledSegment segment;
    
    CameraView camera;
    
    int cols;
    int rows;
    float lineWidth;
    float guideLineWidth;
    
    // New guide curves, to be rendered upon next pass (modification from other thread)
    final ArrayList pendingGuides;
    
    public GuideCurveRenderer(AngledSegment segment) {
        this.segment = segment;
        // Bytes per vertex: three floats of 4 bytes each.
        vertexStride = COMPONENTS * 4;
        lineWidth = 1;
        guideLineWidth = 3;
        pendingGuides = new ArrayList();

        createProgram();
    }
    
    @Override
    public void setCamera(CameraView camera) {
        this.camera = camera;
    }
    
    @Override
    public void rebuild() {
        // Example: horizon 300 and spacing 10 give splitsU 60 and splitsV 12, so the buffer grows
        // to 80 columns by 16 rows; it is reallocated only when a later need exceeds these sizes
        // and is never shrunk.
        int splitsU = (int)Math.ceil(camera.getHorizonY() / segment.spacing) * 2;
        int splitsV = (int)Math.ceil(camera.getHorizonY() / 50f) * 2;

        if (splitsU > cols || splitsV > rows) {
            cols = splitsU / 3 * 4; // over-allocate by a third to avoid frequent re-allocations
            rows = splitsV / 3 * 4;

            // Each cell holds one segment, two vertices of three 4-byte floats, which is 24 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(cols * rows * 6 * 4);
            byteBuffer.order(ByteOrder.nativeOrder());

            vertexBuffer = byteBuffer.asFloatBuffer();
            
            // Vertices are written column by column, centred on zero, so column k starts at vertex
            // k * rows * 2.
            for (int col = -cols / 2; col < cols / 2; col++) {
                double x = col * segment.spacing;
                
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
    public void setLineWidths(float lineWidth, float guideLineWidth) {
        this.lineWidth = lineWidth;
        this.guideLineWidth = guideLineWidth;
    }
    
    @Override
    public void queueGuide(int index, int color) {
        synchronized (pendingGuides) {
            pendingGuides.add(new Point(index, color));
        }
    }
    
    @Override
    public void draw(int baselineColor) {
        // Nothing is drawn until rebuild has built the vertex buffer and both points are known.
        if (vertexBuffer == null) {
            return;
        }

        float modelView[] = new float[4 * 4];
        float mvp[] = new float[4 * 4];

        if (segment.targetPoint == null || segment.resultPoint == null) {
            return;
        }
        
        float dy = (float)(segment.targetPoint.getY() - segment.resultPoint.getY());
        float dx = (float)(segment.targetPoint.getX() - segment.resultPoint.getX());

        Matrix.setIdentityM(modelView, 0);
        
        // 57.3 converts radians to degrees. Because rotateM and translateM post-multiply, each
        // vertex is first rotated by -baseAngle, then shifted by the point difference, then
        // rotated by targetAngle.
        Matrix.rotateM(modelView, 0, segment.targetAngle * 57.3F, 0, 0, 1);
        
        Matrix.translateM(modelView, 0, -dx, -dy, 0);
        
        // compensate base line angle
        Matrix.rotateM(modelView, 0, -segment.baseAngle * 57.3F, 0, 0, 1);
        
        Matrix.multiplyMM(mvp, 0, camera.getMatrix(), 0, modelView, 0);
        
        // Draw the segmented curve.

        useProgram();
        setColor(baselineColor);
        setMvpMatrix(mvp);
        setVertexPointer(COMPONENTS, GLES20.GL_FLOAT, vertexStride, vertexBuffer);
        
        GLES20.glLineWidth(lineWidth);
        drawArrays(GLES20.GL_LINES, 0, cols * rows * 2);
        
        // Each queued guide is drawn in a single pass only, because the list is cleared under the
        // same lock that queueGuide takes.
        synchronized (pendingGuides) {
            for (Point guide : (ArrayList<Point>) pendingGuides) {
                drawGuide(guide.x, guide.y);
            }
            
            pendingGuides.clear();
        }

        disableAttribs();
    }

    void drawGuide(int index, int color) {
        // Example: with cols 80 and rows 16, guide index 7 while segmentIndex is 10 gives drawPos
        // -3 and first vertex (80 - 6) * 16 = 1184, the start of column 37, whose x is -3 *
        // spacing.
        int drawPos = index - segment.segmentIndex; 

        // Only offsets strictly inside half the column count are drawn; other guides are skipped
        // without error.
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
