/*
 * Builds SolutionExtensionDefinitions by listing the extensions directory from
 * SolutionExtensionLocator and pairing each subdirectory with the same-named solution from
 * SolutionDefinitionManager. Nothing is cached: the filtered list, the name lookup and
 * haveSolutionExtensions all call getSolutionExtensions and rescan the disk, so results follow
 * directory changes at once.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扩展目录（主目录下的extensions）中的每个子目录为同名方案的扩展，每次调用时扫描
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {

	@Override
	public boolean haveSolutionExtensions() {
		return !getSolutionExtensions().isEmpty();
	}

	@Override
	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<SolutionExtensionDefinition>();
		// listFiles returns null when the directory is missing or unreadable, which yields an
		// empty list; the order of entries is not specified.
		File[] extensionDirs = solutionExtensionLocator.getSolutionExtensionsDir().listFiles();
		if (extensionDirs != null) {
			for (File extensionDir : extensionDirs) {
				if (extensionDir.isDirectory()) {
					String solutionName = extensionDir.getName();
					// Example: if extensions/sol/source is a directory the mode is Source, with
					// only extensions/sol/lib it is Package; the SolutionDefinition is null when
					// no solution sol exists.
					solutionExtensions.add(new SolutionExtensionDefinition(solutionName, solutionDefinitionManager.getSolution(solutionName),
							solutionExtensionLocator.getSolutionExtensionSourceRootDir(solutionName).isDirectory()
									? SolutionExtensionDeploymentMode.Source : SolutionExtensionDeploymentMode.Package));
				}
			}
		}
		return solutionExtensions;
	}

	@Override
	public List<SolutionExtensionDefinition> getSolutionExtensions(SolutionExtensionDeploymentMode mode) {
		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<SolutionExtensionDefinition>();
		for (SolutionExtensionDefinition solutionExtension : getSolutionExtensions()) {
			if (solutionExtension.getDeploymentMode() == mode) {
				solutionExtensions.add(solutionExtension);
			}
		}
		return solutionExtensions;
	}

	@Override
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		for (SolutionExtensionDefinition solutionExtension : getSolutionExtensions()) {
			// A null name never matches, so null is returned.
			if (solutionExtension.getSolutionName().equals(solutionName)) {
				return solutionExtension;
			}
		}
		return null;
	}
}
