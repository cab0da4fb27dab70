/*
 * Values of a table's RecordCM property, matched by exact constant name.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表记录创建、修改信息的方式：Session仅记会话，DateTimeBy记日期、时间和用户，DateTimeBySession两者都记，None不记
 */
public enum GOT_Property_RecordCM {
	None, Session, DateTimeBy, DateTimeBySession
}
