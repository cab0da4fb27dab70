package dravedor.erp.framework.task;

/**
 * 任务模式
 */
public enum TaskMode {
	/**
	 * 只执行一次
	 */
	Onetime,

	/**
	 * 按间隔重复执行
	 */
	Periodic
}
