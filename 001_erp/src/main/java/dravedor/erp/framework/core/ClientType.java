/*
 * Lists the two client kinds, H5 and Unkown.
 */
package dravedor.erp.framework.core;

/**
 * 客户端类型
 */
public enum ClientType {
	/**
	 * 浏览器（请求带有HTTP会话）
	 */
	H5,
	Unkown
}
