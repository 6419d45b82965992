// Stand-in for the platform: hands out loggers backed by java.util.logging.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
