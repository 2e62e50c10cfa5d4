/*
 * Lets a SlalomSurfaceView swap MapRenderers without recreating its GL surface. Each frame checks
 * view.renderer and, if it has changed, replays the surface setup on the new renderer before
 * drawing.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The one renderer of a SlalomSurfaceView. It hands each call to the view's current MapRenderer;
 * one that setField made for another track gets the surface and its size before its first frame.
 */
class RendererSwitch implements GLSurfaceView.Renderer {
	final SlalomSurfaceView view;
	MapRenderer current;
	/**
	 * The last surface size, replayed into any renderer that is switched in later.
	 */
	int width, height;

	RendererSwitch(SlalomSurfaceView view) {
		this.view = view;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		current = view.renderer;
		current.onSurfaceCreated(gl, config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		current.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (current != view.renderer) {
			current = view.renderer;
			// The EGLConfig from surface creation is not kept, so the new renderer receives null.
			current.onSurfaceCreated(gl, null);
			current.onSurfaceChanged(gl, width, height);
		}
		current.onDrawFrame(gl);
	}
}
