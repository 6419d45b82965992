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

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(Throwable e) {
        log(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    private void log(Level level, String msg, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        int n = args.length;
        Throwable thrown = n > 0 && args[n - 1] instanceof Throwable ? (Throwable) args[n - 1] : null;
        String text = msg;
        if (msg != null && n > (thrown == null ? 0 : 1)) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0, at; i < n && (at = msg.indexOf("{}", from)) >= 0; from = at + 2) {
                sb.append(msg, from, at).append(args[i++]);
            }
            try {
                text = from > 0 ? sb.append(msg.substring(from)).toString() : String.format(msg, args);
            } catch (IllegalFormatException e) {
                text = msg;
            }
        }
        logger.logp(level, logger.getName(), null, text, thrown);
    }
}
