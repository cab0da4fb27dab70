/*
 * Tests DravedorSession transactions inside DravedorSessionTemplate runs on demo. It covers nested
 * commit and rollback, a rollback with a callback and message, a commit on a killed connection,
 * and closing the current session. The tests share the tx_item table, which is created if missing.
 */
package dravedor.erp.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.exception.ERPException;

import java.sql.ResultSet;
import java.util.Arrays;

import org.hibernate.StatelessSession;
import org.hibernate.impl.StatelessSessionImpl;

import org.junit.BeforeClass;
import org.junit.Test;

public class DravedorSessionTemplateTest {
	@BeforeClass
	public static void start() {
		ServerTestSupport.start();
	}

	/**
	 * This is the current session of this thread, belonging to the area switched in by inDataArea.
	 */
	private static DravedorSession session() {
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
	}

	private static void insert(String name) {
		session().getSQLQuery("insert into tx_item (name) values (?)").setParameter(0, name).executeUpdate();
	}

	@Test
	public void nestedCommitAndBothRollbacksWorkOnTheTransactionConnection() {
		ServerTestSupport.inDataArea("demo", () -> {
			DravedorSessionTemplate.run(() -> {
				session().getSQLQuery("create table if not exists tx_item (name varchar(20))").executeUpdate();
				DravedorSession.ttsbegin();
				DravedorSession.ttsbegin();
				session().getSQLQuery("delete from tx_item").executeUpdate();
				insert("committed");
				// Here the two begins nest: the inner commit returns null and the outer commit
				// returns a non-null result.
				assertNull(DravedorSession.ttscommit());
				assertNotNull(DravedorSession.ttscommit());
				assertEquals(Arrays.asList("committed"), session().getSQLQuery("select name from tx_item").list());

				DravedorSession.ttsbegin();
				insert("aborted");
				// getConnection gives the transaction's own connection
				ResultSet resultSet = session().getConnection(DravedorSession.hibernateSessionKey).createStatement()
						.executeQuery("select count(*) from tx_item where name = 'aborted'");
				resultSet.next();
				// The uncommitted row is already visible on the transaction's own connection.
				assertEquals(1, resultSet.getInt(1));
				final boolean[] called = { false };
				try {
					// This rollback runs the callback and then throws an ERPException carrying the
					// message.
					DravedorSession.ttsrollback(() -> called[0] = true, "abort message");
					fail();
				} catch (ERPException e) {
					assertEquals("abort message", e.getMessage());
				}
				assertTrue(called[0]);

				DravedorSession.ttsbegin();
				DravedorSession.ttsbegin();
				insert("nested");
				// Rolling back the inner of two nested transactions leaves the outer one open, and
				// only the second rollback ends it.
				DravedorSession.ttsrollback();
				assertTrue(session().existsTransaction());
				DravedorSession.ttsrollback();
				assertFalse(session().existsTransaction());
				return null;
			});
			// A new run sees only committed, because the aborted and nested rows were rolled back.
			assertEquals(Arrays.asList("committed"), DravedorSessionTemplate.run(() -> session().getSQLQuery("select name from tx_item").list()));
		});
	}

	@Test
	public void aCommitThatFailsLeavesItsTransactionToBeRolledBack() {
		ServerTestSupport.inDataArea("demo", () -> DravedorSessionTemplate.run(() -> {
			session().getSQLQuery("create table if not exists tx_item (name varchar(20))").executeUpdate();
			DravedorSession.ttsbegin();
			insert("lost");
			// This is the database's id for the transaction's connection, which the other thread
			// kills.
			Object connectionId = session().getSQLQuery("select connection_id()").uniqueResult();
			// another session kills the transaction's connection, so the commit fails
			Thread killer = new Thread(() -> ServerTestSupport.inDataArea("demo", () -> DravedorSessionTemplate.run(
					() -> session().getSQLQuery("kill ?").setParameter(0, connectionId).executeUpdate())));
			killer.start();
			// join makes the kill finish before the commit is attempted.
			killer.join();
			try {
				DravedorSession.ttscommit();
				fail();
			} catch (RuntimeException e) {
				// A failed commit leaves the transaction in place, so ttsrollback must still end
				// it.
				assertTrue(session().existsTransaction());
			}
			DravedorSession.ttsrollback();
			assertFalse(session().existsTransaction());
			return null;
		}));
	}

	@Test
	public void closingTheCurrentSessionClosesItsStatelessSession() {
		ServerTestSupport.inDataArea("demo", () -> {
			DravedorSessionFactory factory = ObjectContainer.getInstance(DravedorSessionFactory.class);
			StatelessSession stateless = factory.newDravedorSession().getStatelessSession(DravedorSession.hibernateSessionKey);
			// The stateless session taken from the newly made session closes with it when the
			// current session is closed.
			factory.closeCurrentDravedorSession();
			assertFalse(((StatelessSessionImpl) stateless).isOpen());
		});
	}
}
