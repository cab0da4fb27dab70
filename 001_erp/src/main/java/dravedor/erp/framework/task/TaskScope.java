package dravedor.erp.framework.task;

/**
 * 任务范围
 */
public enum TaskScope {
	/**
	 * 当前账套之内的任务（DataAreaTask）
	 */
	DataArea,

	/**
	 * 跨账套的全局任务（GlobalTask）
	 */
	Global
}
