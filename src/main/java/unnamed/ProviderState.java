package unnamed;

/**
 * Writable form of LocationState. LocationProvider builds changes with it and passes them to
 * updateState, which notifies listeners only when something differs.
 */
class ProviderState extends LocationState {
    final LocationProvider owner;

    ProviderState(LocationProvider provider) {
        this.owner = provider;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFixCount(int count) {
        this.fixCount = count;
    }

    public void setSequence(int tracked) {
        this.sequence = tracked;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

}
