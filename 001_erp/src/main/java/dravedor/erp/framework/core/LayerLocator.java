/*
 * Gives a layer's folders by name, each under getLayersDir in a subfolder named after the layer:
 * binary, model and source.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 按层名定位层的各个目录
 */
public interface LayerLocator {

	/**
	 * 层的根目录：配置项dravedor.framework.core.layers.basepath，未配置时为主目录下的layers
	 */
	File getLayersDir();

	File getLayerBinaryDir(String layerName);

	File getLayerModelDir(String layerName);

	/** binary/lib */
	File getLayerLibDir(String layerName);

	/** binary/classes */
	File getLayerClassesDir(String layerName);

	/** 源码根目录source */
	File getLayerSourceRootDir(String layerName);

	/** Java包的根目录source/src */
	File getLayerSourceDir(String layerName);
}
