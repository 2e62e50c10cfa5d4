/*
 * Drawing contract kept apart from Baseline's geometry; instances come from
 * Baseline.createRenderer, and colours are passed as int.
 */
package unnamed;

/**
 * Draws one baseline and its guides: takes the camera and the line widths, rebuilds its geometry,
 * queues a highlighted guide and draws in the baseline colour.
 */
public interface BaselineRenderer {

		void rebuild();
		void setLineWidths(float lineWidth, float guideWidth);
		void draw(int baselineColor);
		void queueGuide(int index, int color);
		void setCamera(CameraView camera);

}
