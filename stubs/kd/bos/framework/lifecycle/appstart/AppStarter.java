// Stand-in for the platform: marks a class the host runs when the app starts.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
}
