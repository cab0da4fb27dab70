/*
 * Lifecycle states a task can be in: initializing, running, stopped, cancelled or error.
 */
package dravedor.erp.framework.task;

/**
 * 任务状态
 */
public enum TaskStatus {
	Initializing, Running, Stopped, Cancelled, Error
}
