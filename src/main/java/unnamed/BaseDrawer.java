/*
 * Wraps one OpenGL ES 2.0 shader program and the GL calls that subclasses draw with. A subclass
 * supplies shader source through the two abstract getters, and createProgram compiles and links it
 * on the thread that owns the GL context. Each draw then goes useProgram, set uniforms and
 * attributes, draw, disable attributes, with most GL calls followed by checkGlError. Static
 * helpers decode a resource bitmap at reduced size on a worker thread for texture upload.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;

public abstract class BaseDrawer {
	private int program;
	/**
	 * Name of the element array buffer; 0 means not yet generated, since GL never hands out 0 as a
	 * buffer name.
	 */
	private int indexBuffer = 0;

	/**
	 * Must run before any uniform setter, because glUniform calls write to whichever program is
	 * current.
	 */
	public void useProgram() {
		GLES20.glUseProgram(program);
		checkGlError("using program #" + Integer.toString(program));
	}

	/**
	 * Returns -1 for a name that is not an active uniform; GL ignores writes to location -1, so a
	 * misspelled uniform fails silently.
	 */
	public int getUniformLocation(String name) {
		int handle = GLES20.glGetUniformLocation(program, name);
		checkGlError("glGetUniformLocation(" + name + ")");
		return handle;
	}

	/**
	 * Returns -1 for an unknown or unused attribute; passing that to glEnableVertexAttribArray
	 * raises GL_INVALID_VALUE, which checkGlError turns into an exception.
	 */
	public int getAttribLocation(String name) {
		int handle = GLES20.glGetAttribLocation(program, name);
		checkGlError("glGetAttribLocation(" + name + ")");
		return handle;
	}

	public void setUniformMatrix(String name, float[] matrix) {
		GLES20.glUniformMatrix4fv(getUniformLocation(name), 1, false, matrix, 0);
		checkGlError("glUniformMatrix4fv");
	}

	public void setUniformVector(String name, float[] vector) {
		GLES20.glUniform4fv(getUniformLocation(name), 1, vector, 0);
		checkGlError("glUniform4fv");
	}

	public void setVertexAttrib(String name, int size, int type, int stride, Buffer data) {
		setVertexAttribFull(name, size, type, false, stride, data);
	}

	/**
	 * The Buffer is client memory that GL reads from its current position at draw time, so callers
	 * rewind it to 0 and keep it until the draw. With maybeNormalize true, integer data maps to
	 * 0..1 or -1..1, while float data passes unchanged.
	 */
	public void setVertexAttribFull(String name, int size, int type, boolean maybeNormalize, int stride, Buffer data) {
		int handle = getAttribLocation(name);
		GLES20.glEnableVertexAttribArray(handle);
		checkGlError("glEnableVertexAttribArray");
		// Prepare the coordinate data
		GLES20.glVertexAttribPointer(handle, size, type, maybeNormalize, stride, data);
		checkGlError("glVertexAttribPointer");
	}

	public void disableVertexAttrib(String name) {
		GLES20.glDisableVertexAttribArray(getAttribLocation(name));
		checkGlError("glDisableVertexAttribArray");
	}

	public void drawArrays(int mode, int first, int count) {
		GLES20.glDrawArrays(mode, first, count);
	}

	/**
	 * Uploads vertex indices to GL
	 **/
	public void uploadIndices(int length, Buffer data) {
		// length is a byte count, so 6 short indices need 12. The buffer is unbound afterwards;
		// drawIndexed binds it again itself.
		if (ensureIndexBuffer()) {
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			checkGlError("Binding index buffer");
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, length, data, GLES20.GL_STATIC_DRAW);
			checkGlError("Setting index data");
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			checkGlError("Unbinding index buffer");
		}
	}

	/**
	 * Always uses texture unit 0 and points the sampler at that unit; the program must be current.
	 */
	public void bindTexture(String uniformName, int textureId) {
		int uniform = getUniformLocation(uniformName);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(uniform, 0);
	}

	/**
	 * Draws len unsigned-short indices from the buffer filled by uploadIndices; offset is in
	 * bytes, so offset 6 starts at the fourth index.
	 */
	public void drawIndexed(int mode, int offset, int len) {
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		checkGlError("glBindBuffer: binding buffer");
		GLES20.glDrawElements(mode, len, GLES20.GL_UNSIGNED_SHORT, offset);
		checkGlError("glBindBuffer: draw elements");
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		checkGlError("glBindBuffer: unbinding buffer");
	}

	protected abstract String getVertexShader();

	protected abstract String getFragmentShader();

	/**
	 * With source alpha 0.7 the result is 0.7 of the new color plus 0.3 of what was already drawn.
	 */
	public void enableBlending(){
			GLES20.glEnable(GLES20.GL_BLEND);
			checkGlError("Enabling blending");
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			checkGlError("Set blending parameters");
	}
	public void disableBlending(){
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("Disabling blending");
	}

	/**
	 * Calls the abstract shader getters, so subclasses invoke it once their own state is ready, as
	 * the constructors below do at their end.
	 */
	public void createProgram() {
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		checkGlError("attaching vertex shader");
		GLES20.glAttachShader(program, fragmentShader);
		checkGlError("attaching fragment shader");
		GLES20.glLinkProgram(program);
		checkGlError("linking program");
	}

	/**
	 * @return Whether the index buffer was successfully initialized.
	 **/
	boolean ensureIndexBuffer() {
		if (indexBuffer == 0) {
			int[] buffers = new int[1];
			GLES20.glGenBuffers(1, buffers, 0);
			indexBuffer = buffers[0];
			checkGlError("glGenBuffer");
		}
		return indexBuffer > 0;
	}

	private static int compileShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		checkGlError("Setting shader source: " + shaderCode);
		GLES20.glCompileShader(shader);
		checkGlError("Compiling shader: " + shaderCode);
		return shader;
	}

	public static void checkGlError(String glOperation) {
		int error;
		// Throws on the first pending error, leaving any further queued errors for the next check.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("BaseDrawer", glOperation + ": glError " + error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles while both halved sides stay above the request. Example: 2000x1000 requested
			// at 500x250 gives halves 1000 and 500; at 1 both exceed, so 2; at 2, 500 is not above
			// 500, so the result is 2 and the bitmap decodes at 1000x500.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only dimensions without allocating pixels; the second decodes with
		// the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	public static void loadTextureAsync(GLSurfaceView surfaceView, int resId, int resWidth, int resHeight, ValueListener callback) {
		Context context = surfaceView.getContext();
		Thread thread = new Thread(new BitmapLoadTask(context, resId, resWidth, resHeight, surfaceView, callback));
		thread.start();
	}
}
