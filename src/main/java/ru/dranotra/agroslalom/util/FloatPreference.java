package ru.dranotra.agroslalom.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.Styleables;

/**
 * Provides float preference storage for PreferenceActivity.
 */
public class FloatPreference extends EditTextPreference {

  /**
   * The lower default is -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive
   * float. With these defaults clamp leaves every finite value unchanged.
   */
  float minValue = -Float.MAX_VALUE, maxValue = Float.MAX_VALUE;

  /**
   * Construct a float preference.
   *
   * @param context Context to apply values to.
   */
  public FloatPreference(Context context) {
    super(context);
  }

  /**
   * Construct a float preference with attributes.
   *
   * @param context The Context this is associated with, through which it can
   *        access the current theme, resources, {@link SharedPreferences},
   *        etc.
   * @param attrs The attributes of the XML tag that is inflating the preference.
   */
  public FloatPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  /**
   * Construct a float preference with attributes, overriding the default style attribute.
   *
   * @param context The Context this is associated with, through which it can
   *        access the current theme, resources, {@link SharedPreferences},
   *        etc.
   * @param attrs The attributes of the XML tag that is inflating the preference.
   * @param defStyle The default style to apply to this preference. If 0, no
   *        style will be applied (beyond what is included in the theme). This
   *        may either be an attribute resource, whose value will be retrieved
   *        from the current theme, or an explicit style resource.
   */
  public FloatPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(attrs);
  }

  /**
   * Reads XML custom attributes.
   */
  protected void readAttributes(AttributeSet attrs) {
    // A missing attribute keeps the field default.
    TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.FloatPreference);
    maxValue = a.getFloat(Styleables.FloatPreference_maxValueFloat, maxValue);
    minValue = a.getFloat(Styleables.FloatPreference_minValueFloat, minValue);
    a.recycle();
  }

  @Override
  public String getText() {
    // The value is kept as a float, not as the string EditTextPreference would store, so other
    // code reads it with getFloat. An absent key shows as "0.0".
    return String.valueOf(getSharedPreferences().getFloat(getKey(), 0.0f));
  }

  @Override
  public void setText(String text) {
    // Throws NumberFormatException for text that is not a float, including an empty string.
    float value = Float.parseFloat(text);
    getSharedPreferences().edit().putFloat(getKey(), value).commit();
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) {
    if(restore) {
      getEditText().setText(getText());
    } else {
      super.onSetInitialValue(false, defaultValue);
    }
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    EditText edit = getEditText();
    // Empty input counts as a cancel, so the stored value is kept and setText never receives "".
    if(edit.getText().toString().length() > 0) {
      try {
        float value = Float.parseFloat(edit.getText().toString());
        float newValue = clamp(value);
        if(newValue != value) {
          // Writing the clamped text back before calling super makes super persist the clamped
          // value. For example, 150 with a maximum of 100 stores 100.0.
          edit.setText(Float.toString(newValue));
        }
      } catch (NumberFormatException e) {
        // Text that is no number, such as "-" or ".", is rejected like empty input.
        positiveResult = false;
      }
    } else {
      positiveResult = false;
    }
    super.onDialogClosed(positiveResult);
  }

  /**
   * Clamps a value to the range specified by minimum and maximum value.
   */
  protected float clamp(float x) {
    float res = x;
    // Min is applied before max, so if minValue exceeds maxValue the result is always minValue.
    res = Math.min(res, maxValue);
    res = Math.max(res, minValue);
    return res;
  }

}
