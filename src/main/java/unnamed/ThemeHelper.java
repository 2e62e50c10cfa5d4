/*
 * Resolves UI colors and the day or night theme from the default shared preferences. getTheme
 * parses the stored current_theme string, and getColor uses it to pick a day or night preference
 * key for the role, with the matching color resource as fallback. getColorComponents splits that
 * color into normalized floats, and applyTheme sets the activity style and window background from
 * the same data. setTheme writes the key that all of these read.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import ru.dranotra.agroslalom.R;

public class ThemeHelper {
    /**
     * Returns the theme-specific color for the given role.
     * 
     * Colors are read from user settings (if available) or application default.
     * 
     * @param context context to use for resource/preference access
     * @param role color role (foreground, background, ...)
     * @return color value for current theme and role
     */
    public static int getColor(Context context, ColorRole role) {
        // A color stored under a key such as night.track overrides the resource default; without
        // one, the resource color is returned.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Every ColorRole constant has a case under both ThemeMode constants, so this 0 start
        // value is never returned for the current enums.
        int color = 0; 
        ThemeMode theme = getTheme(context);

        switch (theme) {
            case DAY:
                switch (role) {
                    case BACKGROUND:
                        color = prefs.getInt("day.background", context.getResources().getColor(R.color.dayBackground));
                        break;
                        
                    case BASELINE:
                        color = prefs.getInt("day.baseline", context.getResources().getColor(R.color.dayBaseline));
                        break;
                        
                    case BORDER:
                        color = prefs.getInt("day.border", context.getResources().getColor(R.color.dayBorder));
                        break;
        
                    case CURSOR:
                        color = prefs.getInt("day.cursor", context.getResources().getColor(R.color.dayCursor));
                        break;
        
                    case FOREGROUND:
                        color = prefs.getInt("day.foreground", context.getResources().getColor(R.color.dayForeground));
                        break;
        
                    case THREATING:
                        color = prefs.getInt("day.threating", context.getResources().getColor(R.color.dayThreating));
                        break;
    
                    case TRACK:
                        color = prefs.getInt("day.track", context.getResources().getColor(R.color.dayTrack));
                        break;
                }
                break;

            case NIGHT:
                switch (role) {
                    case BACKGROUND:
                        color = prefs.getInt("night.background", context.getResources().getColor(R.color.nightBackground));
                        break;
                        
                    case BASELINE:
                        color = prefs.getInt("night.baseline", context.getResources().getColor(R.color.nightBaseline));
                        break;
                        
                    case BORDER:
                        color = prefs.getInt("night.border", context.getResources().getColor(R.color.nightBorder));
                        break;
        
                    case CURSOR:
                        color = prefs.getInt("night.cursor", context.getResources().getColor(R.color.nightCursor));
                        break;
        
                    case FOREGROUND:
                        color = prefs.getInt("night.foreground", context.getResources().getColor(R.color.nightForeground));
                        break;
        
                    case THREATING:
                        color = prefs.getInt("night.threating", context.getResources().getColor(R.color.nightThreating));
                        break;

                    case TRACK:
                        color = prefs.getInt("night.track", context.getResources().getColor(R.color.nightTrack));
                        break;
                }
                break;
        }
        
        return color;
    }
    
    /**
     * Returns normalized color components of the theme-specific color for the given role.
     */
    public static void getColorComponents(Context context, ColorRole role, float[] out) {
        int color = getColor(context, role);

        // Splits an ARGB int into RGBA order, so out needs at least four slots. Example:
        // 0x80FF0000 gives {1, 0, 0, 128/255 ≈ 0.502}.
        out[0] = ((color >> 16) & 0xFF) / 255f; // red
        out[1] = ((color >> 8) & 0xFF) / 255f; // green
        out[2] = ((color >> 0) & 0xFF) / 255f; // blue
        out[3] = ((color >> 24) & 0xFF) / 255f; // alpha
    }

    /**
     * Returns the current theme mode as stored in the user settings.
     * 
     * An unknown stored value is reset to the daytime theme.
     * 
     * @return the current application theme
     */
    public static ThemeMode getTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String defaultValue = ThemeMode.DAY.toString();
        // The stored name has to match a constant exactly, such as DAY or NIGHT, because valueOf
        // is case-sensitive.
        String theme = prefs.getString("current_theme", defaultValue);
        
        ThemeMode parsed = ThemeMode.DAY;
        
        try {
            parsed = ThemeMode.valueOf(theme);
        } catch (IllegalArgumentException ex) {
            // An unparsable name is overwritten with DAY so that later reads succeed, and parsed
            // keeps its DAY start value.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_theme", ThemeMode.DAY.toString());
            editor.commit();
        } catch (NullPointerException ex) {
            // valueOf throws NullPointerException when a null string was stored; DAY is then
            // returned without rewriting the preference.
            parsed = ThemeMode.DAY;
        }
        
        return parsed;
    }
    
    /**
     * Stores the given theme mode in the user settings.
     * 
     * @param mode the theme mode to set.
     */
    public static void setTheme(Context context, ThemeMode mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("current_theme", mode.toString());
        // commit writes synchronously, so a getTheme call right after this returns the new mode.
        editor.commit();
    }

    public static void applyTheme(Activity activity) {
        // Activity.setTheme only affects views inflated after it, so this call belongs before
        // setContentView.
        int style = getTheme(activity) == ThemeMode.NIGHT ? R.style.Theme_Slalom_Night : R.style.Theme_Slalom_Default;
        activity.setTheme(style);

        // The window background comes from the BACKGROUND role, so a user-chosen color replaces
        // the one from the style.
        ColorDrawable back = new ColorDrawable(ThemeHelper.getColor(activity, ColorRole.BACKGROUND));
        activity.getWindow().setBackgroundDrawable(back);
    }
}
