/*
 * Validity states a provider reports; in BinaryProvider NEAR_EXPIRE still lies inside the window.
 */
package unnamed;

public enum ProviderStatus {
    INVLAID,
    VALID,
    NEAR_EXPIRE,
}
