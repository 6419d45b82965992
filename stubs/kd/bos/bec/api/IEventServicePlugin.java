// Stand-in for the platform: a subscriber of business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    /** Handles the event; the default does nothing and answers the event id. */
    default Object handleEvent(KDBizEvent evt) {
        return evt.getEventId();
    }
}
