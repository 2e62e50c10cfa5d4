/*
 * Keeps one BaselineState per Baseline source, feeds each pose to all of them, and picks one as
 * best on every update. draw then highlights the best state and dims the others. Tuning and
 * colours come from shared preferences and the theme at construction. The state list is rebuilt
 * inside update whenever its size differs from the source list, so the first update with sources
 * creates the states. Renderers exist only after attach has set an overlay and start has run. draw
 * relies on the best index, bound line and current line that update stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import ru.dranotra.agroslalom.R;

public class BaselineTracker {
	
	/**
	 * Default is overwritten by the constructor, whose preference default is 1.5 s.
	 */
	long bindTimeoutMs = 2000;
	int maxInterval = 20;
	
	private final List<Baseline> baselineSources;
	/**
	 * Index-parallel to baselineSources once rebuilt.
	 */
	private final List<BaselineState> baselines = new LinkedList<BaselineState>();
	float baselineWidth = 1.0f;
	float baselineScale = 1.0f;
	float thresholdWidth = 0.0f;
	CameraView overlay = null;
	boolean active = false;
	
	/**
	 * -1 until the first update; from then on an index into baselines.
	 */
	int bestBaselineIndex = -1;
	int currentLine = 0;
	int bestLine = 0;
	float bestRate = 0.0f;
	int baselineColor = 0;
	int backgroundColor = 0;
	int foregroundColor = 0;
	boolean showLoopGuides = false;
	boolean drawCurrentLine = false;
	long latestChangeTime = 0;
	
	public BaselineTracker(final Context context, final List<Baseline> baselines) {
		baselineSources = baselines;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Preference is in seconds and stored in milliseconds: 1.5 becomes 1500.
		bindTimeoutMs = (long) (prefs.getFloat("loop_bind_timeout", 1.5f) * 1000.0f);
		maxInterval = prefs.getInt("loop_max_interval", 20);
		
		baselineWidth = prefs.getFloat("baseline_width", 1.0f);
		// Both values start as the user factor and are then scaled by their own dimension: factor
		// 2.0 with a 3 px dimension gives width 6.
		baselineScale = baselineWidth;
		baselineWidth *= context.getResources().getDimension(R.dimen.baselineWidth);
		baselineScale *= context.getResources().getDimension(R.dimen.threatmentScale);
		thresholdWidth = prefs.getFloat("threatment_width", 25.0f);
		showLoopGuides = prefs.getBoolean("loop_guides", false);
		drawCurrentLine = prefs.getBoolean("draw_current_line", true);
		
		baselineColor = ThemeHelper.getColor(context, ColorRole.BASELINE);
		backgroundColor = ThemeHelper.getColor(context, ColorRole.BACKGROUND);
		foregroundColor = ThemeHelper.getColor(context, ColorRole.FOREGROUND);
	}
	
	public void attach(final CameraView overlay) {
		this.overlay = overlay;
		// Existing renderers are dropped and active is cleared, so start must run again to build
		// renderers on the new overlay.
		active = false;
		for (final BaselineState b : baselines) {
			b.detach();
		}
	}
	
	public void start() {
		active = true;
		applyOverlay();
	}
	
	/**
	 * Does nothing before start; the rebuild in update calls it so new states get renderers when
	 * active.
	 */
	void applyOverlay() {		
		if (active) {
			for (final BaselineState b : baselines) {
				b.attach(overlay);
			}
		}
	}
	
	public void stopAll() {
		for (final BaselineState b : baselines) {
			b.reset();
		}
	}
	
	public void clearBaselines() {
		baselines.clear();
	}
	
	public long getLatestChangeTime() {
		return latestChangeTime;
	}
	
	public void update(final TimedPose tp, final float rate) {
		assert overlay != null;
		
		for (final BaselineState b : baselines) {
			b.update(tp, rate);
		}
		
		// find the baseline bound most recently
		latestChangeTime = 0;
		
		// pick the best baseline
		{
			// give +1 to the baseline bound most recently
			// give +2 if the baseline is aligned
			int latestIndex = 0;
			int bestIndex = 0;
			{
				int i = 0;
				for (final BaselineState b : baselines) {
					final long changeTime = b.getLastChangeTime();
					// Strict > keeps the earliest index on ties; if no state has bound yet, all
					// times are 0 and latestIndex stays 0.
					if (changeTime > latestChangeTime) {
						latestChangeTime = changeTime;
						latestIndex = i;
					}
					i++;
				}
			}
			int maxMark = 0;
			int i = 0;
			// Aligned (+2) outranks most recent (+1), and both together give 3. The strict > keeps
			// the earliest index on ties. With no aligned baseline the most recent one wins; an
			// empty list leaves index 0, which the size check below skips.
			for (final BaselineState b : baselines) {
				int mark = 0;
				if (i == latestIndex) {
					mark += 1;
				}
				if (b.isAligned()) {
					mark += 2;
				}
				if (mark > maxMark) {
					maxMark = mark;
					bestIndex = i;
				}
				i++;
			}

			bestBaselineIndex = bestIndex;
		}
		
		// bestBaselineIndex is at least 0 here; this check skips an empty list.
		if (bestBaselineIndex < baselines.size()) {
			final BaselineState b = baselines.get(bestBaselineIndex);
			currentLine = b.getCurrentLine();
			bestRate = b.getAlignedCrossTrack();
			bestLine = b.getBoundLine();
		}
		
		// Runs after selection, so on the update that rebuilds, the selection used the old list.
		// New states start unbound with delta 0.
		if (baselines.size() != baselineSources.size()) {
			BaseDrawer.checkGlError("Begin resetting baselines list");
			baselines.clear();
			for (final Baseline b : baselineSources) {
				baselines.add(new BaselineState(this, b));
			}
			applyOverlay();
			BaseDrawer.checkGlError("Finished resetting baselines list");
			// Rebuilds the renderers that applyOverlay just attached.
			stopAll();
		}
	}
	
	public void draw() {
		
		// intervals colors
		int bgColor = blendColor(backgroundColor, baselineColor, 0.15f);
		
		{
			int i = 0;
			for (final BaselineState b : baselines) {
				if (i != bestBaselineIndex) {
					b.setBaselineColor(bgColor);
				}
				i++;
			}
		}
		
		if (bestBaselineIndex >= 0 && bestBaselineIndex < baselines.size()) {
			final BaselineState b = baselines.get(bestBaselineIndex);
			
			// draw previous baseline
			if (bestLine != Integer.MAX_VALUE) {
				b.setMarker(bestLine, baselineColor);

				// draw loop limits
				if (showLoopGuides) {
					final int delta = b.getDelta();
					if (delta != 0) {
						// Example: bestLine 10, delta 6 gives guides at 16 and 10-(6-1)=5; delta
						// -6 gives 4 and 15.
						final int corrFactor = (int)Math.signum(delta);
						b.setMarker(bestLine + delta, foregroundColor);
						b.setMarker(bestLine - (delta - corrFactor), foregroundColor);
					}
				}
			}
		
			// draw current baseline
			if (drawCurrentLine && currentLine != Integer.MAX_VALUE && currentLine != bestLine) {
				b.setMarker(currentLine, foregroundColor);
			}
			
			b.setBaselineColor(baselineColor);
		}
	}
	
	public int getBestIndex() {
		return bestBaselineIndex;
	}
	
	public int getCurrentLine() {
		return currentLine;
	}
	
	public float getBestRate() {
		return bestRate;
	}
	
	public Baseline getBestBaseline() {
		// Indexes the source list, which matches the states by position after a rebuild.
		return hasBestBaseline() ? baselineSources.get(bestBaselineIndex) : null;
	}
	
	public List<Baseline> getBaselineSources() {
		return baselineSources;
	}
	
	boolean hasBestBaseline() {
		return bestBaselineIndex >= 0 && bestBaselineIndex < baselineSources.size();
	}
	
	/**
	 * Mixes the low three bytes one channel at a time, lowest byte first; the top byte of the
	 * result is always 0. Example: bg 0x000000, fg 0x0000FF at 0.15 gives 0.15*255=38.25,
	 * truncated to 38 in the lowest byte.
	 */
	int blendColor(int bg, int fg, float intensity) {
		int result = 0;
		for (int i = 0; i < 3; i++) {
			int channel = 255 & (int)(intensity * (float)(255 & fg) + (1.0f - intensity) * (float)(255 & bg));
			result |= (channel & 0xFF) << (i * 8);
			fg >>= 8;
			bg >>= 8;
		}
		return result;
	}

}
