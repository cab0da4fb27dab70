/*
 * Immutable value describing one solution extension: the extended solution's name, the matching
 * SolutionDefinition if any, and whether the extension is deployed as source or package.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.solution.SolutionDefinition;

/**
 * 一个方案的扩展包
 */
public class SolutionExtensionDefinition {

	/**
	 * The extension directory's name, kept even when no solution of that name exists.
	 */
	private String solutionName;
	private SolutionDefinition solutionDefinition;
	private SolutionExtensionDeploymentMode deploymentMode;

	public SolutionExtensionDefinition(String solutionName, SolutionDefinition solutionDefinition, SolutionExtensionDeploymentMode deploymentMode) {
		this.solutionName = solutionName;
		this.solutionDefinition = solutionDefinition;
		this.deploymentMode = deploymentMode;
	}

	/** 所扩展的方案名 */
	public String getSolutionName() {
		return solutionName;
	}

	/** 所扩展的方案，方案不存在时为null */
	public SolutionDefinition getSolutionDefinition() {
		return solutionDefinition;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
