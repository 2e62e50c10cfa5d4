package unnamed;

/**
 * Called once when the export dialog is confirmed, after the options are saved.
 */
public interface ExportListener {
    void onExport2(ExportFormat format, boolean onlyHasWays, boolean compress, boolean exportDropped);
}
