/*
 * Read through ERPException.getType, where ERROR is the default.
 */
package dravedor.erp.framework.exception;

/**
 * 异常的严重级别
 */
public enum ERPExceptionType {
	WARN, ERROR
}
