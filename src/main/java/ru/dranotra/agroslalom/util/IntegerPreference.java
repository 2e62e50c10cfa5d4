package ru.dranotra.agroslalom.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.Styleables;

/**
 * Provides integer preference storage for PreferenceActivity.
 */
public class IntegerPreference extends EditTextPreference {

  /**
   * The defaults span the whole int range, so clamp changes nothing unless attributes narrow it.
   */
  int minValue = Integer.MIN_VALUE, maxValue = Integer.MAX_VALUE;

  /**
   * Construct an integer preference.
   *
   * @param context Context to apply values to.
   */
  public IntegerPreference(Context context) {
    super(context);
  }

  /**
   * Construct an integer preference with attributes.
   *
   * @param context The Context this is associated with, through which it can
   *        access the current theme, resources, {@link SharedPreferences},
   *        etc.
   * @param attrs The attributes of the XML tag that is inflating the preference.
   */
  public IntegerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  /**
   * Construct an integer preference with attributes, overriding the default style attribute.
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
  public IntegerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(attrs);
  }

  /**
   * Reads XML custom attributes.
   */
  protected void readAttributes(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.IntegerPreference);
    // A missing attribute keeps the field default.
    maxValue = a.getInt(Styleables.IntegerPreference_maxValue, maxValue);
    minValue = a.getInt(Styleables.IntegerPreference_minValue, minValue);
    a.recycle();
  }

  @Override
  public String getText() {
    // Stored as an int, not as a string, so other code reads it with getInt. An absent key shows
    // as "0".
    return String.valueOf(getSharedPreferences().getInt(getKey(), 0));
  }

  @Override
  public void setText(String text) {
    // Integer.decode accepts hex such as "0x1F" and treats a leading zero as octal, so "010"
    // stores 8. Non-numeric or out-of-range text throws NumberFormatException.
    int value = Integer.decode(text).intValue();
    getSharedPreferences().edit().putInt(getKey(), value).commit();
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
    String text = edit.getText().toString();
    // Empty input counts as a cancel, so the stored value is kept and setText never receives "".
    if(text.length() > 0) {
      try {
        int value = Integer.decode(text).intValue();
        int newValue = clamp(value);
        if(newValue != value) {
          // Only clamped values are rewritten in decimal, so "0x200" with a maximum of 100 becomes
          // "100". Text inside the range reaches setText as typed.
          edit.setText(Integer.toString(newValue));
        }
      } catch (NumberFormatException e) {
        // Text that decode cannot read, such as "-", "09" or a number beyond the int range, is
        // rejected like empty input.
        positiveResult = false;
      }
    } else {
      positiveResult = false;
    }
    super.onDialogClosed(positiveResult);
  }

  /**
   * Clamps an integer to the range specified by minimum and maximum value.
   */
  protected int clamp(int x) {
    int res = x;
    // Min is applied before max, so if minValue exceeds maxValue the result is always minValue.
    res = Math.min(res, maxValue);
    res = Math.max(res, minValue);
    return res;
  }

}
