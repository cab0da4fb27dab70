package dravedor.erp.gotmodel.core;

/**
 * GOT实体类型，实体ID的前两位：10 Enum、20 DataType、30 Table、40 Form、50 MenuItem、60 Menu、73 Report、80 Class。
 * 模型文件的根元素以此命名。
 */
public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Report, Class
}
