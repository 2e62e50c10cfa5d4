/*
 * GLSurfaceView renderer for the navigation view: it clears to the theme background color and
 * draws the map overlay each frame. The overlay is created in onSurfaceCreated, so setRotation
 * does nothing before then. onSurfaceChanged and onDrawFrame rely on GLSurfaceView calling
 * onSurfaceCreated first.
 */
package unnamed;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.dranotra.agroslalom.widgets.NavigationView;

/**
 * Рендерер навигационного вида
 */
public class NavigationRenderer implements GLSurfaceView.Renderer {

	final NavigationView view;

	private boolean backgroundCleared = false;

	MapOverlayRenderer overlay;
	
	public NavigationRenderer(NavigationView view) {
		this.view = view;
		backgroundCleared = false;
	}
	
	public void setRotation(float carHeading, float mapRotation) {
		if (overlay != null) {
			overlay.rotate(carHeading, mapRotation);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		float[] bgColor = new float[4];
		// bgColor receives four components, passed to glClearColor as red, green, blue and alpha.
		ThemeHelper.getColorComponents(view.getContext(), ColorRole.BACKGROUND, bgColor);
		GLES20.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
		// A new overlay per surface, because its constructor creates GL state in the current
		// context.
		overlay = new MapOverlayRenderer(view);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Only the first frame posts ClearBackgroundTask; the flag is set before posting so later
		// frames skip it. View.post runs it on the UI thread.
		if (!backgroundCleared) {
			backgroundCleared = true;
			view.post(new ClearBackgroundTask(this));
		}
		overlay.drawOverlay();
		GLES20.glFlush();
		GLES20.glFinish();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		overlay.setSize(width, height);
	}
}
