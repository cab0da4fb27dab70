package dravedor.erp.framework.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 解析系统的层链
 */
public interface LayerResolver {

	/**
	 * 解析层根目录下的所有层，返回从最上层到最底层排列的层链
	 */
	List<LayerDefination> resolveLayers(String layersPath) throws IOException;

	/**
	 * 在临时目录下构建方案层（app）
	 */
	Path makeSolutionLayerDir();

	/**
	 * 在临时目录下构建方案扩展层（ext）
	 */
	Path makeExntensionLayerDir();

	/**
	 * 解析一个层目录
	 */
	LayerDefination resolveLayer(String layerPath) throws IOException;
}
