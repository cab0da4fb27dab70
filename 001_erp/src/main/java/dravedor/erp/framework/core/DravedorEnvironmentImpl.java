/*
 * Derives every directory from the dravedor.home system property on each call and caches nothing,
 * so getConfiguration rereads the file every time.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 主目录由系统属性dravedor.home指定，缺省为工作目录下的home
 */
public class DravedorEnvironmentImpl implements DravedorEnvironment {

	@Override
	public File getDravedorDir() {
		// A relative home, such as the default, is resolved against the working directory.
		return new File(System.getProperty("dravedor.home", "home")).getAbsoluteFile();
	}

	@Override
	public File getBaseDir() {
		return new File(getDravedorDir(), "server");
	}

	@Override
	public File getLibDir() {
		return new File(getBaseDir(), "lib");
	}

	@Override
	public File getContainerDir() {
		return new File(getDravedorDir(), "tomcat");
	}

	@Override
	public Configuration getConfiguration() {
		return new ConfigurationImpl(new File(getBaseDir(), "config/dravedor.xml"));
	}
}
