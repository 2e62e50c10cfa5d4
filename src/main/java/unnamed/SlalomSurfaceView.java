/*
 * Shows a recorded track through MapRenderer. A one-finger drag pans, two fingers zoom and rotate,
 * and a tap selects the nearest recorded sample. scale, psi and position are changed on the UI
 * thread. Each change reaches the GL thread as a queued task (UpdatePositionTask, RedrawTask,
 * UpdateSelectPointsTask), followed by requestRender. setField must be called before any method
 * that uses renderer or course. proj converts between geographic poses and planar coordinates,
 * with the origin at the track's fallback location.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Слалом-вид
 */
public class SlalomSurfaceView extends GLSurfaceView {

	/**
	 * Bounds for scale, which dragMap treats as map units across the view width.
	 */
	public static float MIN_SCALE = 100f;
	public static float MAX_SCALE = 10000f;

	float scale;
	float psi;

	Vector2 lastTouch;

	final CameraView camera = new CameraView();
	TimedPose position;
	MapRenderer renderer;
	RecordedTrack course;
	/**
	 * Horizontal field of view in radians, since it is halved and passed to Math.tan.
	 */
	float fieldOfView = 1.2216405f;
	/**
	 * Stays 0 until onSizeChanged; updateView skips the camera update while it is 0.
	 */
	float frustumAngle = 0f;
	Vector2 touchStart = new Vector2();
	boolean touching = false;

	int viewWidth = 400;
	int viewHeight = 600;

	float rotationSign = 1;

	/**
	 * Layer mask given to every new MapRenderer and re-sent by setDrawMask.
	 */
	int drawMask = 47;

	int baselineColor = 0;
	public void setDrawMask(int drawMask) {
		this.drawMask = drawMask;
		if (renderer != null)
			renderer.setLayers(this.drawMask);
	}

	private TwoFingerGestureDetector scaleDetector;

    Projection proj = new Projection(CrsFactory.create("WGS 84"));

