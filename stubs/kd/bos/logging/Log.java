// Stand-in for the platform: logger over java.util.logging; "{}" or "%s" placeholders, a trailing Throwable is logged with its trace.
package kd.bos.logging;

import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable e) {
        logger.logp(Level.WARNING, logger.getName(), null, msg, e);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, msg, e);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    private void log(Level level, String msg, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int n = args == null ? 0 : args.length;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            thrown = (Throwable) args[n - 1];
        }
        logger.logp(level, logger.getName(), null, format(msg, args), thrown);
    }

    private static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        if (msg.contains("{}")) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(msg.substring(from)).toString();
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
