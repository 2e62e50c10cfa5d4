/*
 * Maps each TrackMode ordinal to a case number 1 to 5, used to switch on the mode. MANUAL keeps
 * the array default 0. Each assignment catches NoSuchFieldError, so a constant that is not present
 * leaves its slot at 0 instead of failing class initialisation.
 */
package unnamed;

class ModeSwitchMap {
    static final int[] CASE_BY_MODE;
    
    static {
        CASE_BY_MODE = new int[TrackMode.values().length];
        try {
            ModeSwitchMap.CASE_BY_MODE[TrackMode.ALL_TRACK.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            ModeSwitchMap.CASE_BY_MODE[TrackMode.BORDERS_2.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            ModeSwitchMap.CASE_BY_MODE[TrackMode.BORDERS_3.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
        try {
            ModeSwitchMap.CASE_BY_MODE[TrackMode.BORDERS_4.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
        try {
            ModeSwitchMap.CASE_BY_MODE[TrackMode.ALL_BORDERS.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError5) {}
    }
}
