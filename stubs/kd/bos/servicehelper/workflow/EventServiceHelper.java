// Stand-in for the platform: triggers a business event; each plugin subscribed to its number gets it at once.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

/**
 * Calls each subscribed plugin synchronously in subscription order, giving each its own event id
 * counted up from class-load millis.
 */
public class EventServiceHelper {
    private static final Map<String, List<IEventServicePlugin>> SUBSCRIBERS = new ConcurrentHashMap<>();
    private static final AtomicLong EVENT_IDS = new AtomicLong(System.currentTimeMillis());

    public static void subscribe(String eventNumber, IEventServicePlugin plugin) {
        List<IEventServicePlugin> list = SUBSCRIBERS.computeIfAbsent(eventNumber, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(plugin)) {
            list.add(plugin);
        }
    }

    public static void triggerEventSubscribe(String eventNumber, String source) {
        List<IEventServicePlugin> list = SUBSCRIBERS.get(eventNumber);
        if (list == null) {
            return;
        }
        for (IEventServicePlugin plugin : list) {
            plugin.handleEvent(new KDBizEvent(EVENT_IDS.incrementAndGet(), eventNumber, source));
        }
    }
}
