/*
 * Lists solutions, filters them by deployment mode, finds one by name or tests whether it exists.
 */
package dravedor.erp.framework.core.solution;

import java.util.List;

/**
 * 系统中的业务方案
 */
public interface SolutionDefinitionManager {

	boolean haveSolutions();

	List<SolutionDefinition> getSolutions();

	List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode);

	/**
	 * 返回指定名称的方案，不存在时返回null
	 */
	SolutionDefinition getSolution(String solutionName);

	boolean solutionExists(String solutionName);
}
