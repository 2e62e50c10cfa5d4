/*
 * Renders a recorded track as a KML document string, built in one StringBuffer. The document has a
 * header with the escaped name and description and five shared styles, a polygon for the raw
 * border points and a line per baseline. Then comes a "Track" folder with one line per run and,
 * when asked, a "FilledArea" folder with swath polygons. buildTracks splits the sample history
 * into KmlTrackBuilder runs on flag changes and time gaps. Each builder calls back into
 * appendTrackPlacemark or appendFillPlacemark, which use the shared linePlacemark and
 * polygonPlacemark writers.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.dranotra.agroslalom.R;

public class KmlWriter {

  private final Context context;

  public KmlWriter(Context context) {
    this.context = context;
  }

  public String toKml(RecordedTrack track, boolean fill) {
    String header = new String();
    StringBuffer body = new StringBuffer();
    // e.g. 100 samples reserve 100 * 23 + 200 = 2500 characters.
    body.ensureCapacity(track.getSampleHistory().getPointCount() * capacityPerPoint + headerCapacity);

    // The style ids must match the styleUrl values the placemarks below refer to; colors are ints
    // printed as eight hex digits.
    header += styleXml("nav_blueline", 0xFFFF0000, 2, 0, false, false);
    header += styleXml("nav_redline", 0xFF0000FF, 2, 0, false, false);
    header += styleXml("nav_border", 0xFF0055AA, 2, 0, false, true);
    header += styleXml("nav_redpoly", 0, 0, 0x800000FF, true, false);
    header += styleXml("nav_baseline", 0xFFC0C0C0, 3, 0, false, false);

    System.nanoTime();
    // The estimated area is listed only when positive, and the start time only when there are samples.
    String description = String.format("%s: %.1f %s\n",
        context.getString(R.string.value_length), track.getTreatedArea(),
        context.getString(R.string.units));
    if(track.getEstimatedArea() > 0) {
      description += String.format("%s: %.1f %s\n",
        context.getString(R.string.value_progress), track.getEstimatedArea(),
        context.getString(R.string.units));
    }
    if(track.getSampleHistory().getPointCount() > 0) {
      ScreenPosition start = track.getSampleHistory().getPoint(0);
      description += String.format("%s: %s\n",
          context.getString(R.string.value_started),
          RecordedTrack.formatTimestamp(start.getTimestamp()));
    }

    // htmlEncode escapes markup characters in the name and description so they cannot break the
    // XML.
    body.append(String.format(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<kml " +
          "xmlns=\"http://www.opengis.net/kml/2.2\" " +
          "xmlns:gx=\"http://www.google.com/kml/ext/2.2\" " +
          "xmlns:kml=\"http://www.opengis.net/kml/2.2\" " +
          "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n" +
        "<Document>\n" +
        "\t<name>%s</name>\n" +
        "\t<description>%s</description>\n",
        TextUtils.htmlEncode(track.getName()), TextUtils.htmlEncode(description)));
    body.append(header);

    // The border ring is written at altitude 0 with the track tolerance as its description.
    polygonPlacemark("border", Float.toString(track.getTolerance()), "nav_border", track.getRawPoints(), 0.0f, body);
    Iterator i = track.getSegments().iterator();
    while(i.hasNext()) {
      Baseline baseline = (Baseline)i.next();
      linePlacemark("baseline", Float.toString(baseline.getWidth()), "nav_baseline", baseline.getPoints(), body);
    }
    List tracks = buildTracks(track);
    // One builder list drives both folders, so a fill's number matches its track's number.
    appendTracks(tracks, body);
    if(fill) {
      appendFilledAreas(tracks, body);
    }

    body.append("\n</Document>\n</kml>");
    return body.toString();
  }

  protected List buildTracks(RecordedTrack track) {
    TrackBuffer buffer = track.getSampleHistory();
    Projection projection = new Projection(CrsFactory.create("WGS 84"));
    projection.setOrigin(track.getFallbackLocation());
    ScreenPosition position, previous = null;
    boolean currentFlag, previousFlag = false;
    int pointCount = buffer.getPointCount();
    KmlTrackBuilder current = new KmlTrackBuilder(this, projection);
    List result = new ArrayList();

    for(int i = 0; i < pointCount; i++, previousFlag = currentFlag, previous = position) {
      position = buffer.getPoint(i);
      // the lowest flag bit marks a flagged point
      currentFlag = (position.getFlags() & 1L) > 0L;

      if(previous != null) {
        boolean isVisible = SprayState.isWithinTimeWindow(previous, position);

        // The same flag and no time gap keep extending the current run.
        if(previousFlag == currentFlag && isVisible) current.addPoint(position);
        else { // End of current run
          if(currentFlag)
            current.addPoint(position); // extend the finished track up to the new point
          current.finish(previousFlag);		// finish pending track
          result.add(current);
          current = new KmlTrackBuilder(this, projection);
          // Neighbouring runs share a point. Trace: A, B unflagged, C, D flagged, E unflagged, all
          // within the window: at C the first run becomes A-B-C and the next starts at C; at E,
          // C-D is finished and D-E begins. The result is track1 A-B-C, threat2 C-D, track3 D-E.
          if(!currentFlag) current.addPoint(previous);
          current.addPoint(position);
        }
      } else current.addPoint(position);
    }
    // A final run with a single point is dropped.
    if(current.pointCount() > 1) {
      current.finish(previousFlag);
      result.add(current);
    }
    return result;
  }

  protected void appendTracks(List tracks, StringBuffer body) {
    openFolder("Track", "", body);
    for(int i = 0; i < tracks.size(); i++)
      ((KmlTrackBuilder)tracks.get(i)).appendTrack(i + 1, body);
    closeFolder(body);
  }

  protected void appendFilledAreas(List tracks, StringBuffer body) {
    openFolder("FilledArea", "", body);
    for(int i = 0; i < tracks.size(); i++) {
      KmlTrackBuilder track = (KmlTrackBuilder)tracks.get(i);
      // Only flagged runs get a polygon, numbered with their line's index, e.g. fill2 beside
      // threat2.
      if(track.isFilled()) track.appendFill(i + 1, body);
    }
    closeFolder(body);
  }

  protected void appendTrackPlacemark(boolean spray, int sequence, List points, StringBuffer body) {
    linePlacemark(String.format("%s%d", spray ? "threat" : "track", sequence), "",
        spray ? "nav_redline" : "nav_blueline", points, body);
  }

  protected void appendFillPlacemark(int sequence, List points, StringBuffer body) {
    // Fill polygons are raised 10 above the ground under relativeToGround.
    polygonPlacemark(String.format("fill%d", sequence), "", "nav_redpoly", points, 10.0f, body);
  }

  protected void openFolder(String name, String description, StringBuffer o) {
    o.append(String.format(
        "\t<Folder>\n" +
        "\t\t<name>%s</name>\n" +
        "\t\t<open>1</open>\n" +
        "\t\t<description>%s</description>\n",
          name, description));
  }

  protected void closeFolder(StringBuffer o) {
    o.append("\t</Folder>\n");
  }

  protected String styleXml(String id, int lineColor, int lineWidth,
      int polyColor, boolean polyFill, boolean polyOutline) {
    // Each section is written only when it has content. nav_redpoly, with zero line color and
    // width, gets no LineStyle. nav_border, with a zero poly color but outline on, still gets a
    // PolyStyle with fill 0 and outline 1.
    boolean hasLineStyle = lineColor != 0 || lineWidth > 0;
    boolean hasPolyStyle = polyColor != 0 || (polyOutline || polyFill);

    return String.format("\t<Style id=\"%s\">\n" +
                "%s" +
                "%s" +
        "\t</Style>\n", id,
              (!hasLineStyle ? "" : String.format(
                "\t\t<LineStyle>\n" +
                "\t\t\t<color>%08x</color>\n" +
                "\t\t\t<width>%d</width>\n" +
                "\t\t</LineStyle>\n", lineColor, lineWidth)),
              (!hasPolyStyle ? "" : String.format(
                "\t\t<PolyStyle>\n" +
                "\t\t\t<color>%08x</color>\n" +
                "\t\t\t<fill>%d</fill>\n" +
                "\t\t\t<outline>%d</outline>\n" +
                "\t\t</PolyStyle>\n", polyColor, polyFill ? 1 : 0, polyOutline ? 1 : 0)));
  }

  protected void linePlacemark(String name, String description, String styleId, List routes, StringBuffer o) {
    o.append(String.format(
              "\t\t\t<Placemark>\n" +
              "\t\t\t\t<name>%s</name>\n" +
              "\t\t\t\t<description>%s</description>\n" +
              "\t\t\t\t<styleUrl>#%s</styleUrl>\n" +
              "\t\t\t\t<LineString>\n" +
            "\t\t\t\t\t<tessellate>1</tessellate>\n" +
              "\t\t\t\t\t<coordinates>\n",
              name, description, styleId));

    // The Formatter writes straight into the buffer with Locale.US, so coordinates use a decimal
    // point; each tuple is longitude first, then latitude and a zero altitude, separated by
    // spaces.
    Formatter formatter = new Formatter(o, Locale.US);
    Iterator i = routes.iterator();
    while(i.hasNext()) {
      Route route = (Route)i.next();
      float latd = (float)route.getLatitude().getDegrees();
      float lond = (float)route.getLongitude().getDegrees();
      formatter.format("%.6f,%.6f,0 ", lond, latd);
    }

    o.append(
                  "\n\t\t\t\t\t</coordinates>\n" +
              "\t\t\t\t</LineString>\n" +
            "\t\t\t</Placemark>\n");
  }

  protected void polygonPlacemark(String name, String description, String styleId,
        List routes, float altitude, StringBuffer o) {
    o.append(String.format(
              "\t\t\t<Placemark>\n" +
              "\t\t\t\t<name>%s</name>\n" +
              "\t\t\t\t<description>%s</description>\n" +
              "\t\t\t\t<styleUrl>#%s</styleUrl>\n" +
              "\t\t\t\t<Polygon>\n" +
            "\t\t\t\t\t<tessellate>1</tessellate>\n" +
            "\t\t\t\t\t<altitudeMode>relativeToGround</altitudeMode>\n" +
            "\t\t\t\t\t<outerBoundaryIs>\n" +
                "\t\t\t\t\t\t<LinearRing>\n" +
                  "\t\t\t\t\t\t\t<coordinates>\n",
              name, description, styleId));

    Formatter formatter = new Formatter(o, Locale.US);
    Iterator j = routes.iterator();
    while(j.hasNext()) {
      Route route = (Route)j.next();
      float latd = (float)route.getLatitude().getDegrees();
      float lond = (float)route.getLongitude().getDegrees();
      // Same tuple order as the lines, but each carries the given altitude with one decimal.
      formatter.format("%.6f,%.6f,%.1f ", lond, latd, altitude);
    }

    o.append(
                  "\n\t\t\t\t\t\t\t</coordinates>\n" +
                "\t\t\t\t\t\t</LinearRing>\n" +
            "\t\t\t\t\t</outerBoundaryIs>\n" +
          "\t\t\t\t</Polygon>\n" +
        "\t\t\t</Placemark>\n");
  }

  private static String label = "WriteKML";
  final int headerCapacity = 200, capacityPerPoint = 23;

}
