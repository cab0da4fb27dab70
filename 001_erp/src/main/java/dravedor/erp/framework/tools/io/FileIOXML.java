/*
 * Loads an XML file into a dom4j Document and returns null instead of throwing when the file is
 * absent or unreadable.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.logging.Logger;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * XML文件读取
 */
public class FileIOXML {

	private static Logger log = Logger.getLogger(FileIOXML.class);

	/**
	 * 读取XML文件，文件不存在或无法解析时返回null
	 */
	public static Document loadDocument(String path) {
		File file = new File(path);
		// A missing path and a directory both fail isFile, so neither reaches the parser.
		if (!file.isFile()) {
			return null;
		}
		try {
			return new SAXReader().read(file);
		} catch (Exception e) {
			// The parse failure is logged as a warning with its cause, and callers only see null.
			log.warn(String.format("读取XML文件出错：%s", path), e);
			return null;
		}
	}
}
