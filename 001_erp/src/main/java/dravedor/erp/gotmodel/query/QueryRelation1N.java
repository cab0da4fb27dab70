/*
 * Cardinality between a joined query table and its parent.
 */
package dravedor.erp.gotmodel.query;

/**
 * 连接表与父表的对应关系
 */
public enum QueryRelation1N
{
    ManyToOne, OneToMany
}
