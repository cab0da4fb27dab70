package dravedor.erp.framework.core;

/**
 * 配置节，保存一组名称、值对
 */
public interface ConfigurationSection {

	/**
	 * 返回配置项的值，未配置时返回null
	 */
	String getProperty(String key);
}
