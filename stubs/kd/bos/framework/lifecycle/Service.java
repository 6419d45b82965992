// Stand-in for the platform: a service the host starts and stops with the app.
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    void start();

    void stop();

    boolean isStarted();
}
