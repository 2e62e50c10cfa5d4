/*
 * Turns a recorded track into a GPX document string. toGpx writes an optional border track from
 * the raw points. appendTrackPoints then walks the sample history, splitting it into runs by the
 * lowest flag bit and by SprayState time gaps. Each run goes through a GpxSegmentWriter, which
 * widens a shared BoundsTracker and calls back into appendTrack to name, colour and write it
 * through appendTrackSegment. wrapGpx finally puts the header, time and bounds around the
 * accumulated body.
 */
package unnamed;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GpxWriter {

  /**
   * Output buffer sizing hint; e.g. 100 samples reserve 100 * 64 + 2000 = 8400 characters.
   */
  final int capacityPerPoint = 64, headerCapacity = 200;

  public String toGpx(RecordedTrack track, boolean borderOnly) {
    String result = "";
    BoundsTracker bounds = new BoundsTracker(this);
    TrackBuffer buffer = track.getSampleHistory();
    // With no samples the document has only the header and a time built from timestamp 0, and no
    // bounds because nothing was included.
    if(buffer.getPointCount() == 0)
      result = wrapGpx(0L, bounds, "");
    else {
      StringBuffer body = new StringBuffer();
      // The raw points appear as a "Border" track only when all points are exported, and they do
      // not widen the bounds.
      if(track.getRawPoints().size() > 0 && !borderOnly) appendTrackSegment("Border", "Brown", track.getRawPoints(), body);
      appendTrackPoints(track, borderOnly, body, bounds);
      // The document time is the timestamp of the first sample.
      result = wrapGpx(buffer.getPoint(0).getTimestamp(), bounds, body.toString());
    }
    return result;
  }

  protected void appendTrackPoints(RecordedTrack track, boolean borderOnly, StringBuffer body, BoundsTracker bounds) {
    TrackBuffer buffer = track.getSampleHistory();
    Projection projection = new Projection(CrsFactory.create("WGS 84"));
    projection.setOrigin(track.getFallbackLocation());
    ScreenPosition position, previous = null;
    boolean currentFlag, previousFlag = false;
    int pointCount = buffer.getPointCount(), sequence = 1;
    GpxSegmentWriter segment;
    body.ensureCapacity(pointCount * capacityPerPoint + 2000);
    segment = new GpxSegmentWriter(this, projection, bounds, borderOnly);
    // The update clause carries the current flag and position into previousFlag and previous for
    // the next step.
    for(int i = 0; i < pointCount; i++, previousFlag = currentFlag, previous = position) {
      position = buffer.getPoint(i);
      // the lowest flag bit marks a flagged point
      currentFlag = (position.getFlags() & 1L) > 0L;

      if(previous != null) {
        boolean isVisible = SprayState.isWithinTimeWindow(previous, position);
        if(isVisible) segment.addPoint(position);

        if(previousFlag != currentFlag || !isVisible) { // End of current run
          // The finished run is named by its points' flag, and sequence grows only when a flagged
          // run begins. Trace: A unflagged, B and C flagged, all within the window: at B, B is
          // added, "track1" is written with A and B, sequence becomes 2 and B starts the new run;
          // at the end B and C are flushed as "threat2".
          segment.flushSegment(previousFlag, sequence, body);
          if(currentFlag) sequence++;

          segment.addPoint(position); // include starting point in following sequence
        }
      } else segment.addPoint(position);
    }
    // A trailing run holding a single point is not written.
    if(segment.pointCount() > 1) segment.flushSegment(previousFlag, sequence, body);
  }

  protected void appendTrack(boolean spray, int sequence, List points, StringBuffer body) {
    // e.g. spray true and sequence 2 give a red track named "threat2"; otherwise it is "trackN" in
    // blue.
    appendTrackSegment(String.format("%s%d", spray ? "threat" : "track", sequence),
        spray ? "Red" : "Blue", points, body);
  }

  protected String wrapGpx(long timestamp, BoundsTracker bounds, String body) {
    // Locale.US keeps a decimal point in the bounds whatever the device locale; an invalid box
    // omits the element.
    String boundsText = !bounds.isValid() ? "" : String.format(Locale.US,
        "\t<bounds minlat=\"%f\" minlon=\"%f\" maxlat=\"%f\" maxlon=\"%f\"/>\n",
            bounds.getMinLat(), bounds.getMinLon(), bounds.getMaxLat(), bounds.getMaxLon());
    Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    time.setTimeInMillis(timestamp);
    // Fields are read in UTC, and Calendar.MONTH counts from zero, hence the +1.
    int year = time.get(Calendar.YEAR), month = time.get(Calendar.MONTH) + 1, day = time.get(Calendar.DATE),
        hour = time.get(Calendar.HOUR_OF_DAY), minute = time.get(Calendar.MINUTE);
    // Milliseconds become the fraction of the seconds; 5 s 250 ms give 5.25, printed as "05.250"
    // by %06.3f.
    float seconds = time.get(Calendar.SECOND) + time.get(Calendar.MILLISECOND) / 1000.0f;


    return String.format(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<gpx version=\"1.0\" creator=\"AgroSlalom\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n" +
            "%s" +
            "%s",
                String.format(Locale.US,
                "\t<time>%4d-%02d-%02dT%02d:%02d:%06.3fZ</time>\n", year, month, day, hour, minute, seconds),
                boundsText) +
            body +
            "</gpx>\n";
  }

  protected void appendTrackSegment(String name, String color, List points, StringBuffer body) {
    body.append(
            String.format(
            "\t<trk>\n" +
            "\t\t<name>%s</name>\n" +
            "\t\t<extensions>\n" +
            "\t\t\t<gpxx:TrackExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\n" +
            "\t\t\t\t<gpxx:DisplayColor>%s</gpxx:DisplayColor>\n" +
            "\t\t\t</gpxx:TrackExtension>\n" +
            "\t\t</extensions>\n" +
            "\t\t<trkseg>\n", name, color));
    Iterator i = points.iterator();
    while(i.hasNext()) {
      Route route = (Route)i.next();
      body.append("\t\t\t<trkpt lat=\"");
      // StringBuffer.append(float) goes through Float.toString, so the output does not depend on
      // the locale; the cast keeps about seven significant digits.
      body.append((float)route.getLatitudeDegrees());
      body.append("\" lon=\"");
      body.append((float)route.getLongitudeDegrees());
      body.append("\"/>\n");
    }
    body.append("\t\t</trkseg>\n");
    body.append("\t</trk>\n");
  }

  private static String label = "WriteKML";
}
