/*
 * Draws a compass needle of two triangles with per-vertex colors: a translucent blue one pointing
 * up along +y and a red one pointing down. Geometry and colors are built once in direct buffers.
 * setProjection builds a fixed projection, and setRotation copies it and rotates by the azimuth.
 * draw uses that result, so setProjection must run before setRotation or the matrix stays all
 * zeros.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CompassDrawer extends VertexColorDrawer {
    final float[] projectionMatrix = new float[16];
    private final int positionStride = 3 * 4;
    private final int colorStride = 4 * 4;
    final float[] mvpMatrix = new float[16];
    private FloatBuffer vertexBuffer;
    private FloatBuffer colorBuffer;

    public CompassDrawer() {
        super();

        // 18 floats: six vertices of x, y, z at four bytes each.
        ByteBuffer bb = ByteBuffer.allocateDirect(3 * 6 * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(4 * 6 * 4);
        bb.order(ByteOrder.nativeOrder());
        colorBuffer = bb.asFloatBuffer();

        float headWidth = 0.33f;
        // Up triangle (-0.165, 0), tip (0, 0.5), (0.165, 0); then the down triangle with tip (0,
        // -0.5).
        vertexBuffer.put(headWidth / -2f);
        vertexBuffer.put(0);
        vertexBuffer.put(0);
        vertexBuffer.put(0);
        vertexBuffer.put(1f / 2f);
        vertexBuffer.put(0);
        vertexBuffer.put(headWidth / 2);
        vertexBuffer.put(0);
        vertexBuffer.put(0);
        vertexBuffer.put(headWidth / 2);
        vertexBuffer.put(0);
        vertexBuffer.put(0);
        vertexBuffer.put(0);
        vertexBuffer.put(-1f / 2f);
        vertexBuffer.put(0);
        vertexBuffer.put(headWidth / -2f);
        vertexBuffer.put(0);
        vertexBuffer.put(0);

        for (int i = 0; i < 3; i++) {
            colorBuffer.put(0);
            colorBuffer.put(0);
            colorBuffer.put(1);
            colorBuffer.put(0.7f);
        }
        for (int i = 0; i < 3; i++) {
            colorBuffer.put(1);
            colorBuffer.put(0);
            colorBuffer.put(0);
            colorBuffer.put(0.7f);
        }
        // Rewound so GL reads from the first vertex.
        vertexBuffer.position(0);
        colorBuffer.position(0);

        createProgram();
    }

    public void setProjection(float fovy, float aspect, float scaleX, float translateX, float translateY) {
        // The aspect argument is used as an angle: the ratio of tangents of half-angles, so equal
        // angles give 1 and a vertical range of -1..1.
        aspect = (float) (Math.tan(aspect / 2) / Math.tan(fovy / 2));
        Matrix.orthoM(projectionMatrix, 0, -1, 1, aspect * -1, aspect, -1, 1);
        Matrix.translateM(projectionMatrix, 0, translateX, translateY * aspect, 0);
        Matrix.scaleM(projectionMatrix, 0, scaleX, scaleX, scaleX);
    }

    public void setRotation(float azimuth) {
        System.arraycopy(projectionMatrix, 0, mvpMatrix, 0, projectionMatrix.length);
        // Negates and converts radians to degrees, so azimuth π/2 rotates by -90 degrees about z.
        Matrix.rotateM(mvpMatrix, 0, -azimuth * 180 / (float) Math.PI, 0, 0, 1);
    }

    public void draw() {
        useProgram();
        setVertexPointer(3, GLES20.GL_FLOAT, positionStride, vertexBuffer);
        setColorPointer(4, GLES20.GL_FLOAT, colorStride, colorBuffer);
        setMvpMatrix(mvpMatrix);
        drawArrays(GLES20.GL_TRIANGLES, 0, 6);
        disableAttribs();
    }
}
