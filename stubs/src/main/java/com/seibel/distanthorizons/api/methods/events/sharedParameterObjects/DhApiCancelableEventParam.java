// Stand-in for Distant Horizons' DhApiCancelableEventParam: an event's value, which a handler may cancel.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> {
    public final T value;
    private boolean canceled;

    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }

    public void cancelEvent() {
        canceled = true;
    }

    public boolean isEventCanceled() {
        return canceled;
    }
}
