/*
 * Connection phases sent to the listener; DISABLED comes first on each run.
 */
package unnamed;

public enum ConnectionState {
	DISABLED,
	CONNECTING,
	CONNECTED,
	BROKEN,
}
