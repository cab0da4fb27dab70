/*
 * Maps a solution name to its extension's lib, classes and source directories under one shared
 * extensions directory.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

/**
 * 按方案名定位方案扩展的各个目录
 */
public interface SolutionExtensionLocator {

	/** 扩展目录：主目录下的extensions */
	File getSolutionExtensionsDir();

	File getSolutionExtensionLibDir(String solutionName);

	File getSolutionExtensionClassesDir(String solutionName);

	/** 扩展的源码目录source，即其Java包的根目录 */
	File getSolutionExtensionSourceRootDir(String solutionName);
}
