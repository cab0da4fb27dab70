/*
 * Converts table names, or record classes through their entity names, into the names used in
 * Hibernate mappings.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

/**
 * 表名、记录类对应的Hibernate实体名（hbm的entity-name）
 */
public class MappingUtils {

	/**
	 * 表名中的"."换为"_"，如sol.Customer为sol_Customer
	 */
	public static String getMappingEntityName(String tableName) {
		return tableName.replace('.', '_');
	}

	public static String getMappingEntityName(Class<?> recordClass) {
		// The class is first resolved to a name by LayeredGOTEntityManager, then its dots are
		// replaced as above.
		return getMappingEntityName(ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass));
	}
}
