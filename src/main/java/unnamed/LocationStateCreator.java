/*
 * The Parcelable.Creator behind LocationState.CREATOR: it rebuilds a state through LocationState's
 * Parcel constructor and allocates typed arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationStateCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel parcel) {
    return readState(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    return newStateArray(size);
  }

  public LocationState readState(Parcel source) {
    return new LocationState(source);
  }

  public LocationState[] newStateArray(int size) {
    return new LocationState[size];
  }
}
