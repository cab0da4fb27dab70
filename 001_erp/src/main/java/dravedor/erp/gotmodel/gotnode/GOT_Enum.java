/*
 * Reads an enum model element and wraps each EnumItems/EnumItem child once, at construction.
 * Callers find an item by its label, which falls back to the item's Name when Label is blank.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 枚举
 */
public class GOT_Enum extends GOT_Entity {

	private final List<GOT_EnumItem> enumItems = new ArrayList<GOT_EnumItem>();

	public GOT_Enum(Element element) {
		super(element);
		for (Element item : getChildElements("EnumItems", "EnumItem")) {
			enumItems.add(new GOT_EnumItem(item));
		}
	}

	/**
	 * 按枚举标签查找枚举值，找不到时为null
	 */
	public GOT_EnumItem getEnumItemByLabel(String label) {
		// Linear scan where the first match wins; getLabel never returns null, so a null label
		// argument finds nothing.
		for (GOT_EnumItem item : enumItems) {
			if (item.getLabel().equals(label)) {
				return item;
			}
		}
		return null;
	}

	public static class GOT_EnumItem extends GOT_Node {

		GOT_EnumItem(Element element) {
			super(element);
		}

		public int getValue() {
			// A missing or empty Value reads as 0.
			return getIntValue("Value");
		}
	}
}
