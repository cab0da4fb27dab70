package dravedor.erp.gotmodel.table;

/**
 * 系统激活管理
 * 
 */
public interface SysActiveManager {

	/**
	 * 检查是否已激活
	 * 
	 */
	public boolean fetchSysActive(String cpuSerialText);
}
