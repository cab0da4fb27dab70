/*
 * Contract for writing a layer's Java resources into a target directory.
 */
package dravedor.erp.framework.core;

import java.io.File;

public interface LayerSourcePacker {

	void packLayerSource(String layer,File targetPath);
}
