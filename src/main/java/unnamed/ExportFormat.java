/*
 * The export formats; they are stored by name in preferences, so renaming one breaks saved
 * choices.
 */
package unnamed;

public enum ExportFormat {
    KML,
    GPX,
}
