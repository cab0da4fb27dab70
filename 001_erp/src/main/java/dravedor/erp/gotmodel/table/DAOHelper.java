/*
 * Runs HQL on the current GOTDravedorSession's stateless session and then prepares the results.
 * Every DravedorRecord in a row, including records inside Object[] tuples, gets doOpenFieldFormat,
 * and also enableForUpdate when a transaction is open. The typed getRecordList overloads both end
 * in getList.
 */
package dravedor.erp.gotmodel.table;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;

/**
 * 在当前DravedorSession中执行HQL查询
 */
public class DAOHelper {

	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClass, String hql) {
		// Offset 0 and limit 0 mean: start at the first row and set no limit.
		return getRecordList(recordClass, hql, 0, 0);
	}

	@SuppressWarnings("unchecked")
	public static <T extends DravedorRecord> List<T> getRecordList(Class<T> recordClass, String hql,
			int firstResult, int maxResults) {
		return (List<T>) getList(hql, null, firstResult, maxResults);
	}

	/**
	 * 返回结果列表；maxResults为0时不限条数。读出的记录按字段属性格式化，在事务中读出的记录可更新。
	 */
	public static Object getList(String hql, Map<String, Object> params, int firstResult, int maxResults) {
		GOTDravedorSession session = GOTDravedorSession.current();
		Query query = session.statelessSession().createQuery(hql);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				query.setParameter(param.getKey(), param.getValue());
			}
		}
		// For example, firstResult 20 with maxResults 10 returns rows 21 to 30.
		query.setFirstResult(firstResult);
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
		List<?> list = query.list();
		// Read once, before the loop, so records read outside a transaction stay read-only.
		boolean forUpdate = session.existsTransaction();
		for (Object row : list) {
			// A projection gives an Object[] for each row, while a single-entity query gives the
			// entity itself; wrapping the entity lets both cases share the loop below.
			Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
			for (Object value : values) {
				if (value instanceof DravedorRecord) {
					DravedorRecord record = (DravedorRecord) value;
					record.doOpenFieldFormat();
					if (forUpdate) {
						record.enableForUpdate();
					}
				}
			}
		}
		return list;
	}
}