	/**
	 * Holds the single selection marker; selectPointAt hands this list to the renderer and then
	 * edits the marker's fields.
	 */
	List selectedPoints = new ArrayList();
    Marker selectPointMarker = new Marker();

	
	public SlalomSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		scaleDetector = new TwoFingerGestureDetector(new ScaleGestureListener(this));
		baselineColor = ThemeHelper.getColor(context, ColorRole.BASELINE);
		selectedPoints.add(selectPointMarker);
	}
	
	public void updateView(float scale, TimedPose position, float psi) {
		// Compared before assignment so UpdatePositionTask refreshes the renderer only when the
		// zoom changed.
		boolean scaleChanged = this.scale != scale;
		this.scale = scale;
		// After the first call the same position object is kept and overwritten with copyFrom;
		// dragMap passes this very object back in.
		if (this.position == null) {
			this.position = new TimedPose(position);
		}
		else {
			this.position.copyFrom(position);
		}
		this.psi = psi;
		
		if (frustumAngle != 0f)
			camera.update(fieldOfView, frustumAngle, scale, 0, (float) Math.PI / 2f);
		
		if (renderer != null) {
			// psi is captured now, but the task reads view.position when it runs on the GL thread.
			queueEvent(new UpdatePositionTask(this, scaleChanged, psi));
			this.requestRender();
		}
	}

	public void refreshSelectPoints() {
		// Needs setField first, since both renderer and course come from it.
		if (renderer == null)
			throw new IllegalStateException("Renderer not created yet");
		List points = course.getRawPoints();
		queueEvent(new UpdateSelectPointsTask(this, points));
		this.requestRender();
	}
	
	public void setField(RecordedTrack newTrack) {
		// Passing the same track again keeps the current renderer and origin. The view takes one
		// renderer only, so the GL thread reaches each track's MapRenderer through RendererSwitch.
		if (course != newTrack) {
			course = newTrack;
            // The origin is set before the renderer is built, so this track's coordinates are
            // planar offsets from its fallback location.
            proj.setOrigin(course.getFallbackLocation());
			boolean first = renderer == null;
			renderer = new MapRenderer(getContext(), camera, course);
			renderer.setLayers(drawMask);
			// GLSurfaceView.setRenderer throws if called a second time, so only the first track
			// installs RendererSwitch.
			if (first)
				setRenderer(new RendererSwitch(this));
		}
	}
	
	public TimedPose getPosition() {
		return position;
	}

	public float getScale() {
		return scale;
	}
	
	public float getPsi() {
		return psi;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (event.getPointerCount() == 2) {
			MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			event.getPointerCoords(0, coords);
			Vector2 v1 = new Vector2(coords.x, coords.y);
			event.getPointerCoords(1, coords);
			Vector2 v2 = new Vector2(coords.x, coords.y);
			// z of the cross product of the two pointer positions. For (100,200) and (300,100):
			// 100*100 - 200*300 = -50000, giving -1.
			rotationSign = v1.getX() * v2.getY() - v1.getY() * v2.getX();
			rotationSign = rotationSign > 0f ? 1f : -1f;			
		}
		// The detector sees every event, including single-finger ones.
		scaleDetector.handleTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		if (event.getPointerCount() == 1) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				touchStart.set(x, y);
				break;

			case MotionEvent.ACTION_UP:
				lastTouch = null;
				// A tap is a down and up with no move of 5 px or more from the start.
				if (isNearTouch(x, y))
					selectPointAt(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				dragMap(x, y);
				// Called for its effect: once the finger strays 5 px, touching turns false and
				// stays so until the next ACTION_DOWN, so the later up is not a tap.
				if (isNearTouch(x, y));
				break;
			}
		}
		else {
			// Clearing lastTouch makes the next one-finger drag start fresh instead of jumping
			// from an old point.
			lastTouch = null;
		}

		return true;
	}

	SelectPointListener selectPointListener;
	public void setSelectPointListener(SelectPointListener lsnr) {
		this.selectPointListener = lsnr;
	}

	protected boolean isNearTouch(float x, float y) {
		if (touching) {
			Vector2 dv = new Vector2(x, y);
			touching = dv.distanceTo(touchStart) < 5f;
		}
		return touching;
	}

	protected void selectPointAt(float x, float y) {
		if (course != null) {
			TrackBuffer buf = course.getSampleHistory();
			int pointCount = buf.getPointCount();
			if (pointCount > 0) {
				// The search radius is half the swath width of the newest sample.
				float selectRadius = buf.getPoint(pointCount - 1).getSwathWidth() / 2f;
				float[] invView = new float[16];
				Matrix.invertM(invView, 0, renderer.getPathMatrix(), 0);
				// Screen pixels to normalized device coordinates with y up. In a 400x600 view, a
				// tap at (300,150) gives (0.5, 0.5).
				float[] src = new float[] {
						2 * (x - viewWidth / 2) / (float) viewWidth,
						2 * (viewHeight / 2 - y) / (float) viewHeight,
						0f,
						1f
				};
				float[] dst = new float[4];
				Matrix.multiplyMV(dst, 0, invView, 0, src, 0);
				dst[0] /= invView[15];
				dst[1] /= invView[15];
				Vector2 tappedLocation = new Vector2(dst[0], dst[1]);
				renderer.setPath(selectedPoints);
				// Sixteen points, 22.5 degrees apart on a circle of selectRadius around the tap,
				// form the region passed to buf.query.
				Vector2[] nearCorners = new Vector2[16];
				for (int i = 0; i < 16; i++) {
					float a = (float) (2 * i * Math.PI / 16);
					float cx = (float) Math.sin(a) * selectRadius;
					float cy = (float) Math.cos(a) * selectRadius;
					nearCorners[i] = new Vector2(cx, cy);
					nearCorners[i].add(tappedLocation);
				}
				PointSet set = buf.query(nearCorners);
				int nearestIndex = -1;
				// Starting at twice the radius, only samples closer than one swath width can win.
				float distMin = 2 * selectRadius;
				Log.d("SELECT_POINT", String.format("NEAR_POINTS = %d", set.size()));
				for (int i = 0; i < set.size(); i++) {
					int idx = set.get(i);
					ScreenPosition p = buf.getPoint(idx);
					Vector2 v = new Vector2(p.getX(), p.getY());
					v.subtract(tappedLocation);
					float dist = v.length();
					Log.d("SELECT_POINT", String.format("DIST = %f", dist));
					if (dist < distMin) {
						distMin = dist;
						nearestIndex = idx;
					}
				}
				// A following sample is needed for speed and bearing, so the newest sample is
				// never selected.
				if (nearestIndex >= 0 && nearestIndex + 1 < pointCount) {
					ScreenPosition selected = buf.getPoint(nearestIndex);
					ScreenPosition next = buf.getPoint(nearestIndex + 1);
					Vector2 v = new Vector2(selected.getX(), selected.getY());
					Vector2 v2 = new Vector2(next.getX(), next.getY());
					v2.subtract(v);
					float speed = 0f;
					float dist = v2.length();
					// atan2(dx, dy) measures radians from +y toward +x: a step of (1, 0) gives
					// pi/2.
					float bearing = (float) Math.atan2(v2.getX(), v2.getY());
					long dt = next.getTimestamp() - selected.getTimestamp();
					// Speed is computed only for gaps over 50 ms, otherwise it stays 0. A distance
					// of 2 over 500 ms gives 4 units per second.
					if (dt > 50) {
						float dt_s = 0.001f * dt;
						speed = dist / dt_s;
					}
					selectPointMarker.center.set(selected.getX(), selected.getY());
					selectPointMarker.color = ThemeHelper.getColor(getContext(), ColorRole.BORDER);
					selectPointMarker.radius = selectRadius;
					if (selectPointListener != null)
						selectPointListener.onPointSelected(selected.toGeo(proj), speed, bearing);
				}
				else {
					if (selectPointListener != null)
						selectPointListener.onPointSelected(null, 0f, 0f);
					selectPointMarker.radius = 0f;
				}
			}
		}
	}

	protected void dragMap(float x, float y) {
		if (lastTouch == null) {
			lastTouch = new Vector2(x, y);
		}
		else {
			Vector2 v = new Vector2(x, y).subtract(lastTouch);
			// Moves of 1 px or less leave lastTouch in place, so small steps add up until they
			// pass the threshold.
			if (v.length() > 1f) {
				if (viewWidth > 0) {
					// Pixels become map units at scale/viewWidth each (scale 1000 on a 400 px view
					// is 2.5 per pixel), then are turned by -psi into map axes.
					v.scale(scale / (float) viewWidth);
					v.rotate(-psi);
					GeoPoint pp = proj.project(position.getPose());
					pp.setX(pp.getX() - v.getX());
					// Y is added because screen y grows downward while map y grows upward.
					pp.setY(pp.getY() + v.getY());
					position.setPose(proj.unproject(pp));
					updateView(scale, position, psi);
					lastTouch.set(x, y);
				}
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Distance at which a width of 1 fills fieldOfView. frustumAngle is the angle the visible
		// height, 1 / (w / h), takes up at that distance, whatever the scale.
		double optimumViewDistance = 1f / 2f / Math.tan(fieldOfView / 2f);
		frustumAngle = 2f * (float) Math.atan(1f / ((float) w / (float) h) / 2f / optimumViewDistance);
		viewWidth = w;
		viewHeight = h;
		// Before the first updateView there is no scale; updateView then sets the camera.
		if (scale != 0f)
			camera.update(fieldOfView, frustumAngle, scale, 0f, (float) (Math.PI / 2f));
		if (renderer != null) {
			// After a resize, the current position and psi are re-sent on the GL thread.
			queueEvent(new RedrawTask(this));
			this.requestRender();
		}
	}
}
