/*
 * A LocationState whose setters write the protected fields, so a LocationProvider can build a
 * changed state and pass it to updateState, as reset does by calling copyFrom and then the
 * setters.
 */
package unnamed;

class ProviderState extends LocationState {
    final LocationProvider owner;

    ProviderState(LocationProvider provider) {
        this.owner = provider;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFixQuality(int quality) {
        this.fixQuality = quality;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setFlowData(boolean flowData) {
        this.flowData = flowData;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

}
