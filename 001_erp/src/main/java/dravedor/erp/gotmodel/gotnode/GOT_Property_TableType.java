/*
 * Values of a table's TableType property, matched by exact constant name.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表类型：SingleParm为只能有一条记录的参数表，Aggregate为聚集表
 */
public enum GOT_Property_TableType {
	Regular, SingleParm, Aggregate
}
