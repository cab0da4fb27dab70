package dravedor.designer.services;

/**
 * 组件数据类型的服务：把在数据类型自己的文件里做的修改，带到层链上扩展该类型的表字段
 */
public interface ComponentDataTypeService {

	/**
	 * 字段对该类型的引用改为类型的新名称
	 */
	void rename(String dataTypeId);

	/**
	 * 字段的arrayItem副本及引用它的索引项，由原名origName改为类型里该arrayItem的新名称
	 */
	void renameItem(String dataTypeId, String arrayItemId, String origName);

	/**
	 * 把类型的该arrayItem加到每个字段的arrayItem副本里
	 */
	void addItem(String dataTypeId, String arrayItemId);

	/**
	 * 字段的arrayItem副本按类型里的顺序排列
	 */
	void changeItemOrder(String dataTypeId);
}
