package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of a location provider's status that can travel as an Android Parcelable.
 */
public class LocationState implements Parcelable {
    
    protected boolean active = false;
    protected int fixCount = 0, sequence = 0;
    protected float accuracy = -1.0f;
    protected boolean fixed = false;
    protected short flags = 0;

    public boolean isActive() { return active; }
    public int getFixCount() { return fixCount; }
    public int getSequence() { return sequence; }
    public float getAccuracy() { return accuracy; }
    /**
     * Depends on fixCount, not on the fixed field.
     */
    public boolean hasFix() { return fixCount >= 1; }
    public boolean isFixed() { return fixed; }
    public short getFlags() { return flags; }

    public LocationState() {
    }

    /**
     * Read order must match writeToParcel field for field. Booleans travel as bytes and flags as
     * an int narrowed back to short.
     */
    LocationState(Parcel in) {
        active = in.readByte() > 0;
        fixCount = in.readInt();
        sequence = in.readInt();
        accuracy = in.readFloat();
        fixed = in.readByte() > 0;
        flags = (short)in.readInt();
    }

    public boolean sameAs(LocationState o) {
        // accuracy is compared with ==, so a NaN accuracy makes two states differ unless they are
        // the same object.
        return o == null ? false : o == this ? true :
                active == o.active && fixCount == o.fixCount &&
                sequence == o.sequence && accuracy == o.accuracy &&
                fixed == o.fixed && flags == o.flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(active ? (byte)1 : (byte)0);
        out.writeInt(fixCount);
        out.writeInt(sequence);
        out.writeFloat(accuracy);
        out.writeByte(fixed ? (byte)1 : (byte)0);
        out.writeInt(this.flags);
    }

    public void copyFrom(LocationState o) {
        active = o.active;
        fixCount = o.fixCount;
        sequence = o.sequence;
        accuracy = o.accuracy;
        fixed = o.fixed;
        flags = o.flags;
    }

    public static final Parcelable.Creator CREATOR = new LocationStateCreator();
}
