/*
 * Holds one shared instance whose version string is a fixed constant.
 */
package dravedor.erp.framework.core;

/**
 * 框架版本，写入层描述文件及打包的清单中
 */
public class FrameworkVersion {

	private static final FrameworkVersion instance = new FrameworkVersion();

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return "1.0.0";
	}
}
