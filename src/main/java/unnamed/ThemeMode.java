package unnamed;

/**
 * Defines the available UI theme modes.
 */
public enum ThemeMode {
    /**
     * The daytime theme.
     */
    DAY,
    
    /**
     * The nighttime theme.
     */
    NIGHT,
}
