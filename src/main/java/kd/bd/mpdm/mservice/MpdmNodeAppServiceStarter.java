/*
 * Starts a set of other application services by reflection when this node starts, and stops them
 * again on shutdown. start() hands two background tasks to ThreadPools. Each task loads named
 * classes with Class.forName, casts each new instance to Service, records it in the shared
 * services map and starts it. stop() walks that same map, so only services that were actually
 * created are stopped. Loading happens on pool threads, so start() returns before any loaded
 * service has started.
 */
package kd.bd.mpdm.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class MpdmNodeAppServiceStarter implements Service, AppStarter {

    private static final Log logger = LogFactory.getLog(MpdmNodeAppServiceStarter.class);

    /**
     * Set at the top of start() before the background tasks run, so true means start() was called,
     * not that the loaded services are running.
     */
    private boolean isStarted;

    /**
     * Keyed by fully qualified class name; a concurrent map because the pool tasks write it from
     * their own threads while stop() reads it.
     */
    private Map<String,Service> services = new ConcurrentHashMap<>();

    public String getName() {
        return "MpdmService";
    }

    @Override
    public void start() {
        logger.info("-------------MpdmNodeAppServiceStarter-inited---------------");
        isStarted = true;

        //init qmc start
        ThreadPools.executeOnceIncludeRequestContext("QMC-INIT", new Runnable() {
            @Override
            public void run() {
                String clazzName = "kd.qmc.qcbd.mservice.appstart.QcbdAppStarter";
                try {
                    Class<?> clazz = Class.forName(clazzName);
                    Service service = (Service) clazz.newInstance();
                    // The instance is stored before start(), so a service whose start() throws is
                    // still stopped later in stop().
                    services.put(clazzName, service);
                    service.start();
                } catch (Throwable e) {
                    logger.warn(String.format("failed to init service: %s", clazzName));
                }
            }
        });
        //init qmc end

        //init mmc start
        ThreadPools.executeOnceIncludeRequestContext("MMC-INIT", new Runnable() {
            @Override
            public void run() {
                String[] clazzNameArr = {"kd.mmc.pom.mservice.appstart.PomAppStarter",
                        "kd.mmc.prop.mservice.appstart.PropAppStarter",
                        "kd.mmc.mrp.controlnode.mservice.appstart.MrpAppStarter",
                        "kd.mmc.mrp.mservice.appstart.MrpAppStarter",
                        "kd.mmc.pdm.mservice.appstart.PdmAppStarter",
                        "kd.bd.sbd.mservice.appstart.SbdAppStarter",
                        "kd.mpscmm.msplan.mservice.appstart.MsplanAppStarter"
                };
                // Classes start one after another in array order on this one task; a Throwable
                // from one, such as a missing class or a failed cast, is logged by name only and
                // the loop moves on to the next.
                for (String clazzName : clazzNameArr) {
                    try {
                        Class<?> clazz = Class.forName(clazzName);
                        Service service = (Service) clazz.newInstance();
                        services.put(clazzName, service);
                        service.start();
                    } catch (Throwable e) {
                        logger.warn(String.format("failed to init service: %s", clazzName));
                    }
                }
            }
        });
        //init mmc end
    }

    @Override
    public void stop() {
        logger.info("------------MpdmNodeAppServiceStarter--stop---------------");
        for (Map.Entry<String, Service> entry : services.entrySet()) {
            entry.getValue().stop();
        }
    }

    public boolean isStarted() {
        return isStarted;
    }
}
