package unnamed;

/**
 * Outcome of the last bonded-device search, as set by findBondedDevice.
 */
enum ConnectError {
	NO_ERROR,
	NO_BOUNDED_DEVICES,
	NO_SUPPORTED_DEVICES,
}
