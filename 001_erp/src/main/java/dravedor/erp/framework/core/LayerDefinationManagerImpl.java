/*
 * Holds the resolved chain, ordered from top to bottom, and the chosen current layer; setLayers
 * must run first. Each lookup by name is a linear scan that returns the first match.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;

public class LayerDefinationManagerImpl implements LayerDefinationManager {

	/** 从最上层到最底层 */
	private List<LayerDefination> layers = new ArrayList<LayerDefination>();
	/**
	 * Either the configured layer or the top layer, fixed when setLayers runs.
	 */
	private LayerDefination currentLayer;

	/**
	 * 设置层链（LayerResolver.resolveLayers的结果，最上层为第0项），并确定当前层
	 */
	public void setLayers(List<LayerDefination> layers) {
		String current = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration").getProperty("dravedor.framework.core.layer.current");
		this.layers = layers;
		// With no configured name, an empty list makes get(0) throw. A configured name that is not
		// in the list gives null and the WARN below.
		this.currentLayer = current == null ? layers.get(0) : getLayer(current);
		if (currentLayer == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("配置的当前层%s不存在于层链中！", current));
		}
	}

	@Override
	public LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : layers) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		return null;
	}

	@Override
	public boolean layerExists(String layerName) {
		return getLayer(layerName) != null;
	}

	@Override
	public LayerDefination getCurrentLayer() {
		return currentLayer;
	}

	@Override
	public LayerDefination getRootLayer() {
		return layers.isEmpty() ? null : layers.get(layers.size() - 1);
	}

	@Override
	public List<LayerDefination> getLayersFromCurrent() {
		// With layers [C, B, A] and current layer B, this returns [B, A], a view backed by the
		// stored list.
		return layers.subList(layers.indexOf(currentLayer), layers.size());
	}
}
