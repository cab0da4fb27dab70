/*
 * Gives access to each layer's class loader by name.
 */
package dravedor.erp.framework.core;

/**
 * 管理每个层的类加载器
 */
public interface ClassLoaderManager {

	LayerClassLoader getLayerClassLoader(String layerName);

	/**
	 * 当前层的类加载器
	 */
	LayerClassLoader getCurrentLayerClassLoader();
}
