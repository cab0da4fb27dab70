/*
 * Lists the solution extensions in the system, optionally filtered by deployment mode, or finds
 * one by solution name.
 */
package dravedor.erp.framework.core.extension;

import java.util.List;

/**
 * 系统中的方案扩展
 */
public interface SolutionExtensionDefinitionManager {

	boolean haveSolutionExtensions();

	List<SolutionExtensionDefinition> getSolutionExtensions();

	List<SolutionExtensionDefinition> getSolutionExtensions(SolutionExtensionDeploymentMode mode);

	/**
	 * 返回指定方案的扩展，不存在时返回null
	 */
	SolutionExtensionDefinition getSolutionExtension(String solutionName);
}
