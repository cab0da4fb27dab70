/*
 * Contract for exporting one extension, chosen by its solution name, into a destination directory.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

public interface SolutionExtensionSourcePacker {

	/**
	 * 将方案扩展的类、源码、JavaDoc打包到targetPath下，并复制其lib目录
	 */
	void packSolutionExtensionSource(String solutionName, File targetPath);
}
