/*
 * Renders the map layers on the GL thread. onSurfaceCreated sets the clear color and creates all
 * five drawers, so these fields stay null until then. updatePosition pushes each new fix and
 * heading to the baseline tracker and to the drawers whose layerMask bits are set, and onDrawFrame
 * draws the enabled layers. One camera is shared by the drawers. Positions are projected by a
 * converter with the host's fallback location as origin, the same location the drawers receive.
 * Frame and update durations go into two 50-sample windows.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.dranotra.agroslalom.drawers.TrackDrawer;

/**
 * GLSurfaceView renderer. layerMask bits are 1 track, 2 baselines, 4 waypoints, 8 compass
 * overlay, 16 cursor and 32 path.
 */
public class MapRenderer implements GLSurfaceView.Renderer {
	final Context 			context;
	TrackDrawer 			trackDrawer;
	TrackLineDrawer 		waypointDrawer;
	TrackPathDrawer 		pathDrawer;
	CompassDrawer			overlayDrawer;
	CursorDrawer 			cursorDrawer;
    final RecordedTrack 	host;
    
    /**
     * 31 is 1 + 2 + 4 + 8 + 16; passing 63 to setLayers also turns on the path.
     */
    int 					layerMask = 31; // every layer but the path
    final CameraView		camera;

	Projection converter;
	
    TimedPose currentPoint;
    
    public MapRenderer(Context context, CameraView camera, RecordedTrack host) {
		this.context = context;
		this.camera = camera;
		this.host = host;
		this.host.getBaselineTracker().attach(this.camera);
		// Its origin is the same fallback location the drawers are built with, so the cursor delta
		// computed below shares their frame.
		converter = new Projection(CrsFactory.create("WGS 84"));
		converter.setOrigin(this.host.getFallbackLocation());	    
	}
    
    public void setLayers(int layerMask)
    {
    	this.layerMask = layerMask;
    }

    private long lastDrawTime = 0;
    private long lastFrameDuration = 0;
	@Override
	public void onDrawFrame(GL10 gl) {
        long t0 = SystemClock.elapsedRealtime();
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
		// Layers are drawn in a fixed order, baselines first and path last, so later layers paint
		// over earlier ones. Only the color buffer is cleared.
		if ((layerMask & 2) > 0) {
			host.getBaselineTracker().draw();
		}

		if ((layerMask & 1) > 0) {
			trackDrawer.drawTrack();
		}
		if ((layerMask & 8) > 0) {
			overlayDrawer.draw();
		}
		if ((layerMask & 4) > 0 ) {
			waypointDrawer.draw();
		}
		if ((layerMask & 16) > 0 ) {
			cursorDrawer.draw();
		}
		if ((layerMask & 32) > 0 ) {
			pathDrawer.draw();
		}
		GLES20.glFlush();
		// glFinish blocks until the GPU is done, so the measured duration covers the rendering
		// work and not just command submission.
		GLES20.glFinish();

        // report frame
        {
	        long frameDuration = SystemClock.elapsedRealtime() - t0;
        	frameTimes.addSample(frameDuration);
        }
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The viewport follows the new surface size before refresh runs.
		GLES20.glViewport(0, 0, width, height);
		refresh();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        float[] bg = new float[4];
        ThemeHelper.getColorComponents(context, ColorRole.BACKGROUND, bg);
		GLES20.glClearColor(bg[0], bg[1], bg[2], bg[3]);

		// CursorDrawer and TrackPathDrawer create their GL programs in their constructors, which
		// needs the GL context that is current in this callback.
		overlayDrawer = new CompassDrawer();
		trackDrawer = new TrackDrawer(host.getSampleHistory(), host.getFallbackLocation(), camera, context);
		waypointDrawer = new TrackLineDrawer(host.getFallbackLocation(), camera, context);
		cursorDrawer = new CursorDrawer(camera, context);
		pathDrawer = new TrackPathDrawer(host.getFallbackLocation(), camera, context);

		host.getBaselineTracker().start();
	}
	
	/**
	 * Returns false and drops the points when it is called before onSurfaceCreated has made the
	 * waypoint drawer.
	 */
	public boolean setWaypoints(List points) {
		boolean result = false;
		if (waypointDrawer != null) {
			waypointDrawer.setPoints(points);
			result = true;
		}
		
		return result;
	}

	/**
	 * trackDrawer is null before the first surface creation, so in that case only the tracker is
	 * stopped.
	 */
	public void refresh() {
		host.getBaselineTracker().stopAll();
		if (trackDrawer != null)
			trackDrawer.updateCapacity();
	}

	/**
	 * The stored point is the cursor target that updatePosition measures each later fix against.
	 * heading is not used here.
	 */
	public void setCurrent(TimedPose point, float heading) {
		this.currentPoint = point;
		if (trackDrawer != null && (layerMask & 1) > 0) {
			trackDrawer.setCurrent(point);
		}
	}
	
	public void updatePosition(TimedPose point, float heading) {
        long t0 = SystemClock.elapsedRealtime();
        host.getBaselineTracker().update(point, heading);

		if (trackDrawer != null && (layerMask & 1) > 0) {
			trackDrawer.draw(point, heading, true);
		}
		
		// The cursor needs a target from setCurrent. delta is that target minus the new fix in
		// projected coordinates, so target (105, 40) and fix (100, 42) give (5, -2).
		if (cursorDrawer != null && currentPoint != null && (layerMask & 16) > 0) {
    		GeoPoint current = converter.project(point.getPose()); 
    		GeoPoint target = converter.project(currentPoint.getPose()); 
    		Vector2 delta = new Vector2((float)(target.getX() - current.getX()), (float)(target.getY() - current.getY()));
        	cursorDrawer.update(currentPoint.getSwathWidth(), delta, heading);
        }
		
		if (waypointDrawer != null && (layerMask & 4) > 0) {
			waypointDrawer.setPosition(point, heading);
		}

		if (overlayDrawer != null && (layerMask & 8) > 0) {
			overlayDrawer.setProjection(camera.getFieldOfView(), camera.getFrustumAngle(), 0.2f, 0.6f, 0.6f);
			overlayDrawer.setRotation(heading);
		}

		if (pathDrawer != null && (layerMask & 32) > 0) {
			// Shares the pathDrawer lock with setPath, so the two never run at the same time.
			synchronized (pathDrawer) {
				pathDrawer.updatePosition(point, heading);
			}
		}
        
        boolean refreshDebug = t0 - lastDrawTime > 2000L;
        if (refreshDebug) {
        	lastDrawTime = t0;
        }
        // Measures this update call, not a frame, and records it in drawTimes.
        lastFrameDuration = SystemClock.elapsedRealtime() - t0;
        drawTimes.addSample(lastFrameDuration);
	}
	

	
	/**
	 * Expects onSurfaceCreated to have created pathDrawer, as setPath does too.
	 */
	public float[] getPathMatrix() {
		return pathDrawer.getModelMatrix();
	}
	
	public void setPath(List path) {
		synchronized (pathDrawer) {
			pathDrawer.setMarkers(path);
		}
	}

    final SampleWindow frameTimes = new SampleWindow(50);
    final SampleWindow drawTimes = new SampleWindow(50);
}
