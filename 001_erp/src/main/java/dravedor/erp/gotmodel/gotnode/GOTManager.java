/*
 * Read access to GOT model entities by name or id, plus a list of all tables. The implementation
 * resolves layer overrides.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

/**
 * GOT模型：按名称或id读取层链中的实体文件，上层的文件优先。
 */
public interface GOTManager {

	/**
	 * 按名称取entityClass类的实体，找不到时为null
	 */
	<T> T getEntityByName(Class<T> entityClass, String entityName);

	/**
	 * 按id取实体，找不到时为null
	 */
	<T> T getEntity(Class<T> entityClass, String entityId);

	GOT_Entity getEntity(String entityId);

	GOT_Form getForm(String formId);

	GOT_Table getTable(String tableId);

	/**
	 * 所有的表
	 */
	List<GOT_Table> getTables();
}
