package ru.dranotra.agroslalom.widgets;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import unnamed.NavigationRenderer;
import unnamed.RotationTask;

/**
 * Provides OpenGL navigation widget.
 */
public class NavigationView extends GLSurfaceView {

  /**
   * Rendering object.
   */
  public final NavigationRenderer renderer = new NavigationRenderer(this);

  /**
   * OpenGL element state (active/passive).
   */
  public boolean active = false;

  /**
   * Construct a OpenGL widget with default values.
   *
   * @param context Context to apply values to.
   */
  public NavigationView(Context context) {
    super(context);

    // GLSurfaceView needs the client version set before setRenderer. Version 2 requests an OpenGL
    // ES 2.0 context.
    setEGLContextClientVersion(2);
    setRenderer(renderer);

  }

  /**
   * Construct a OpenGL widget with custom values.
   *
   * @param context Context to apply values to.
   * @param attrs XML attributes to take into account.
   */
  public NavigationView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setEGLContextClientVersion(2);
    setRenderer(renderer);

    // Only the XML-inflated view renders on demand; the one-argument constructor keeps continuous
    // rendering. setRenderMode has to follow setRenderer.
    setRenderMode(RENDERMODE_WHEN_DIRTY);

  }

  /**
   * Set view active state.
   *
   * @param state Whether view is active or not.
   */
  public void setActiveState(boolean state) {
    active = state;
  }

  /**
   * Accessed by non-GL-thread. Queues a rotation task for the renderer when the view is active.
   *
   * @param heading Vehicle heading in degrees.
   * @param bearing Bearing to the target in degrees.
   */
  public void queueRotation(float heading, float bearing) {

    // An inactive view drops the rotation and requests no frame.
    if (active) {
      // Gets executed in GL thread from queue.
      queueEvent(new RotationTask(this, bearing, heading));
      requestRender();
    }

  }

}
