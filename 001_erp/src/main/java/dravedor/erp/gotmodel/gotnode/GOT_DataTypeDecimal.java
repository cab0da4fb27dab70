/*
 * Wraps a decimal extended data type element; all behaviour comes from GOT_Entity.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * Decimal扩展数据类型
 */
public class GOT_DataTypeDecimal extends GOT_Entity {

	public GOT_DataTypeDecimal(Element element) {
		super(element);
	}
}
