/*
 * Immutable pair of a solution's name and its deployment mode, produced by
 * SolutionDefinitionManagerImpl from the solutions directory.
 */
package dravedor.erp.framework.core.solution;

/**
 * 一个业务方案，方案名也是其Java包名的前缀
 */
public class SolutionDefinition {

	private String solutionName;
	private SolutionDeploymentMode deploymentMode;

	public SolutionDefinition(String solutionName, SolutionDeploymentMode deploymentMode) {
		this.solutionName = solutionName;
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
