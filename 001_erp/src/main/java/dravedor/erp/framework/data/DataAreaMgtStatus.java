/*
 * Management state of a data area: enabled for use, or disabled.
 */
package dravedor.erp.framework.data;

public enum DataAreaMgtStatus {
	/**
	 * 账套已激活
	 */
	Active,
	
	/**
	 * 账套已禁用
	 */
	Disabled 
}
