package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.hibernate.MappingUtils;

import java.util.List;

import org.hibernate.StatelessSession;
import org.hibernate.engine.SessionImplementor;

/**
 * 在当前DravedorSession的StatelessSession上写记录。
 */
public class DAOImpl implements DAO {

	/**
	 * recId为0时从表的recId计数器取新值；插入后recVersion为1，记录可更新
	 */
	@Override
	public void insertRecord(DravedorRecord record) {
		StatelessSession session = GOTDravedorSession.current().statelessSession();
		String entityName = MappingUtils.getMappingEntityName(record.getClass());
		if (record.getRecId() == 0) {
			record.setRecId(nextRecId(session, entityName));
		}
		record.setRecVersion(1);
		session.insert(entityName, record);
		executeBatch(session);
		record.enableForUpdate();
	}

	@Override
	public void deleteRecord(DravedorRecord record) {
		StatelessSession session = GOTDravedorSession.current().statelessSession();
		session.delete(MappingUtils.getMappingEntityName(record.getClass()), record);
		executeBatch(session);
	}

	/**
	 * 每次更新recVersion加1
	 */
	@Override
	public void updateRecord(DravedorRecord record) {
		record.setRecVersion(record.getRecVersion() + 1);
		StatelessSession session = GOTDravedorSession.current().statelessSession();
		session.update(MappingUtils.getMappingEntityName(record.getClass()), record);
		executeBatch(session);
	}

	/**
	 * 方言默认按批写入，查询前不会执行；立即执行，同一事务中随后的查询才能读到
	 */
	private static void executeBatch(StatelessSession session) {
		((SessionImplementor) session).getBatcher().executeBatch();
	}

	/**
	 * 表的下一个recId，计数器在账套数据库的sys_recid表中（sql/recid.sql）
	 */
	private static long nextRecId(StatelessSession session, String entityName) {
		List<?> rows = session.createSQLQuery("SELECT next_id FROM sys_recid WHERE table_name = :name FOR UPDATE")
				.setString("name", entityName).list();
		if (rows.isEmpty()) {
			session.createSQLQuery("INSERT INTO sys_recid (table_name, next_id) VALUES (:name, 2)")
					.setString("name", entityName).executeUpdate();
			return 1;
		}
		long recId = ((Number) rows.get(0)).longValue();
		session.createSQLQuery("UPDATE sys_recid SET next_id = :next WHERE table_name = :name")
				.setLong("next", recId + 1).setString("name", entityName).executeUpdate();
		return recId;
	}
}
