/*
 * Hands out numbers for each sequence name. fetchNextNumSeq first reuses the released number that
 * sorts first, locking it with FOR UPDATE and deleting it; when there is none, it takes the next
 * counter value from nextValue. releaseNumSeq stores a number so it can be handed out again.
 * DAOImpl also calls nextValue for record ids. The row locks last only as long as the surrounding
 * database transaction.
 */
package dravedor.erp.gotmodel.table;

import java.util.List;

import org.hibernate.StatelessSession;

/**
 * 编号管理器：编号在账套数据库的sys_numseq表中递增（sql/numseq.sql），释放的编号记在sys_numseq_released表中并优先再次分配。
 */
public class NumSeqManagerImpl implements NumSeqManager {

	@Override
	public String fetchNextNumSeq(String numSeqName, DravedorRecord rec) {
		StatelessSession session = GOTDravedorSession.current().statelessSession();
		// Sorting by length and then by text puts numeric strings in number order: "9" comes
		// before "10".
		List<?> released = session.createSQLQuery("SELECT seq_value FROM sys_numseq_released WHERE seq_name = :name"
				+ " ORDER BY CHAR_LENGTH(seq_value), seq_value LIMIT 1 FOR UPDATE")
				.setString("name", numSeqName).list();
		if (!released.isEmpty()) {
			String numSeq = released.get(0).toString();
			// Deleting the row keeps the reused number from being handed out again.
			session.createSQLQuery("DELETE FROM sys_numseq_released WHERE seq_name = :name AND seq_value = :value")
					.setString("name", numSeqName).setString("value", numSeq).executeUpdate();
			return numSeq;
		}
		// The counter value is returned as a plain decimal string with no padding; for example, 7
		// gives "7".
		return String.valueOf(nextValue(session, numSeqName));
	}

	/**
	 * 计数器的下一个值（从1开始），计数器在sys_numseq表中按名称递增
	 */
	static long nextValue(StatelessSession session, String name) {
		List<?> rows = session.createSQLQuery("SELECT next_value FROM sys_numseq WHERE seq_name = :name FOR UPDATE")
				.setString("name", name).list();
		if (rows.isEmpty()) {
			// On the first use of a name, 1 is returned and 2 is stored as the next value.
			session.createSQLQuery("INSERT INTO sys_numseq (seq_name, next_value) VALUES (:name, 2)")
					.setString("name", name).executeUpdate();
			return 1;
		}
		// For example, if next_value is 5, then 5 is returned and 6 is stored.
		long next = ((Number) rows.get(0)).longValue();
		session.createSQLQuery("UPDATE sys_numseq SET next_value = :next WHERE seq_name = :name")
				.setLong("next", next + 1).setString("name", name).executeUpdate();
		return next;
	}

	/**
	 * 空编号无须释放
	 */
	@Override
	public void releaseNumSeq(String numSeqName, DravedorRecord rec, String numSeq) {
		if (numSeq == null || "".equals(numSeq)) {
			return;
		}
		GOTDravedorSession.current().statelessSession()
				.createSQLQuery("INSERT INTO sys_numseq_released (seq_name, seq_value) VALUES (:name, :value)")
				.setString("name", numSeqName).setString("value", numSeq).executeUpdate();
	}
}
