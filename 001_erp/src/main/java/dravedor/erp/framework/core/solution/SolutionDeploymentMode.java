/*
 * Assigned to each SolutionDefinition by SolutionDefinitionManagerImpl while scanning.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案的部署模式：存在source目录时为源码部署，否则为打包部署
 */
public enum SolutionDeploymentMode {
	Source, Package
}
