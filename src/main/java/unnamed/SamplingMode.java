/*
 * Two-value choice of which track positions get sampled.
 */
package unnamed;

/**
 * MODE_ALLTRACK samples every position; MODE_THREATED only treated ones (flag bit 0).
 */
public enum SamplingMode {
    MODE_ALLTRACK,
    MODE_THREATED
}
