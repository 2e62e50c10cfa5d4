/*
 * Builds and draws the cursor as filled triangles near the current position. Callers pass the
 * swath width, the offset to the target and the heading to update, which rebuilds the geometry
 * only when these change. draw then renders the last built buffer with the camera matrix and the
 * theme's cursor color. Preferences decide whether side posts and a course line follow the center
 * triangle.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CursorDrawer extends SolidColorDrawer {
	final private int vertexStride = 12;
	private final Context context;
	private FloatBuffer lineBuffer;
	private int vertexCount = 0;
	private int cursorColor;
	
	//	cursor offset from the current position, rotated by the heading
	private final Vector2 	offset 		= new Vector2();
	final CameraView camera;
	
	public CursorDrawer(CameraView camera, Context context) {
		super();
		this.camera = camera;
		this.context = context;
		createProgram();
	}

	/**
	 * Shifts the x and y of each three-float vertex by offset and leaves z unchanged.
	 */
	protected void translateVertices(float[] vertices, Vector2 offset)
	{
		for(int i = 0; i < vertices.length / 3; i++)
		{
			vertices[i * 3] += offset.getX();
			vertices[i * 3 + 1] += offset.getY();
		}
	}
	
	float lastWidth = 0.0f;
	/**
	 * Packs the center triangle, then the optional side posts and course line, into one buffer.
	 * For meters 20, w is 10 and w2 is 7.5, so the triangle spans x -10 to 10 with its apex 7.5
	 * up. The posts are 1 unit wide and h tall, and the course strip is 1 unit wide and
	 * course_line_length long.
	 */
	void buildLines(Context context, float meters, Vector2 offset) {
		cursorColor = ThemeHelper.getColor(context, ColorRole.CURSOR);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		float courseLength = prefs.getInt("course_line_length", 25);
		boolean sideLines = prefs.getBoolean("side_lines", false);
		boolean courseLine = prefs.getBoolean("course_line", false);

		float baseWidth = 1.0f;
		float width = meters * baseWidth;
		float w = width / 2;
		float w2 = (0.75f * width) / 2;
		float h = w2 * prefs.getFloat("side_lines_height", 1.0f); 
		float [] centerLine = new float[] {
			-w, 0.0f, 0.0f, 0.0f, w2, 0.0f, w,	0.0f, 0.0f,
		};

		float[] sidePosts = new float[] {
			-w, 0.0f, 0.0f, -w, h, 0.0f, -w+1.0f, 0.0f, 0.0f,
			-w+1.0f, 0.0f, 0.0f, -w, h, 0.0f, -w+1.0f, h, 0.0f,
			w-1.0f, 0.0f, 0.0f, w, h, 0.0f, w, 0.0f, 0.0f,	
			w-1.0f, 0.0f, 0.0f, w-1.0f, h, 0.0f, w, h, 0.0f,
		};
		
		float[] courseLineSegment = new float[] {
			- 0.5f,		+ 0.0f,		+ 0.0f,
			+ 0.5f,		+ courseLength,	+ 0.0f,
			+ 0.5f,		+ 0.0f,		+ 0.0f,
			- 0.5f,		+ 0.0f,		+ 0.0f,
			- 0.5f,		+ courseLength,	+ 0.0f,
			+ 0.5f,		+ courseLength,	+ 0.0f,
		};
		
		translateVertices(courseLineSegment, offset);
		translateVertices(centerLine, offset);
		translateVertices(sidePosts, offset);
		// With both options on, length is 9 + 36 + 18 = 63 floats, so vertexCount becomes 21.
		int length = centerLine.length;
		if (sideLines)
			length += sidePosts.length;
		if (courseLine)
			length += courseLineSegment.length;
		
		// The buffer is reallocated only when it is too small. Writing starts at position 0
		// because the previous build rewound it.
		if (lineBuffer == null || lineBuffer.limit() < length) {
			ByteBuffer bb = ByteBuffer.allocateDirect(length * 4);
			bb.order(ByteOrder.nativeOrder());
			lineBuffer = bb.asFloatBuffer();
		}

		lineBuffer.put(centerLine);
		if (sideLines)
			lineBuffer.put(sidePosts);
		if (courseLine)
			lineBuffer.put(courseLineSegment);

		vertexCount = length / 3;
		// Rewound so the vertex pointer reads from the first float.
		lineBuffer.position(0);
	}

	public void update(float width, Vector2 delta, float heading) {
		// Lines are rebuilt, and preferences re-read, only when the bar width changes or the offset
		// moves more than 0.1.
		if (width != lastWidth ||
				offset.distanceTo(delta) > .1f) {
			lastWidth = width;
			// The stored offset is delta rotated by minus the heading, and the geometry is built
			// at that rotated offset.
			offset.set(delta);
			offset.rotate(-heading);

			buildLines(context, width, offset);
		}
	}

	public void draw() {
		// Nothing is built until the first update, so before then draw does nothing.
		if (vertexCount == 0) 
			return;
		
		useProgram();
		
		setVertexPointer(3, GLES20.GL_FLOAT, vertexStride, lineBuffer);
		setColor(cursorColor);
		// No model transform is applied, because the vertices are already placed relative to the
		// current position.
		setMvpMatrix(camera.getMatrix());

		drawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		disableAttribs();
	}
}
