/*
 * Computes every path from getLayersDir, which reads the configuration on each call, so nothing is
 * cached. For layer sys with the default root under home /h, getLayerClassesDir gives
 * /h/layers/sys/binary/classes.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocatorImpl implements LayerLocator {

	@Override
	public File getLayersDir() {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		String path = environment.getConfiguration().getSection("general-configuration").getProperty("dravedor.framework.core.layers.basepath");
		// A configured base path is used as written, so a relative one is resolved against the
		// working directory.
		return path != null ? new File(path) : new File(environment.getDravedorDir(), "layers");
	}

	@Override
	public File getLayerBinaryDir(String layerName) {
		return new File(getLayersDir(), layerName + "/binary");
	}

	@Override
	public File getLayerModelDir(String layerName) {
		return new File(getLayersDir(), layerName + "/model");
	}

	@Override
	public File getLayerLibDir(String layerName) {
		return new File(getLayerBinaryDir(layerName), "lib");
	}

	@Override
	public File getLayerClassesDir(String layerName) {
		return new File(getLayerBinaryDir(layerName), "classes");
	}

	@Override
	public File getLayerSourceRootDir(String layerName) {
		return new File(getLayersDir(), layerName + "/source");
	}

	@Override
	public File getLayerSourceDir(String layerName) {
		return new File(getLayerSourceRootDir(layerName), "src");
	}
}
