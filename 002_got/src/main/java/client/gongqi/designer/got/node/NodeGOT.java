/*
 * Finds a model node's entity by walking parent links up to the root element; a node without a
 * parent returns itself.
 */
package client.gongqi.designer.got.node;

import org.dom4j.Element;

/**
 * GOT模型文件节点的工具
 */
public class NodeGOT {

	/**
	 * 节点所属的实体：节点所在树的根元素（GOT模型文件的根元素即实体）
	 */
	public static Element getEntity(Element item) {
		Element entity = item;
		while (entity.getParent() != null) {
			entity = entity.getParent();
		}
		return entity;
	}
}
