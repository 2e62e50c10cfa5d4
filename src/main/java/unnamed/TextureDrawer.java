/*
 * Shader program for textured geometry: the vertex shader passes a_TexCoord through to the
 * fragment shader, which samples s_texture there. After useProgram, callers set the texture,
 * matrix and both attribute pointers, draw through the base class, then disable the attributes.
 */
package unnamed;

import java.nio.Buffer;

public class TextureDrawer extends BaseDrawer{
	@Override
	protected String getVertexShader() {
		return
				"uniform mat4 uMVPMatrix;"
						+ "attribute vec4 a_Position;"
						+ "attribute vec2 a_TexCoord;"
						+ "varying mediump vec2 v_TexCoord;"
						+ "void main() {"
						+ "  gl_Position = uMVPMatrix * a_Position;"
						+ "  v_TexCoord = a_TexCoord;"
						+ "}";
	}
	@Override
	protected String getFragmentShader() {
		return
				"varying mediump vec2 v_TexCoord;"
						+"uniform sampler2D s_texture;"
						+ "void main() {"
						+ "  gl_FragColor = texture2D(s_texture, v_TexCoord);"
						+ "}";
	}

	/**
	 * Binds through texture unit 0 in the base class, so the program must be current.
	 */
	public void setTexture(int textureId) {
		bindTexture("s_texture", textureId);
	}

	public void setMvpMatrix(float[] projectionMatrix) {
		setUniformMatrix("uMVPMatrix", projectionMatrix);
	}

	public void setPositionPointer(int size, int type, int stride, Buffer data) {
		setVertexAttrib("a_Position", size, type, stride, data);
	}

	public void setTexCoordPointer(int size, int type, int stride, Buffer data) {
		setVertexAttrib("a_TexCoord", size, type, stride, data);
	}

	public void disableAttribs() {
		disableVertexAttrib("a_Position");
		disableVertexAttrib("a_TexCoord");
	}

}
