/*
 * Index item sort direction; an unset value is read as ASC.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 索引项的排序方向
 */
public enum GOT_Property_SortOrder {
	ASC, DESC
}
