/*
 * Receives the confirmed export format and the three option flags.
 */
package unnamed;

public interface ExportListener {
    void onExportConfirmed(ExportFormat format, boolean saveFilled, boolean makeKmz, boolean onlyThreated);
}
