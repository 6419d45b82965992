// Stand-in for the platform: a subscriber of business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return evt.getEventId();
    }
}
