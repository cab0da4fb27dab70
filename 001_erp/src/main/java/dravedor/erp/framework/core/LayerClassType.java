/*
 * Chooses which relative class name pattern LayerClassLocatorImpl builds for an entity.
 */
package dravedor.erp.framework.core;

/**
 * 层中实体类的种类
 */
public enum LayerClassType {
	Table, Form, Report, DataType
}
