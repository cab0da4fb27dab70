package dravedor.erp.framework.core;

/**
 * 系统配置（config/dravedor.xml），由若干配置节组成
 */
public interface Configuration {

	/**
	 * 返回指定名称的配置节；配置中没有该节时返回一个空的配置节
	 */
	ConfigurationSection getSection(String name);
}
