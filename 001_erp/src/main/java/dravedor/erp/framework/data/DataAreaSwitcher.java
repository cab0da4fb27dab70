package dravedor.erp.framework.data;

/**
 * 账套切换器。其主要用于切换当前线程所使用的账套。
 */
public interface DataAreaSwitcher {
	/**
	 * 设置当前线程使用的账套
	 * 
	 * @param dataArea 账套名
	 */
	public void startUsingDataArea(String dataArea);
	
	/**
	 * 取消当前使用的账套
	 * 
	 * @param dataArea 账套名
	 */
	public void endUsingDataArea(String dataArea);
}
