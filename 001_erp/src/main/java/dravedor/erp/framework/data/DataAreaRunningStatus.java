package dravedor.erp.framework.data;

/**
 * 账套运行状态
 */
public enum DataAreaRunningStatus {

	/**
	 * 账套尚未初始化
	 */
	Uninitialized,
	
	/**
	 * 账套已初始化
	 */
	Initialized 
}
