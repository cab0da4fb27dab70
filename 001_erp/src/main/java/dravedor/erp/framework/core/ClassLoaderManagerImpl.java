/*
 * Builds a LayerClassLoader for every layer in the chain and looks them up by name, with each
 * loader delegating to the loader of the layer below. init must run after the layer chain is set,
 * because it starts from getRootLayer and walks upward.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClassLoaderManagerImpl implements ClassLoaderManager {

	/**
	 * Stays empty before init runs, so lookups made then return null.
	 */
	private Map<String, LayerClassLoader> layerClassLoaders = new HashMap<String, LayerClassLoader>();

	/**
	 * 从最底层向上为层链的每个层构建类加载器，最底层的父加载器为框架类的加载器
	 */
	public void init() {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		ClassLoader parent = ClassLoaderManagerImpl.class.getClassLoader();
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (layer != null) {
			LayerClassLoader loader = new LayerClassLoader(layer.getLayerName(), new File(layer.getLayerBinaryDir()), parent);
			layerClassLoaders.put(layer.getLayerName(), loader);
			// With root A below B, B's loader gets A's loader as its parent, and A's loader gets
			// the framework loader.
			parent = loader;
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
	}

	@Override
	public LayerClassLoader getLayerClassLoader(String layerName) {
		return layerClassLoaders.get(layerName);
	}

	@Override
	public LayerClassLoader getCurrentLayerClassLoader() {
		return getLayerClassLoader(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
	}
}
