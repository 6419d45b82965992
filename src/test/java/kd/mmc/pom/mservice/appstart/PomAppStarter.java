/*
 * A static volatile flag records whether start or stop was called last, so a test can check that
 * the node starter found and started this class.
 */
package kd.mmc.pom.mservice.appstart;

import kd.bos.framework.lifecycle.Service;

/** Plays another app's starter that the node starter looks for on the classpath. */
public class PomAppStarter implements Service {
    public static volatile boolean started;

    public String getName() {
        return "pom";
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
