package unnamed;

/**
 * Defines roles as specific instances of colors.
 */
public enum ColorRole {
    /**
     * Each role has a day and a night preference key in ThemeHelper.
     */
    FOREGROUND,

    BACKGROUND,
    
    BASELINE,
    
    THREATING,

    TRACK,
    
    BORDER,
    
    CURSOR,
}
