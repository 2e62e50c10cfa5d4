package unnamed;

/**
 * Callbacks for map changes: reset, pan offsets, zoom level, viewport size and camera updates.
 */
public interface MapListener {

		void onReset();
		void onPan(float panX, float panY);
		void onZoom(int level);
		void onResize(int width, int height);
		void onCameraChanged(CameraView cameraView);

}
