/*
 * Set on each SolutionExtensionDefinition by SolutionExtensionDefinitionManagerImpl while
 * scanning.
 */
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展的部署模式：存在source目录时为源码部署，否则为打包部署
 */
public enum SolutionExtensionDeploymentMode {
	Source, Package
}
