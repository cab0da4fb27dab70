/*
 * Builds the layer description as a dom4j document and writes it, pretty-printed, to Layer.xml in
 * the model directory, replacing any file already there.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 写出LayerResolverImpl所读取的Layer.xml：
 * &lt;layer&gt;&lt;name/&gt;&lt;version/&gt;&lt;frameworkVersion/&gt;&lt;lowerLayer/&gt;&lt;lowerLayerVersion/&gt;&lt;enableSpec/&gt;&lt;/layer&gt;，
 * 最底层的lowerLayer为空
 */
public class LayerDefinerImpl implements LayerDefiner {

	@Override
	public void defineLayer(String modelDir, String layerName, String layerVersion, String lowerLayer, String lowerLayerVersion, boolean enableSpec) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("layer");
		root.addElement("name").setText(layerName);
		root.addElement("version").setText(layerVersion);
		// The framework version written is always the running one, never a parameter.
		root.addElement("frameworkVersion").setText(FrameworkVersion.getInstance().getVersion());
		// Null lower-layer values are written as empty text, which is how the root layer is
		// marked.
		root.addElement("lowerLayer").setText(lowerLayer == null ? "" : lowerLayer);
		root.addElement("lowerLayerVersion").setText(lowerLayerVersion == null ? "" : lowerLayerVersion);
		root.addElement("enableSpec").setText(String.valueOf(enableSpec));

		// The model directory must already exist. Try-with-resources closes the stream even when
		// writing fails.
		try (FileOutputStream out = new FileOutputStream(new File(modelDir, "Layer.xml"))) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		}
	}
}
