/*
 * Turns a KML stream into a stored field in two steps that run in order. parse fills instance
 * state through a pull parser: the border points, up to two baseline point lists with their
 * widths, the name and the border angle. It then takes the datum from the first point, closes the
 * border and measures its length. buildField reads that state and writes the field, its fixes,
 * time intervals and baselines to the database.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads KML placemarks. The first polygon becomes the border track, and up to two line strings
 * become baselines. buildField stores them as a field.
 */
public class TrackParser {
    // We don't use namespaces
    private static final String namespace = null;
    protected String name;
    /**
     * Set from the clock at each parse. It is passed as the first constructor argument of each
     * parsed TimedPose and incremented per point.
     */
    long nextId = 0;
    
    // source data
    protected List <TimedPose> trackPoints = null;
    protected List <List <TimedPose>> lineStrings = new ArrayList <List <TimedPose>> ();
    protected List <Float> lineWidths = new ArrayList <Float> ();

    // algorithm parameters
    protected float borderAngle = 0;
    /**
     * Used for a baseline whose description gives no width strictly between 0 and 50.
     */
    protected float defaultLineWidth = 25.0f;

    // results
	protected boolean loaded = false;
    Route datum = null;
    TrackMode mode = TrackMode.MANUAL;
    
    /**
     * parse sets this to the border's accumulated length, and buildField overwrites it with the
     * field's estimated area.
     */
    float trackLength = 0.0f;
    
    public void setDefaultLineWidth(float defaultLineWidth) {
		this.defaultLineWidth = defaultLineWidth;
	}
    
    /**
     * Returns null unless the last parse succeeded. Otherwise it creates the field row from name,
     * datum, mode and borderAngle, then reloads it as the RecordedTrack that border samples and
     * baselines are added to.
     */
    public RecordedTrack buildField(FieldDatabase database) {
        RecordedTrack field = null;

        if (loaded) {
            long fieldId = database.createField(name, datum, 0.0f, mode, borderAngle);
            field = database.loadField(fieldId);
            // The border is stored only with at least 3 points. One field interval is recorded for
            // the border and one per line that has points.
            if (trackPoints != null && trackPoints.size() > 2) {
            	// Each border point is stored as a fix and also added as a field sample.
            	// stopSmoothing runs only after the last one, before the area estimate is read.
            	field.setRedrawOnUpdate(true);
            	for (TimedPose point : trackPoints) {
                	database.addFix(point);
            		field.addSample(point);
            	}
            	field.stopSmoothing();
            	trackLength = field.getEstimatedArea();
            	long ts = trackPoints.get(0).getTimestamp();
            	long te = trackPoints.get(trackPoints.size() - 1).getTimestamp();
            	// The interval spans the first to the last border timestamp. When a closing point
            	// was added, it ends one past the original last point.
            	database.updateFieldInterval(fieldId, database.addFieldInterval(fieldId, ts), te, 0.0f);
            	field.setTimestamps(ts, te);
                // Line intervals are recorded only inside this branch, so a file without a border
                // of at least 3 points stores none.
                for (List <TimedPose> line : lineStrings) {
                	if (line.isEmpty()) continue;
                	ts = line.get(0).getTimestamp();
                	te = line.get(line.size() - 1).getTimestamp();
                	database.updateFieldInterval(fieldId, database.addFieldInterval(fieldId, ts), te, 0.0f);
                }
            	database.saveField(field);
            }
            
            // Lines with fewer than 2 points are skipped. A 2-point line is added as baseline type 1,
            // a longer one as type 2.
            for (int i = 0; i < lineStrings.size(); i++) {
                List <TimedPose> line = lineStrings.get(i);
                if (line.size() >= 2) {
                	for (TimedPose point : line) {
                    	database.addFix(point);
                	}
                	// lineWidths shares indexes with lineStrings because parseKml appends to both
                	// together. The baseline runs from the line's first point to its last.
                	field.addSegment(database.loadBaseline(database.addBaseline(fieldId, line.size() == 2 ? 1 : 2, line.get(0), line.get(line.size() - 1), lineWidths.get(i)), field.getFallbackLocation()));
                }
            }
        }
        
        return field;
    }

    public String getName() {
		return name;
	}
    
