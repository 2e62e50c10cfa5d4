/*
 * Widget whose four setters each store one flag and then call refresh. refresh recomputes the
 * selected state, the alpha and, in ALERT_THREATING mode, the visibility from all the flags at
 * once, so the setters may be called in any order.
 */
package ru.dranotra.agroslalom.widgets;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageButton;

import unnamed.AlertMode;

/**
 * Shows the treatment state: selected while treating (the drawable's selected state is the "on"
 * look) and half transparent while the position provider is not active. In PERMANENT mode it is
 * always shown. In ALERT_THREATING mode it is shown only while the alert is enabled and treatment
 * is under way; there setValue(speed) counts a speed at or above the minimal_speed preference
 * (km/h) as treatment.
 */
public class ThreatingButton extends ImageButton {
  /**
   * Defaults are permanent mode, alert on, not treating and provider active.
   */
  AlertMode mode = AlertMode.PERMANENT;
  boolean alertEnabled = true;
  boolean threating = false;
  boolean active = true;

  public ThreatingButton(Context context) {
    super(context);
  }

  public ThreatingButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMode(AlertMode mode) {
    this.mode = mode;
    refresh();
  }

  public void setAlertEnabled(boolean enabled) {
    alertEnabled = enabled;
    refresh();
  }

  public void setThreating(boolean threating) {
    this.threating = threating;
    refresh();
  }

  public void setActive(boolean active) {
    this.active = active;
    refresh();
  }

  /**
   * @param speed current speed in m/s
   */
  public void setValue(float speed) {
    // minimal_speed is read with getInt, so it must be stored as an int; 5 km/h is used when it is
    // unset.
    int minimal = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("minimal_speed", 5);
    // Metres per second times 3.6 gives km/h. For example, 1.5 m/s is 5.4 km/h, which meets the
    // default 5 and counts as treatment, while 1.3 m/s (4.68 km/h) does not.
    setThreating(speed * 3.6f >= minimal);
  }

  protected void refresh() {
    setSelected(threating);
    setAlpha(active ? 1.0f : 0.5f);
    // Visibility is changed only in ALERT_THREATING mode; in other modes it stays as it was.
    if (mode == AlertMode.ALERT_THREATING) {
      setVisibility(alertEnabled && threating ? VISIBLE : INVISIBLE);
    }
  }
}
