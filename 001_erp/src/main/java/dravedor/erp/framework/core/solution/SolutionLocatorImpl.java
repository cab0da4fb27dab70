/*
 * Derives solution paths from the environment's main directory on every call, without checking
 * that they exist.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionLocatorImpl implements SolutionLocator {

	@Override
	public File getSolutionsDir() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "solutions");
	}

	@Override
	public File getSolutionLibDir(String solutionName) {
		// Example: solution sol gives <main dir>/solutions/sol/lib; classes and source follow the
		// same pattern.
		return new File(getSolutionsDir(), solutionName + "/lib");
	}

	@Override
	public File getSolutionClassesDir(String solutionName) {
		return new File(getSolutionsDir(), solutionName + "/classes");
	}

	@Override
	public File getSolutionSourceRootDir(String solutionName) {
		return new File(getSolutionsDir(), solutionName + "/source");
	}
}
