/*
 * Holds a location source's status (active flag, fix quality, satellite count, accuracy, flow-data
 * flag and flags) and carries it across Android Parcels. Apart from copyFrom its public methods
 * only read; subclasses change it through the protected fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationState implements Parcelable {
    
    protected boolean active = false;
    protected int fixQuality = 0, satellites = 0;
    protected float accuracy = -1.0f;
    protected boolean flowData = false;
    protected short flags = 0;

    public boolean isActive() { return active; }
    public int getFixQuality() { return fixQuality; }
    public int getSatellites() { return satellites; }
    public float getAccuracy() { return accuracy; }
    /**
     * Depends on fixQuality, not on the flowData field.
     */
    public boolean hasFix() { return fixQuality >= 1; }
    public boolean hasFlowData() { return flowData; }
    public short getFlags() { return flags; }

    public LocationState() {
    }

    LocationState(Parcel in) {
        // Reads the fields in the exact order writeToParcel writes them; changing one side alone
        // shifts every field after the change.
        active = in.readByte() > 0;
        fixQuality = in.readInt();
        satellites = in.readInt();
        accuracy = in.readFloat();
        flowData = in.readByte() > 0;
        // flags travel as an int and are cast back to short.
        flags = (short)in.readInt();
    }

    public boolean sameAs(LocationState o) {
        // Null never matches and the same instance always does; otherwise all six fields must be
        // equal, and since accuracy is compared with ==, a NaN accuracy never matches.
        return o == null ? false : o == this ? true :
                active == o.active && fixQuality == o.fixQuality &&
                satellites == o.satellites && accuracy == o.accuracy &&
                flowData == o.flowData && flags == o.flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(active ? (byte)1 : (byte)0);
        out.writeInt(fixQuality);
        out.writeInt(satellites);
        out.writeFloat(accuracy);
        out.writeByte(flowData ? (byte)1 : (byte)0);
        // The parameter named flags hides the field, hence this.flags.
        out.writeInt(this.flags);
    }

    public void copyFrom(LocationState o) {
        active = o.active;
        fixQuality = o.fixQuality;
        satellites = o.satellites;
        accuracy = o.accuracy;
        flowData = o.flowData;
        flags = o.flags;
    }

    /**
     * Android reads this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new LocationStateCreator();
}
