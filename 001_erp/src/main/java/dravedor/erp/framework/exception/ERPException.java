/*
 * Unchecked exception used across the framework, carrying a WARN or ERROR level that callers can
 * read back.
 */
package dravedor.erp.framework.exception;

/**
 * 系统异常，带有可选的严重级别
 */
public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructors without a type argument leave it at ERROR.
	 */
	private ERPExceptionType type = ERPExceptionType.ERROR;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(Throwable cause) {
		super(cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}
}
