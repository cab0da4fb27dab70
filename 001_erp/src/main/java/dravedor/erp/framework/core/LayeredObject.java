package dravedor.erp.framework.core;

/**
 * 标记受层控制的模型类
 */
public interface LayeredObject {
}
