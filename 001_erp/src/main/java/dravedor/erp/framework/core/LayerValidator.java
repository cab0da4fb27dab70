package dravedor.erp.framework.core;

/**
 * 层的合法性验证器
 * 
 */
public interface LayerValidator {

	/**
	 * 验证层名是否为合法的层名
	 * 
	 * @param layer
	 *            层名
	 */
	void validate(String layer);
}
