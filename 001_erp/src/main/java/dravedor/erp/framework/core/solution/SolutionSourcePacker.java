/*
 * Contract for exporting one solution, chosen by name, into a destination directory.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

public interface SolutionSourcePacker {

	/**
	 * 将方案的类、源码、JavaDoc打包到targetPath下，并复制其lib目录
	 */
	void packSolutionSource(String solutionName, File targetPath);
}
