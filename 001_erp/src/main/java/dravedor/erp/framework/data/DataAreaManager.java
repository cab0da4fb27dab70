/*
 * Separates data areas that are enabled and usable from all areas found in the configuration
 * directory, and reports which one the current thread uses.
 */
package dravedor.erp.framework.data;

import java.util.Collection;

/**
 * 账套管理器
 */
public interface DataAreaManager {
	/**
	 * 初始化所有已启用的账套
	 */
	void initDataAreas();

	/**
	 * 已启用的账套
	 */
	Collection<DataArea> getDataAreas();

	/**
	 * 当前线程所使用的账套名
	 */
	String getCurrentDataArea();

	/**
	 * 按名称获取已启用的账套
	 */
	DataArea getDataArea(String name);

	void disableDataArea(String dataArea);

	void enableDataArea(String dataArea);

	/**
	 * 配置目录中的所有账套（包括被禁用的账套）
	 */
	Collection<DataArea> getDataAreasFromConfig();
}
