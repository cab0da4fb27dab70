/*
 * Holds the element name used for report entities in model files.
 */
package client.gongqi.designer.got.node;

/**
 * GOT实体的元素名
 */
public class NodeType {

	public static final String REPORT = "Report";
}
