/*
 * Lists two alert modes, PERMANENT and ALERT_THREATING, with no other state.
 */
package unnamed;

public enum AlertMode {
	PERMANENT,
	ALERT_THREATING

}
