// Stand-in for the platform: id of this running instance (system property mpdm.instance.id, else pid@host).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    public static String getInstanceId() {
        return System.getProperty("mpdm.instance.id", ManagementFactory.getRuntimeMXBean().getName());
    }
}
