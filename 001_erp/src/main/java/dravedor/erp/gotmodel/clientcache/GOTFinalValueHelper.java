/*
 * Resolves the effective value of a property on GOT model XML elements by following reference
 * properties into other entity files across the layer chain. A property's own Value wins.
 * Otherwise getInheritedProperty tries the ExtendsDataType reference, then EnumType, recursing
 * through getFinalProperty so chains of any depth are followed. Entities are located by re-reading
 * every XML file in the matching got folder of each layer, current layer first. Nothing is cached,
 * so each lookup parses files from disk.
 */
package dravedor.erp.gotmodel.clientcache;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOT_Node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * GOT节点属性的最终值：节点自己不设置时，沿扩展数据类型（ExtendsDataType）或枚举（EnumType）找到设置它的地方；
 * 报表项沿其数据字段（DataField）找到表字段。节点是GOT模型文件的dom4j元素。
 */
public class GOTFinalValueHelper {

	/**
	 * 属性继承的值（不看节点自己的值）：沿ExtendsDataType、再沿EnumType所指实体找到设置它的地方；没有时为""
	 */
	public static String getFinalValue(Element item, String propertyName) {
		// The item's own Value is skipped on purpose, so this reports what the item would get if
		// it set nothing itself.
		return getValue(getInheritedProperty(item, propertyName));
	}

	/**
	 * 报表项属性继承的值：其数据字段（DataField）所指表字段的值，字段自己没有设置时为字段继承的值；没有时为""
	 */
	public static String getReprotFinalValue(Element item, String propertyName) {
		Element dataField = GOT_Node.getProperty(item, "DataField");
		// refentityid names the table entity and refinnerid names the field node inside it. A
		// missing reference yields "".
		Element table = dataField == null ? null : getEntity(EntityType.Table, dataField.attributeValue("refentityid"));
		Element field = table == null ? null
				: (Element) table.selectSingleNode(String.format("//*[@id='%s']", dataField.attributeValue("refinnerid")));
		return field == null ? "" : getValue(getFinalProperty(field, propertyName));
	}

	/**
	 * 设置了值的属性元素：节点自己的，否则为继承的；都没有时为null
	 */
	public static Element getFinalProperty(Element item, String propertyName) {
		Element property = GOT_Node.getProperty(item, propertyName);
		// An empty Value counts as unset, so inheritance takes over. For example, if a field has
		// Label "" and its ExtendsDataType has Label "Qty", the data type's element is returned.
		return hasValue(property) ? property : getInheritedProperty(item, propertyName);
	}

	/**
	 * 层链上id为entityId的实体的根元素，由当前层往下找，先找到的（上层的）优先；找不到为null
	 */
	public static Element getEntity(EntityType entityType, String entityId) {
		// Files come ordered from the current layer downward, so an upper layer's copy of an
		// entity shadows lower ones with the same id. entityId must not be null, since equals is
		// called on it.
		for (File file : getEntityFiles(entityType)) {
			Element entity = read(file).getRootElement();
			if (entityId.equals(entity.attributeValue("id"))) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 层链上该类型的全部实体文件，由当前层到最底层
	 */
	public static List<File> getEntityFiles(EntityType entityType) {
		List<File> entityFiles = new ArrayList<File>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayersFromCurrent()) {
			// listFiles gives null when the folder doesn't exist in that layer, and such layers
			// are skipped.
			File[] files = new File(layer.getLayerModelDir(), "got/" + getEntityFolder(entityType)).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				if (file.getName().endsWith(".xml")) {
					entityFiles.add(file);
				}
			}
		}
		return entityFiles;
	}

	/**
	 * 实体类型在got目录下的文件夹（同LayeredGOTEntityManagerForSolutionsImpl.isEntityInLayer）
	 */
	private static String getEntityFolder(EntityType entityType) {
		switch (entityType) {
		case DataType:
			return "datadictionary/datatypes";
		case Enum:
			return "datadictionary/enums";
		case Table:
			return "datadictionary/tables";
		default:
			// Only data types, enums and tables have folders here. Any other type stops the lookup
			// with an exception.
			throw new ERPException(String.format("不支持的GOT实体类型：%s", entityType));
		}
	}

	/**
	 * 读取GOT模型文件，不保留元素间的空白（改写后重新缩进）
	 */
	public static Document read(File file) {
		SAXReader reader = new SAXReader();
		// Merging adjacent text and stripping whitespace-only text means elementText returns the
		// Value content without indentation noise.
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);
		try {
			return reader.read(file);
		} catch (DocumentException e) {
			throw new ERPException("读取GOT模型文件出错：" + file.getAbsolutePath(), e);
		}
	}

	/**
	 * 继承的属性元素：沿ExtendsDataType所指的数据类型，再沿EnumType所指的枚举，找到设置了该属性的节点；没有时为null
	 */
	private static Element getInheritedProperty(Element item, String propertyName) {
		Element property = getRefEntityProperty(item, "ExtendsDataType", EntityType.DataType, propertyName);
		// The ExtendsDataType chain is tried first. EnumType is consulted only when that chain
		// yields nothing.
		return property != null ? property : getRefEntityProperty(item, "EnumType", EntityType.Enum, propertyName);
	}

	private static Element getRefEntityProperty(Element item, String refPropertyName, EntityType entityType, String propertyName) {
		Element ref = GOT_Node.getProperty(item, refPropertyName);
		// An unset reference ends the chain, which is where the recursion stops.
		if (!hasValue(ref)) {
			return null;
		}
		Element entity = getEntity(entityType, ref.attributeValue("refentityid"));
		// The call recurses through getFinalProperty. A data type extending another data type is
		// walked until some level has a Value.
		return entity == null ? null : getFinalProperty(entity, propertyName);
	}

	private static String getValue(Element property) {
		// elementText("Value") returns null if the element has no Value child. Elements returned
		// by getFinalProperty always have a non-empty Value.
		return property == null ? "" : property.elementText("Value");
	}

	private static boolean hasValue(Element property) {
		return property != null && property.elementText("Value") != null && !property.elementText("Value").equals("");
	}
}
