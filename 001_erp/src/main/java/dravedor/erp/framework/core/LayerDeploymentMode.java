/*
 * Stored on each LayerDefination and read back through getDeploymentMode.
 */
package dravedor.erp.framework.core;

/**
 * 层的部署模式：源码（model下的Layer.xml及got目录）或打包（model下的一个.got文件）
 */
public enum LayerDeploymentMode {
	Source, Package
}
