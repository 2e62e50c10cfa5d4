/*
 * Draws path markers as filled, blended circles around the moving position. setMarkers hands over
 * the marker list. updatePosition projects the current fix and combines it with the heading and
 * the camera matrix into modelMatrix. draw rebuilds the vertex, color and index buffers from the
 * list on every call, then issues one indexed draw. Nothing is drawn until updatePosition has set
 * a position.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import ru.dranotra.agroslalom.drawers.TrackDrawer;

public class TrackPathDrawer extends VertexColorDrawer {
	
	private FloatBuffer vertexBuffer;
	private IntBuffer colorBuffer;
	private ShortBuffer indexBuffer;
	private int segments = 100;
	int indexCount = 0;

	final CameraView camera;
	
	private final int 		capacity			= 200;
	private final int		slotSize			= 8;
	private final int 		componentCount		= 4; // 4 bytes per one color slot 
	private final float[] 	modelMatrix			= new float[16];

	Projection 		converter;
	List			markers;	
	GeoPoint		position;
	float			heading;
	
	public TrackPathDrawer(Route origin, CameraView camera, Context context) {
		super();
		this.camera = camera;
		converter = new Projection(CrsFactory.create("WGS 84"));
		converter.setOrigin(origin);
		createProgram();
		allocateBuffers();
	}
	
	/**
	 * Replaces all three buffers, sized from segments: each vertex takes two floats and one packed
	 * int color, and each index takes one short.
	 */
	private void allocateBuffers()
	{
		// Buffers start at (100 + 200) * 2 = 600 vertices and 100 * 6 = 600 indices. Each marker
		// takes 17 vertices and 48 indices; resetBuffers makes room for more markers.
		int vertexBufferLength = (segments + capacity) * 2;
		int faceCount = segments * 3 * 2;

		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexBufferLength * 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vbb.clear();

		vbb = ByteBuffer.allocateDirect(vertexBufferLength * 1 * 4);
		vbb.order(ByteOrder.nativeOrder());
		colorBuffer = vbb.asIntBuffer();
		vbb.clear();

		vbb = ByteBuffer.allocateDirect(faceCount * 2);
		vbb.order(ByteOrder.nativeOrder());
		indexBuffer = vbb.asShortBuffer();
		vbb.clear();
	}

	public void setMarkers(List markers) {
		this.markers = markers;
	}

	/**
	 * Calling rotateM and then translateM on the identity gives R·T. A point is first moved by
	 * minus the projected position, then rotated about z by the heading (radians times 57.3 gives
	 * degrees). The camera matrix is applied last.
	 */
	public void updatePosition(TimedPose position, float heading) {
		float horizonY = camera.getHorizonY();
		this.position = converter.project(position.getPose());
		this.heading = heading;
		
		float[] transformationMatrix = new float[16];
		Matrix.setIdentityM(transformationMatrix, 0);
		float y = (float)this.position.getY();
		float x = (float)this.position.getX();
		Matrix.rotateM(transformationMatrix, 0, this.heading * 57.3f, 0, 0, 1);
		Matrix.translateM(transformationMatrix, 0, -x, -y, 0);
		Matrix.multiplyMM(modelMatrix, 0, camera.getMatrix(), 0, transformationMatrix, 0);
	}
	
	public void draw() {
		resetBuffers();
		if (position != null && indexCount > 0) {
			useProgram();
			
			setVertexPointer(2, GLES20.GL_FLOAT, 8, vertexBuffer);
			setColorPointer(4, GLES20.GL_UNSIGNED_BYTE, 4, colorBuffer);
			// indexCount * 2 is the size of the index data in bytes.
			uploadIndices(indexCount * 2, indexBuffer);

			setMvpMatrix(modelMatrix);
			enableBlending();
			drawIndexed(GLES20.GL_TRIANGLES, 0, indexCount);
			disableBlending();
			disableAttribs();
		}
	}
	
	public float[] getModelMatrix() {
		return modelMatrix;
	}

	/**
	 * Grows the buffers when the markers need more than segments allows: 6 markers need 6 * 17 =
	 * 102 > 100. The buffers never shrink. Clearing sets each position to 0 so markers are written
	 * from the start, and the positions are rewound after writing so GL reads from the first
	 * element.
	 */
	protected void resetBuffers() {
		indexCount = 0;
		if (markers != null && markers.size() * (circleSegments + 1) > segments) {
			segments = markers.size() * (circleSegments + 1);
			allocateBuffers();
		}
		vertexBuffer.clear();
		colorBuffer.clear();
		indexBuffer.clear();
		if (markers != null) { 
			for (Object obj : markers) { 
				// Each list element is cast to Marker, and null entries are skipped.
				Marker marker = (Marker)obj;
				if (marker != null) {
					indexCount += appendMarker(marker);
				}
			}

			vertexBuffer.position(0);
			colorBuffer.position(0);
			indexBuffer.position(0);
		}
	}

	private final static int circleSegments = 16;
	/**
	 * Writes one center vertex and 16 rim vertices, all in the marker's color. Returns the number
	 * of indices added (48), or 0 with nothing written when the radius is not positive.
	 */
	protected int appendMarker(Marker marker) {
		Vector2 	center = marker.center;
		// ARGB to the ABGR int that GL reads as RGBA bytes.
		int 	color = TrackDrawer.colorToGl(marker.color);
		// The center's vertex index equals the number of vertices already written, since each
		// vertex takes two floats.
		short	head = (short) (vertexBuffer.position() / 2);
		float	x0 = center.getX();
		float	y0 = center.getY();
		float	a, x, y;
		int		indexCount = 0;
		float	radius = marker.radius;

		if (radius <= 0) 
			return 0;
		
		vertexBuffer.put(x0);
		vertexBuffer.put(y0);
		colorBuffer.put(color);
		for (int i = 0; i < circleSegments; i++) {
			a = (float) (i * 2 * Math.PI / circleSegments);
			x = (float)Math.sin(a) * radius;
			// Rim vertex i sits at angle 2πi/16, measured from +y toward +x, so the first rim
			// vertex is (x0, y0 + radius).
			y = (float)Math.cos(a) * radius;
			vertexBuffer.put(x0 + x);
			vertexBuffer.put(y0 + y);
			colorBuffer.put(color);
		}

		// fan of triangles around the center vertex
		for (int i = 0; i < circleSegments; i++) {
			indexBuffer.put(head);
			indexBuffer.put((short) (head + i + 1));
			// The last triangle wraps back to the first rim vertex: for head 0 and i 15 it is (0,
			// 16, 1).
			short next = (short) (i + 1 < circleSegments ? i + 2 : 1); 
			indexBuffer.put((short) (next + head));
			indexCount += 3;
		}

		return indexCount;
	}
}