    public float getTrackLength() {
		return trackLength;
	}
    
    public void setName(String name) {
		this.name = name;
	}
    
    public boolean isLoaded() {
        return loaded;
    }
    
    public Route getDatum() {
        return datum;
    }

    /**
     * Clears the previous lists and the loaded flag first. Returns true only when the XML parses,
     * at least one coordinate tuple was read and datum is not null. Any XML or IO error returns
     * false with loaded still false.
     */
    public boolean parse(InputStream source, boolean loadAll) {
        boolean parsed = false;
        nextId = (System.currentTimeMillis() - 949755904L);
        lineStrings.clear();
        lineWidths.clear();
        trackPoints = null;

        loaded = false;
        try {
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	parser.setInput(source, null);
        	// nextTag moves to the root element. parseKml then requires it to be kml, and any
        	// other root throws, so parse returns false.
        	parser.nextTag();
        	loaded = parseKml(parser, loadAll);
        } catch (XmlPullParserException e) {
        	return parsed;
        } catch (IOException e) {
        	return parsed;
        }
        
        // A border takes priority: its first point becomes the datum and the mode becomes
        // ALL_TRACK. Otherwise the datum comes from the first line's first point, and the mode is
        // left unchanged.
        if (trackPoints != null && trackPoints.size() > 0) {
            datum = trackPoints.get(0).getPose();
            mode = TrackMode.ALL_TRACK;
            Projection projection = new Projection(datum);
            // close the track if there is a gap
            {
            	ScreenPosition p0 = trackPoints.get(0).toScreen(projection);
            	ScreenPosition pE = trackPoints.get(trackPoints.size() - 1).toScreen(projection);
            	Vector2 delta = new Vector2(p0.getX(), p0.getY());
            	delta.subtract(new Vector2(pE.getX(), pE.getY()));
            	// Points are projected around the datum. If the first and last points are more
            	// than 1.0 apart, a copy of the first pose is appended with a timestamp one past
            	// the last, so a 4-point open ring becomes 5 points.
            	if (delta.length() > 1.0f) {
            		TimedPose t0 = trackPoints.get(0);
            		TimedPose tN = new TimedPose(trackPoints.get(trackPoints.size() - 1).getTimestamp() + 1, t0.getPose(), t0.getPackedSettings()); 
            		trackPoints.add(tN);
            	}
            }
            // Every projected border point, the closing one included, goes to the accumulator, and
            // its total becomes trackLength.
            DistanceAccumulator dist = new DistanceAccumulator(0.0f);
            for (TimedPose gs : trackPoints) {
            	ScreenPosition screen = gs.toScreen(projection);
            	Vector2 v = new Vector2(screen.getX(), screen.getY());
            	dist.add(v, true);
            }
            dist.finish();
            trackLength = dist.getTotal();
        } else if (lineStrings.size() > 0) {
            List <TimedPose> firstLine = lineStrings.get(0);
            if (firstLine.size() > 0) {
                datum = firstLine.get(0).getPose();
            }
        }
        
        if (datum == null) {
            loaded = false;
        }
        parsed = loaded;
        return parsed;
    }

