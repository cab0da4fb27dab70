/*
 * Read-only view of the resolved layer chain, in which the current layer marks where downward
 * searches begin.
 */
package dravedor.erp.framework.core;

import java.util.List;

/**
 * 已解析的层链
 */
public interface LayerDefinationManager {

	/**
	 * 返回指定名称的层，不在层链中时返回null
	 */
	LayerDefination getLayer(String layerName);

	boolean layerExists(String layerName);

	/**
	 * 当前层：配置项dravedor.framework.core.layer.current指定的层，未配置时为最上层
	 */
	LayerDefination getCurrentLayer();

	/**
	 * 最底层
	 */
	LayerDefination getRootLayer();

	/**
	 * 当前层及其下各层，由当前层到最底层
	 */
	List<LayerDefination> getLayersFromCurrent();
}
