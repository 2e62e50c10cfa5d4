/*
 * Data format detected on a device; PROVIDER_UNKNOWN makes createSavedConnection skip the saved
 * device.
 */
package unnamed;

enum ProviderType {
	PROVIDER_UNKNOWN,
	PROVIDER_NMEA,
	PROVIDER_BINARY,
}
