package dravedor.erp.framework.core;

import java.io.File;

/**
 * 系统的运行环境：主目录下的各个目录及系统配置
 */
public interface DravedorEnvironment {

	/**
	 * 主目录，包含BakProject、Java/jdk、layers、solutions、extensions等
	 */
	File getDravedorDir();

	/**
	 * 服务目录（主目录下的server），包含config和lib
	 */
	File getBaseDir();

	/**
	 * 服务的库目录（server/lib），包含framework和tomcat
	 */
	File getLibDir();

	/**
	 * 容器目录（主目录下的tomcat）
	 */
	File getContainerDir();

	/**
	 * 系统配置（server/config/dravedor.xml）
	 */
	Configuration getConfiguration();
}
