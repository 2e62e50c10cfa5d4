/*
 * Shader program that takes each vertex's color from its own attribute and lets GL interpolate it
 * across each primitive, with positions transformed by one MVP matrix.
 */
package unnamed;

import java.nio.Buffer;

public class VertexColorDrawer extends BaseDrawer {
	@Override
	protected String getVertexShader() {
		return
				"uniform mat4 uMVPMatrix;"
						+ "attribute vec4 vPosition;"
						+ "attribute lowp vec4 vColor;"
						+ "varying lowp vec4 colorOut;"
						+ "void main() {"
						+ "  gl_Position = uMVPMatrix * vPosition;"
						+ "  colorOut = vColor;"
						+ "}";
	}

	@Override
	protected String getFragmentShader() {
		return
				"precision mediump float;"
						+ "varying vec4 colorOut;"
						+ "void main() {"
						+ "  gl_FragColor = colorOut;"
						+ "}";
	}

	public void setMvpMatrix(float[] projectionMatrix) {
		setUniformMatrix("uMVPMatrix", projectionMatrix);
	}

	public void setColorPointer(int size, int type, int stride, Buffer buffer) {
		// Normalized, so unsigned-byte colors 0..255 map to 0..1, while float colors such as
		// CompassDrawer's pass unchanged.
		setVertexAttribFull("vColor", size, type, true, stride, buffer);
	}

	public void setVertexPointer(int size, int type, int stride, Buffer buffer) {
		setVertexAttrib("vPosition", size, type, stride, buffer);
	}

	public void disableAttribs() {
		disableVertexAttrib("vColor");
		disableVertexAttrib("vPosition");
	}

}
