/*
 * Builds each extension path from the environment's main directory on every call; the returned
 * Files are not checked for existence.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {

	@Override
	public File getSolutionExtensionsDir() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "extensions");
	}

	@Override
	public File getSolutionExtensionLibDir(String solutionName) {
		// Example: solution sol gives <main dir>/extensions/sol/lib; classes and source follow the
		// same pattern.
		return new File(getSolutionExtensionsDir(), solutionName + "/lib");
	}

	@Override
	public File getSolutionExtensionClassesDir(String solutionName) {
		return new File(getSolutionExtensionsDir(), solutionName + "/classes");
	}

	@Override
	public File getSolutionExtensionSourceRootDir(String solutionName) {
		return new File(getSolutionExtensionsDir(), solutionName + "/source");
	}
}
