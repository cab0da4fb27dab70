/*
 * Maps a solution name to its lib, classes and source directories under the shared solutions
 * directory.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 按方案名定位方案的各个目录
 */
public interface SolutionLocator {

	/** 方案目录：主目录下的solutions */
	File getSolutionsDir();

	File getSolutionLibDir(String solutionName);

	File getSolutionClassesDir(String solutionName);

	/** 方案的源码目录source，即其Java包的根目录 */
	File getSolutionSourceRootDir(String solutionName);
}
