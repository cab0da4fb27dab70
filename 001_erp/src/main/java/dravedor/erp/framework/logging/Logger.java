/*
 * Thin wrapper that forwards debug, info, warn and error calls to a log4j logger named after the
 * given class.
 */
package dravedor.erp.framework.logging;

/**
 * 日志门面，委托给log4j
 */
public class Logger {
	private final org.apache.log4j.Logger logger;

	private Logger(Class<?> clazz) {
		this.logger = org.apache.log4j.Logger.getLogger(clazz);
	}

	public static Logger getLogger(Class<?> clazz) {
		// Returns a new wrapper per call; log4j hands back the same underlying logger for the same
		// class name.
		return new Logger(clazz);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void debug(String message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}
}
