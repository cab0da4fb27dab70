/*
 * Turns each subdirectory of SolutionLocator's solutions directory into a SolutionDefinition,
 * Source when it has a source subdirectory and Package otherwise. Every query rescans the disk, so
 * haveSolutions, solutionExists and the filtered list reflect the directory at call time.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 方案目录（主目录下的solutions）中的每个子目录为一个方案，每次调用时扫描
 */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {

	@Override
	public boolean haveSolutions() {
		return !getSolutions().isEmpty();
	}

	@Override
	public List<SolutionDefinition> getSolutions() {
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
		// A missing or unreadable directory makes listFiles return null, which yields an empty
		// list; plain files are skipped.
		File[] solutionDirs = solutionLocator.getSolutionsDir().listFiles();
		if (solutionDirs != null) {
			for (File solutionDir : solutionDirs) {
				if (solutionDir.isDirectory()) {
					String solutionName = solutionDir.getName();
					solutions.add(new SolutionDefinition(solutionName, solutionLocator.getSolutionSourceRootDir(solutionName).isDirectory()
							? SolutionDeploymentMode.Source : SolutionDeploymentMode.Package));
				}
			}
		}
		return solutions;
	}

	@Override
	public List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode) {
		List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
		for (SolutionDefinition solution : getSolutions()) {
			if (solution.getDeploymentMode() == mode) {
				solutions.add(solution);
			}
		}
		return solutions;
	}

	@Override
	public SolutionDefinition getSolution(String solutionName) {
		for (SolutionDefinition solution : getSolutions()) {
			// Example: with solutions/sol present, getSolution("sol") returns it, while "Sol"
			// gives null because the comparison is case-sensitive.
			if (solution.getSolutionName().equals(solutionName)) {
				return solution;
			}
		}
		return null;
	}

	@Override
	public boolean solutionExists(String solutionName) {
		return getSolution(solutionName) != null;
	}
}
