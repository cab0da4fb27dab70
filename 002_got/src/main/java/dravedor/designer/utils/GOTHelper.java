/*
 * Reads a property straight off the given node through GOT_Node.getProperty and returns the text
 * of its Value child.
 */
package dravedor.designer.utils;

import dravedor.erp.gotmodel.gotnode.GOT_Node;

import org.dom4j.Element;

/**
 * 设计器读取GOT模型文件节点的工具
 */
public class GOTHelper {

	/**
	 * 节点自己的属性值（Properties/Property[Name]的Value）；没有该属性时为null
	 */
	public static String getPropertyValue(Element item, String propertyName) {
		Element property = GOT_Node.getProperty(item, propertyName);
		return property == null ? null : property.elementText("Value");
	}
}
