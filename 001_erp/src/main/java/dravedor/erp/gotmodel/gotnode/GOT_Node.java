/*
 * Base wrapper over one dom4j element from a model file. Values live in Properties/Property
 * children keyed by their Name text, so each getter scans that list, trims the Value text and
 * converts it. Missing values come back as "", 0, false or null instead of throwing. Reference
 * properties carry refentityid and refinnerid attributes, which are resolved through the
 * GOTManager from ObjectContainer each time they are read. Plural collections are read from a
 * container element such as Fields holding Field children.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT模型文件中的一个节点：id属性、Properties下的属性及复数容器中的子节点。
 */
public abstract class GOT_Node {

	/**
	 * Backing element; every getter reads it afresh on each call, and nothing is cached.
	 */
	protected final Element element;

	protected GOT_Node(Element element) {
		this.element = element;
	}

	public String getId() {
		return element.attributeValue("id");
	}

	public String getName() {
		return getPropertyValue("Name");
	}

	/**
	 * 标签，未设置时为名称
	 */
	public String getLabel() {
		String label = getPropertyValue("Label");
		// Example: with Label blank and Name "CustName", this gives "CustName".
		return StringHelper.isBlank(label) ? getName() : label;
	}

	/**
	 * 名为name的Property元素，不存在时为null
	 */
	protected Element getProperty(String name) {
		return getProperty(element, name);
	}

	/**
	 * 节点（GOT模型文件的dom4j元素）下名为name的Property元素，不存在时为null
	 */
	@SuppressWarnings("unchecked")
	public static Element getProperty(Element node, String name) {
		Element properties = node.element("Properties");
		if (properties == null) {
			return null;
		}
		// The first Property whose Name child text equals name wins; any later duplicates are
		// ignored.
		for (Element property : (List<Element>) properties.elements("Property")) {
			if (name.equals(property.elementText("Name"))) {
				return property;
			}
		}
		return null;
	}

	/**
	 * 属性值，不存在时为""
	 */
	protected String getPropertyValue(String name) {
		return getPropertyValue(element, name);
	}

	static String getPropertyValue(Element node, String name) {
		Element property = getProperty(node, name);
		// A Property that has no Value child also yields "".
		if (property == null || property.elementText("Value") == null) {
			return "";
		}
		// Trimming means whitespace around a value in the model never becomes part of the value.
		return property.elementText("Value").trim();
	}

	protected boolean getBooleanValue(String name) {
		return Boolean.parseBoolean(getPropertyValue(name));
	}

	protected int getIntValue(String name) {
		String value = getPropertyValue(name);
		// Empty gives 0; any other non-integer text, for example "1.5", throws
		// NumberFormatException.
		return "".equals(value) ? 0 : Integer.parseInt(value);
	}

	protected <E extends Enum<E>> E getEnumValue(Class<E> enumClass, String name) {
		String value = getPropertyValue(name);
		// Empty gives null; otherwise the text must match a constant name exactly, case included.
		return "".equals(value) ? null : Enum.valueOf(enumClass, value);
	}

	/**
	 * 属性的refentityid/refinnerid，未设置时为null
	 */
	protected String getRefEntityId(String name) {
		return getRefAttribute(name, "refentityid");
	}

	protected String getRefInnerId(String name) {
		return getRefAttribute(name, "refinnerid");
	}

	private String getRefAttribute(String name, String attribute) {
		Element property = getProperty(name);
		String value = property == null ? null : property.attributeValue(attribute);
		// Blank attribute values collapse to null, so callers only need to test for null.
		return StringHelper.isBlank(value) ? null : value;
	}

	/**
	 * 属性引用的实体，未引用时为null
	 */
	protected GOT_Entity getRefEntity(String name) {
		String entityId = getRefEntityId(name);
		// The entity is fetched from GOTManager on every call.
		return entityId == null ? null : ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
	}

	/**
	 * 属性引用的表字段（refentityid为表id，refinnerid为字段id），未引用时为null
	 */
	protected GOT_Table.TableField getRefTableField(String name) {
		String tableId = getRefEntityId(name);
		if (tableId == null) {
			return null;
		}
		// Precondition: refentityid must name a table that GOTManager knows, because its result is
		// used directly; the field is then matched on the refinnerid id.
		return ObjectContainer.getInstance(GOTManager.class).getTable(tableId).getTableField(getRefInnerId(name));
	}

	/**
	 * 按id查找节点，找不到时为null
	 */
	static <N extends GOT_Node> N findById(List<N> nodes, String id) {
		for (N node : nodes) {
			// id is the receiver of equals, so it must not be null; nodes without an id attribute
			// never match.
			if (id.equals(node.getId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 复数容器下的子元素，如Fields/Field
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getChildElements(String container, String child) {
		Element parent = element.element(container);
		// A missing container gives a new empty list, so loops need no null check; otherwise this
		// returns the container's children with that name, in document order.
		return parent == null ? new ArrayList<Element>() : (List<Element>) parent.elements(child);
	}
}
