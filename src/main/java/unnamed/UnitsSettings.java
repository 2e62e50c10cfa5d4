package unnamed;

/**
 * Coordinate display formats; the names are the values of the coordinate_format preference.
 */
public enum UnitsSettings {
	/** Signed decimal degrees: -12.34567 */
	DD_DECIMAL,
	/** Hemisphere letter and decimal degrees: S 12.34567° */
	DD_HEMISPHERE,
	/** Hemisphere letter, degrees and decimal minutes: S 12°34.567' */
	DM_HEMISPHERE,
	/** Hemisphere letter, degrees, minutes and decimal seconds: S 12°34'56.7" */
	DMS_HEMISPHERE
}
