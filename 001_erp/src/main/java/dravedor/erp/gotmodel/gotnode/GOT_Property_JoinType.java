/*
 * Join types read from a join data source's JoinType property, matched by exact name.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 窗体连接数据源的连接类型
 */
public enum GOT_Property_JoinType {
	Passive, Delayed, Active, InnerJoin, LeftJoin, ExistJoin, NotExistJoin
}
