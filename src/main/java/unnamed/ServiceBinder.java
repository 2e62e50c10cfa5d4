/*
 * Binder through which clients in the same process reach the service object directly.
 */
package unnamed;

import android.os.Binder;

import ru.dranotra.agroslalom.AgroslalomService;

/**
 * Handed to bound clients, which get the service from it.
 */
public class ServiceBinder extends Binder {
    private final AgroslalomService service;

    public ServiceBinder(AgroslalomService service) {
        this.service = service;
    }

    /**
     * Returns the service instance fixed at construction.
     */
    public AgroslalomService getService() {
        return service;
    }
}
