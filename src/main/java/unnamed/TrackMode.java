package unnamed;

/**
 * MANUAL blocks smoothing in RecordedTrack.startSmoothing. BORDERS_n limit the sampler to n
 * treated runs (border sides).
 */
public enum TrackMode
{
    MANUAL, 
    ALL_TRACK, 
    BORDERS_2, 
    BORDERS_3, 
    BORDERS_4, 
    ALL_BORDERS;
}
