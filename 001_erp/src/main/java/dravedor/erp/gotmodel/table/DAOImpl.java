/*
 * Implements DAO on the current session's StatelessSession. Each write finds the record's
 * Hibernate entity name through MappingUtils, then runs the JDBC batch at once.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.hibernate.MappingUtils;

import org.hibernate.StatelessSession;
import org.hibernate.engine.SessionImplementor;

/**
 * 在当前DravedorSession的StatelessSession上写记录。
 */
public class DAOImpl implements DAO {

	/**
	 * recId为0时从表的recId计数器（sys_numseq中的#RecId:表名）取新值；插入后recVersion为1，记录可更新
	 */
	@Override
	public void insertRecord(DravedorRecord record) {
		StatelessSession session = GOTDravedorSession.current().statelessSession();
		String entityName = MappingUtils.getMappingEntityName(record.getClass());
		if (record.getRecId() == 0) {
			// The counter name is "#RecId:" plus the entity name, so the first insert into a new
			// entity gets recId 1.
			record.setRecId(NumSeqManagerImpl.nextValue(session, "#RecId:" + entityName));
		}
		record.setRecVersion(1);
		session.insert(entityName, record);
		executeBatch(session);
		// Marks the new record as updatable, just as DAOHelper does for records read inside a
		// transaction.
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
		// The version is raised before the update call so that the new value is written; for
		// example, 1 becomes 2.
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
}
