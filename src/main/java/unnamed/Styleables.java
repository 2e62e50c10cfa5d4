/*
 * Defines the attribute-id arrays for custom XML attributes of preferences, button bars and
 * themes. The paired index constants give each attribute's position in its array for reading a
 * TypedArray. For example, FloatPreference_maxValueFloat is 1 because R.attr.maxValueFloat is the
 * second entry. Reordering an array means updating its index constants to match.
 */
package unnamed;

import ru.dranotra.agroslalom.R;

public final class Styleables
{
    public static final int[] AmbilWarnaPreference;
    public static final int AmbilWarnaPreference_supportsAlpha = 0;
    public static final int[] ButtonBarContainerTheme;
    public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
    public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
    public static final int[] FloatPreference;
    public static final int FloatPreference_maxValueFloat = 1;
    public static final int FloatPreference_minValueFloat = 0;
    public static final int[] IntegerPreference;
    public static final int IntegerPreference_maxValue = 1;
    public static final int IntegerPreference_minValue = 0;
    public static final int[] ThemeType;
    public static final int ThemeType_darkTheme = 0;
    
    static {
        AmbilWarnaPreference = new int[] { R.attr.supportsAlpha };
        ButtonBarContainerTheme = new int[] { R.attr.metaButtonBarStyle, R.attr.metaButtonBarButtonStyle };
        FloatPreference = new int[] { R.attr.minValueFloat, R.attr.maxValueFloat };
        IntegerPreference = new int[] { R.attr.minValue, R.attr.maxValue };
        ThemeType = new int[] { R.attr.darkTheme };
    }
}
