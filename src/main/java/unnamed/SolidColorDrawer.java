/*
 * Shader program that fills every fragment with one uniform color, transforming positions by a
 * single MVP matrix.
 */
package unnamed;

import java.nio.Buffer;

public abstract class SolidColorDrawer extends BaseDrawer {
	private final float[] color = new float[4];

	@Override
	protected String getVertexShader() {
		return
				"uniform mat4 uMVPMatrix;"
						+ "attribute vec4 vPosition;"
						+ "void main() {"
						+ "  gl_Position = uMVPMatrix * vPosition;"
						+ "}";
	}

	@Override
	protected String getFragmentShader() {
		return
				"precision mediump float;"
						+ "uniform vec4 vColor;"
						+ "void main() {"
						+ "  gl_FragColor = vColor;"
						+ "}";
	}

	public void setMvpMatrix(float[] projectionMatrix) {
		setUniformMatrix("uMVPMatrix", projectionMatrix);
	}

	public void setColor(int argb) {
		// Unpacks ARGB into RGBA floats; masking after the shift drops sign extension. Example:
		// 0x80FF0000 gives red 1, green 0, blue 0, alpha 128/255 ≈ 0.5.
		color[0] = ((argb >> 16) & 0xFF) / 255.f;
		color[1] = ((argb >> 8) & 0xFF) / 255.f;
		color[2] = (argb & 0xFF) / 255.f;
		color[3] = ((argb >> 24) & 0xFF) / 255.f;
		setUniformVector("vColor", color);
	}

	public void setVertexPointer(int size, int type, int stride, Buffer data) {
		setVertexAttrib("vPosition", size, type, stride, data);
	}

	public void disableAttribs() {
		disableVertexAttrib("vPosition");
	}
}
