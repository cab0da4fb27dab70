/*
 * Returns help text for a property name. Six built-in audit properties get fixed texts; any other
 * name is looked up in the XML resource named by type. In that document, the first node matched by
 * the XPath path whose Name child equals the property supplies its Describtion child. No match, or
 * any exception, yields the empty string.
 */
package info.dravedor.got.help;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class GOTPPHelpUtil {

	public static String getPPHelpText(String type, String path, String propertyName) {
		String value = "";
		try {

			switch (propertyName) {
			case "CreatedBy":
				return "节点创建人：节点在创建的时候自动生成";
			case "CreatedDate":
				return "节点创建日期，格式yyyy-MM-dd，不可修改，节点在创建的时候自动生成";
			case "CreatedTime":
				return "节点创建时间，格式HH:mm:ss，不可修改，节点在创建的时候自动生成";
			case "ModifiedBy":
				return "节点修改人：节点在修改的时候自动生成";
			case "ModifiedDate":
				return "节点修改日期，格式yyyy-MM-dd，不可修改，节点在修改保存的时候自动生成";
			case "ModifiedTime":
				return "节点修改时间，格式HH:mm:ss，不可修改，节点在修改保存的时候自动生成";
			default:
				break;
			}

			Document document;
			// A name with no leading slash, such as type + ".xml", is resolved relative to this
			// class's package.
			try (InputStream inputStream = GOTPPHelpUtil.class.getResourceAsStream(type + ".xml")) {
				SAXReader reader = new SAXReader();
				document = reader.read(inputStream);
			}
			Element root = document.getRootElement();

			List<Element> links = root.selectNodes(path);
			for (Element link : links) {
				if (link.elementText("Name").equals(propertyName)) {
					return link.elementText("Describtion");
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return value;

	}
}