    /**
     * Walks the event stream once and returns true once any coordinate tuple has been parsed. A
     * Placemark start resets current, so coordinates are collected only after a Polygon or
     * LineString in that placemark has accepted them. A name outside a placemark is kept as the
     * file name and replaces this.name once a point is read.
     */
    private boolean parseKml(XmlPullParser parser, boolean loadAll) throws IOException, XmlPullParserException {
    	boolean result = false;
    	boolean inPlacemark = false;
    	List <TimedPose> current = null;
    	String name = "";
    	String description = "";
    	String fileName = null;
    	
    	parser.require(XmlPullParser.START_TAG, namespace, "kml");
    	while (parser.next() != XmlPullParser.END_DOCUMENT) {
    		String tag = parser.getName();
    		// Ending a Placemark only clears the flag. name and description keep their last values
    		// for any later placemark.
    		if (parser.getEventType() == XmlPullParser.END_TAG && inPlacemark && tag.equals("Placemark")) {
    			inPlacemark = false;
    		}
    		if (parser.getEventType() == XmlPullParser.START_TAG) {
    			if (tag.equals("Placemark")) {
    				inPlacemark = true;
    				current = null;
    			} else if (tag.equals("name")) {
    				parser.next(); 
    				if (inPlacemark) {
    					name = parser.getText();
    				} else {
    					fileName = parser.getText();
    				}
    			} else if (tag.equals("description")) {
    				if (inPlacemark) {
    					parser.next();
    					description = parser.getText();
    				}
    			} else if (tag.equals("Polygon")) {
    				// Only the first qualifying polygon is taken. The number in its description
    				// becomes borderAngle when it lies strictly between -50 and 50; otherwise the
    				// previous value stays.
    				if ((loadAll || name.equalsIgnoreCase("border") || name.equalsIgnoreCase("граница")) && trackPoints == null) {
    					current = trackPoints = new ArrayList <TimedPose> ();
        				float pendingBorderAngle = parseNumber(description);
    					if (pendingBorderAngle > -50 && pendingBorderAngle < 50) {
        					borderAngle = pendingBorderAngle;
    					}
    				}
    			} else if (tag.equals("LineString")) {
    				// is it a baseline?
    				if ((loadAll || name.equalsIgnoreCase("baseline") || name.equalsIgnoreCase("базовая линия")) && lineStrings.size() < 2) {
    					current = new ArrayList <TimedPose> ();
    					lineStrings.add(current);
    					float width = parseNumber(description);
    					width = width <= 0 || width >= 50 ? defaultLineWidth : width; // 0 or too big
						lineWidths.add(width);
    				}
    			} else if (tag.equals("coordinates") && current != null) {
    				parser.next();
    				String coordinates = parser.getText();
    				// Tuples are separated by single spaces, and each is lon,lat,height with lon
    				// and lat in degrees, converted here to radians. A tuple that lacks any of the
    				// three parts or holds a non-number throws and is skipped.
    				String[] points = coordinates.split(" ");
    				for (int i = 0; i < points.length; i++) {
    					double lon, lat;
    					float h;
    					String[] components = points[i].split(",");
    					try {
    						lon = Double.parseDouble(components[0]) * Math.PI / 180.0;
    						lat = Double.parseDouble(components[1]) * Math.PI / 180.0;
    						h = Float.parseFloat(components[2]);
        					TimedPose tp = new TimedPose(nextId, lon, lat, h, 0);
        					tp.setSpeed(0.0f);
        					current.add(tp);
        					nextId++;
        					result = true;
            				if (fileName != null) {
            					this.name = fileName;
            				}
    					} catch (Exception ex) {
    						// malformed points are skipped
    					}

    					if (trackPoints != null && lineStrings.size() > 2) {
    						break;
    					}
    				}
    			}
    		}
    	}
    	
    	return result;
    }
    
	/**
	 * Extracts the first number from free text and returns 0 when none is found or parsing fails.
	 * Scanning starts at the first digit, minus or dot. After that, digits, dots and spaces
	 * continue the number, and a second dot or any other character ends it. Spaces are then
	 * removed, so "angle 12.5 deg" gives 12.5 and "1 5" gives 15.
	 */
	protected float parseNumber(String description) {
		float result = 0.0f;
		
    	int i = 0; 
    	int dotCnt = 0;
    	int start = -1;
    	int state = 0; // looking for first digit, then waiting for 1 dot and then digits / spaces 
    	try {
	    	while (i < description.length()) {
	    		char ch = description.charAt(i);
	    		if (state == 0) {
			        if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
			        	dotCnt = 0;
			        	start = i;
			        	state = 1;
			        }
		    	} else {
		    		if ((ch < '0' || ch > '9') && ch != '.' && ch != ' ') {
		    			break;		// spaces and digits are allowed after the number was initialized
		    		}
		    	}
	    		if (ch == '.') dotCnt++;
	    		if (state != 0 && dotCnt > 1) {
	    			break;			// two or more dot chars in number
	    		}
	    		i++;
	    	}
	    	
	    	if (start != -1) {
	    		int e = i == -1 ? description.length() : i;
	    		String number = description.substring(start, e);
	    		result = Float.valueOf(number.replaceAll("\\s", ""));
	    	}
    	} catch (Exception ex) {
    	}
		return result;
	}
}
