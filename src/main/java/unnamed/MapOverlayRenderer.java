/*
 * Draws two full-screen textured quads through the TextureDrawer helpers. The first is the day or
 * night overlay image, turned by the map rotation. The second is an arrow, turned by the car
 * heading. setSize loads both textures asynchronously, and the listeners later store their ids.
 * drawOverlay skips a quad until its id is positive. rotate rebuilds both matrices from
 * projectionMatrix, and the arrow is drawn only after the first rotate call.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.widgets.NavigationView;

public class MapOverlayRenderer extends TextureDrawer {
	final NavigationView view;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private final int segments = 8;
	final float[] projectionMatrix = new float[16];
	final float[] viewMatrix = new float[16];
	final float[] overlayMatrix = new float[16]; 
	/**
	 * Ids stay 0 until the async loaders report back; a non-positive id means that quad is not
	 * drawn.
	 */
	int primaryTexture = 0;
	int secondaryTexture = 0;
	int surfaceWidth = 256;
	int surfaceHeight = 256;
	boolean hasRotation = false;
	
	MapOverlayRenderer(NavigationView view) {
		super();
		this.view = view;

        // 32 bytes hold four corners of two floats each (4 x 2 x 4). The fan order (-1,-1),
        // (-1,1), (1,1), (1,-1) walks round the square covering all clip space.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(32);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asFloatBuffer();
        vertexBuffer.put(-1.0f);
        vertexBuffer.put(-1.0f);
        vertexBuffer.put(-1.0f);
        vertexBuffer.put(1.0f);
        vertexBuffer.put(1.0f);
        vertexBuffer.put(1.0f);
        vertexBuffer.put(1.0f);
        vertexBuffer.put(-1.0f);
        // Rewinding makes GL read from the first float rather than past the written data.
        vertexBuffer.position(0);
        ByteBuffer texCoordBytes;
        texCoordBytes = ByteBuffer.allocateDirect(32);
        texCoordBytes.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordBytes.asFloatBuffer();
        // Texture v runs opposite to vertex y: corners at y=-1 get v=1, corners at y=1 get v=0.
        texCoordBuffer.put(0.0f);
        texCoordBuffer.put(1.0f);
        texCoordBuffer.put(0.0f);
        texCoordBuffer.put(0.0f);
        texCoordBuffer.put(1.0f);
        texCoordBuffer.put(0.0f);
        texCoordBuffer.put(1.0f);
        texCoordBuffer.put(1.0f);
        texCoordBuffer.position(0);

        // NavigationRenderer builds this in onSurfaceCreated, so the constructor runs on the GL
        // thread with the new surface current.
        createProgram();
	}

	public void drawOverlay() {
		// While the view is inactive nothing is drawn and GL state is left as it was.
		if (view.active) {
			useProgram();
			enableBlending();
			setMvpMatrix(viewMatrix);
			if (primaryTexture > 0) {
				// Stride 8 bytes is two floats per vertex; both quads share these buffers and
				// differ only in matrix and texture.
				setPositionPointer(2, GLES20.GL_FLOAT, 8, vertexBuffer);
				setTexCoordPointer(2, GLES20.GL_FLOAT, 8, texCoordBuffer);
				setTexture(primaryTexture);
				drawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
			}
			if (hasRotation && secondaryTexture > 0) {
				setMvpMatrix(overlayMatrix);
				setPositionPointer(2, GLES20.GL_FLOAT, 8, vertexBuffer);
				setTexCoordPointer(2, GLES20.GL_FLOAT, 8, texCoordBuffer);
				setTexture(secondaryTexture);
				drawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
			}
			disableBlending();
			disableAttribs();
		}
	}

	public void setSize(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		ThemeMode mode = ThemeHelper.getTheme(view.getContext());
		int resPrimary = mode == ThemeMode.DAY ? R.drawable.img_nav_overlay_day : R.drawable.img_nav_overlay_night;
        // Textures are reloaded at the new surface size on every size change, and the primary
        // image follows the current theme.
        loadTextureAsync(view, resPrimary, width, height, new PrimaryTextureListener(this));
		loadTextureAsync(view, R.drawable.img_nav_overlay_arrow, width, height, new SecondaryTextureListener(this));
        // An orthographic box of plus or minus 1 on every axis maps the unit quad onto the whole
        // viewport, whatever its aspect.
        Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f);
        System.arraycopy(projectionMatrix, 0, viewMatrix, 0, viewMatrix.length);
        System.arraycopy(projectionMatrix, 0, overlayMatrix, 0, overlayMatrix.length);
	}

	public void rotate(float carHeading, float mapRotation) {
        // Both matrices restart from the projection, so angles replace rather than add. rotateM
        // takes degrees: rotate(30, 90) turns the map quad -90 degrees and the arrow -30 degrees
        // about z.
        System.arraycopy(projectionMatrix, 0, viewMatrix, 0, viewMatrix.length);
        System.arraycopy(projectionMatrix, 0, overlayMatrix, 0, overlayMatrix.length);
		Matrix.rotateM(viewMatrix, 0, -mapRotation, 0f, 0f, 1f);
		Matrix.rotateM(overlayMatrix, 0, -carHeading, 0f, 0f, 1f);
		hasRotation = true;
	}
}
