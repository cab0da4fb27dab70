package dravedor.erp.framework.core;

import java.io.IOException;

/**
 * 生成层的描述文件Layer.xml
 */
public interface LayerDefiner {

	/**
	 * 在模型目录modelDir下写入层的描述文件Layer.xml
	 */
	void defineLayer(String modelDir, String layerName, String layerVersion, String lowerLayer, String lowerLayerVersion, boolean enableSpec) throws IOException;
}
