/*
 * Base for root-node wrappers; adds nothing to GOT_Node's element accessors.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * GOT实体：一个模型文件的根节点。
 */
public class GOT_Entity extends GOT_Node {

	public GOT_Entity(Element element) {
		super(element);
	}
}
