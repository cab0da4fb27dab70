package dravedor.erp.framework.core;

/**
 * 查找层控制类在层链中最上层的实现类
 */
public interface LayerClassLocator {

	/**
	 * 返回类在当前层及其下层中最上层的同名覆盖类（包名中层名不同、类名相同），非层中的类返回其自身
	 */
	Class<?> getLayerClass(String className);

	/**
	 * 返回实体对应的最上层的类
	 */
	Class<?> getLayerClass(LayerClassType classType, String entityName);
}
