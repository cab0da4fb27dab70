/*
 * Parses the XML configuration once, in the constructor, into a map of sections that hold trimmed
 * property values; after that, getSection only reads the map. A missing file gives an empty
 * configuration, and a parse failure becomes an ERPException that names the file.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 从配置文件读取的系统配置：
 * &lt;configuration&gt;&lt;section name="..."&gt;&lt;property name="KEY"&gt;VALUE&lt;/property&gt;&lt;/section&gt;&lt;/configuration&gt;
 */
public class ConfigurationImpl implements Configuration {

	private Map<String, Section> sections = new HashMap<String, Section>();

	/**
	 * 读取配置文件，文件不存在时为空配置
	 */
	@SuppressWarnings("unchecked")
	public ConfigurationImpl(File configFile) {
		// isFile is false for a directory as well as for an absent path, and both cases leave no
		// sections.
		if (!configFile.isFile()) {
			return;
		}
		try {
			Document doc = new SAXReader().read(configFile);
			for (Element sectionElement : (List<Element>) doc.getRootElement().elements("section")) {
				Section section = new Section();
				for (Element property : (List<Element>) sectionElement.elements("property")) {
					section.properties.put(property.attributeValue("name"), property.getTextTrim());
				}
				// A later section with the same name replaces an earlier one, and a repeated
				// property name inside a section does the same.
				sections.put(sectionElement.attributeValue("name"), section);
			}
		} catch (Exception e) {
			throw new ERPException(String.format("读取配置文件出错：%s", configFile.getAbsolutePath()), e);
		}
	}

	@Override
	public ConfigurationSection getSection(String name) {
		Section section = sections.get(name);
		// The empty Section is not stored, so each miss returns a new one whose properties all
		// read as null.
		return section == null ? new Section() : section;
	}

	private static class Section implements ConfigurationSection {

		private Map<String, String> properties = new HashMap<String, String>();

		@Override
		public String getProperty(String key) {
			return properties.get(key);
		}
	}
}
