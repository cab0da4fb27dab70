/*
 * Static shortcuts into the registered DravedorEnvironment.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 框架环境的静态入口
 */
public class FrameworkEnvironment {

	/**
	 * 服务目录，同DravedorEnvironment.getBaseDir()
	 */
	public static File getBaseDir() {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir();
	}

	/**
	 * 是否为调试模式，由配置项dravedor.framework.core.debug决定
	 */
	public static boolean isDebug() {
		// Boolean.valueOf is true only for the text true in any letter case, and an unset property
		// gives false.
		return Boolean.valueOf(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration").getProperty("dravedor.framework.core.debug"));
	}
}
