/*
 * Checks the record life cycle of the layered tables against a real session. It covers insert,
 * update and delete with value formatting, audit fields, versions and document numbers. It then
 * covers refusals for missing values, a second parameter row, read-only records and referenced
 * records. Finally it covers init, clone, length checks and the record cache. start registers a
 * user session once, and run signs each body in as that user. clean empties the tables and the
 * RecDocNo sequence before every test, so numbering starts over.
 */
package dravedor.erp.gotmodel.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.layers.sys.tables.QryLine;
import dravedor.erp.layers.sys.tables.RecLine;
import dravedor.erp.layers.sys.tables.RecMain;
import dravedor.erp.layers.sys.tables.RecParm;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordTest {

	/**
	 * run points USER_SESSION_ID at the session registered here, and createdBy and
	 * createdSessionId are expected to carry its values.
	 */
	@BeforeClass
	public static void start() {
		ServerTestSupport.start();
		((UserSessionManagerImpl) ObjectContainer.getInstance(UserSessionManager.class, "demo"))
				.addSession(new UserSession("recSession", "recUser", "demo"));
	}

	/** Runs body in a new DravedorSession of data area demo, signed in as recUser. */
	private static Object run(DravedorSessionCallBack body) {
		Object[] result = new Object[1];
		ServerTestSupport.inDataArea("demo", () -> {
			// The id is cleared in finally, so a failing body does not leave it set on the thread.
			ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "recSession");
			try {
				result[0] = DravedorSessionTemplate.run(body);
			} finally {
				ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, null);
			}
		});
		return result[0];
	}

	/**
	 * Runs raw SQL in a separate run, so the assertions read what the test's own run committed.
	 */
	private static List<?> sql(String sql) {
		return (List<?>) run(() -> ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()
				.getSQLQuery(sql).list());
	}

	private static <T extends DravedorRecord> T newRecord(Class<T> cls) {
		T record = ObjectContainer.newLayeredInstance(cls);
		record.init();
		return record;
	}

	private static RecMain newMain(String code) {
		RecMain main = newRecord(RecMain.class);
		main.setCode(code);
		return main;
	}

	/**
	 * fail throws an AssertionError, which the catch does not take, so an action that succeeds
	 * fails the test. A refusal must carry exactly the given message.
	 */
	private static void assertRefused(Runnable action, String message) {
		try {
			action.run();
			fail();
		} catch (ERPException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Before
	public void clean() {
		run(() -> {
			DravedorSession.ttsbegin();
			// Only the RecDocNo rows of the two sequence tables are deleted, leaving other
			// sequences alone.
			for (String table : new String[] { "recLine", "recMain", "recParm", "sys_numseq", "sys_numseq_released" }) {
				ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()
						.getSQLQuery("delete from " + table + (table.startsWith("sys") ? " where seq_name = 'RecDocNo'" : ""))
						.executeUpdate();
			}
			return DravedorSession.ttscommit();
		});
	}

	@Test
	public void insertUpdateAndDeleteWriteFormattedValuesAuditFieldsAndNumbers() {
		run(() -> {
			DravedorSession.ttsbegin();
			RecMain a = newMain("A");
			a.setAmount(new BigDecimal("1.005"));
			a.setPrice(new BigDecimal("2.34567"));
			a.setDocDate(Date.valueOf("2024-03-01"));
			a.setStatus(1);
			a.insert();
			RecMain b = newMain("B");
			b.insert();
			a.setQty(7);
			a.update();
			// Deleting B after it took number 2 puts 2 among the released numbers, as the last
			// assertion checks.
			b.delete();
			return DravedorSession.ttscommit();
		});
		assertEquals(Arrays.asList("A"), sql("select code from recMain"));
		Object[] row = (Object[]) sql("select code, qty, amount, price, docDate, status, docNo, recVersion, createdBy,"
				+ " createdSessionId, modifiedBy, createdDate, modifiedDate from recMain").get(0);
		Date today = new Date(System.currentTimeMillis());
		// Amount keeps two decimals (1.005 becomes 1.01) and price keeps three (2.34567 becomes
		// 2.346). The insert gave docNo 1, the update raised the version to 2, and both audit
		// dates are today.
		assertEquals(Arrays.asList("A", 7L, new BigDecimal("1.01"), new BigDecimal("2.346"), Date.valueOf("2024-03-01"), 1,
				"1", 2L, "recUser", "recSession", "recUser", today.toString(), today.toString()),
				Arrays.asList(row[0], ((Number) row[1]).longValue(), row[2], row[3], row[4], ((Number) row[5]).intValue(),
						row[6], ((Number) row[7]).longValue(), row[8], row[9], row[10], row[11].toString(), row[12].toString()));
		assertEquals(Arrays.asList("2"), sql("select seq_value from sys_numseq_released where seq_name = 'RecDocNo'"));
	}

	@Test
	public void releasedNumbersAreHandedOutAgainAndAGivenNumberIsKept() {
		run(() -> {
			DravedorSession.ttsbegin();
			RecMain a = newMain("A");
			a.insert();
			RecMain b = newMain("B");
			b.insert();
			// A's number 1 is released here, so C gets 1 back. D keeps the X9 it was given without
			// using a number, and E draws the next new number, 3.
			a.delete();
			RecMain c = newMain("C");
			c.insert();
			RecMain d = newMain("D");
			d.setDocNo("X9");
			d.insert();
			RecMain e = newMain("E");
			e.insert();
			assertEquals(Arrays.asList("2", "1", "X9", "3"), Arrays.asList(b.getDocNo(), c.getDocNo(), d.getDocNo(), e.getDocNo()));
			return DravedorSession.ttscommit();
		});
	}

	@Test
	public void notNullAndSingleParmChecksRefuseTheInsertWithTheLabels() {
		run(() -> {
			DravedorSession.ttsbegin();
			assertRefused(() -> newMain("").insert(), "Main表字段值不允许为空:Code");
			// a not-null Long at its default 0 is missing too
			QryLine line = newRecord(QryLine.class);
			line.setOrderId("Z");
			assertRefused(() -> line.insert(), "QryLine表字段值不允许为空:Qty");
			assertRefused(() -> SingleParmHelper.getParm(RecParm.class), "参数表未设置:Parm");
			RecParm parm = newRecord(RecParm.class);
			parm.setNote("one");
			parm.insert();
			// Once one RecParm row exists, a second insert is refused, and getParm, which was
			// refused before, now returns that row.
			assertRefused(() -> newRecord(RecParm.class).insert(), "参数表已存在一条记录，不允许再增加");
			assertEquals("one", SingleParmHelper.getParm(RecParm.class).getNote());
			return DravedorSession.ttscommit();
		});
		// The refused inserts left no row, so recMain is empty and recParm holds only the one
		// note.
		assertEquals(Arrays.asList("one"), sql("select note from recParm"));
		assertEquals(0, ((Number) sql("select count(*) from recMain").get(0)).intValue());
	}

	@Test
	public void onlyRecordsReadInATransactionOrInsertedMayBeUpdatedOrDeleted() {
		run(() -> {
			DravedorSession.ttsbegin();
			newMain("R").insert();
			DravedorSession.ttscommit();
			// A record read after the commit, outside a transaction, is read-only; the same row
			// read after ttsbegin may be updated.
			RecMain outside = DAOHelper.getRecordList(RecMain.class, "from RecMain").get(0);
			assertRefused(() -> outside.update(), "当前记录处于只读模式，不允许进行更新操作！");
			assertRefused(() -> outside.delete(), "当前记录处于只读模式，不允许进行删除操作！");
			DravedorSession.ttsbegin();
			RecMain inside = DAOHelper.getRecordList(RecMain.class, "from RecMain").get(0);
			inside.setQty(3);
			inside.update();
			return DravedorSession.ttscommit();
		});
		assertEquals(3, ((Number) sql("select qty from recMain").get(0)).intValue());
	}

	@Test
	public void aRecordAnotherTableRelatesToCannotBeDeleted() {
		run(() -> {
			DravedorSession.ttsbegin();
			RecMain main = newMain("M");
			main.insert();
			RecLine line = newRecord(RecLine.class);
			line.setMainCode("M");
			line.insert();
			// The RecLine pointing at M blocks the delete until that line is deleted first.
			assertRefused(() -> main.delete(), "Main表的记录已被Line表引用，不允许删除");
			line.delete();
			main.delete();
			return DravedorSession.ttscommit();
		});
		assertEquals(0, ((Number) sql("select count(*) from recMain").get(0)).intValue());
	}

	@Test
	public void initCloneAndFieldFormatting() {
		run(() -> {
			RecMain temp = ObjectContainer.newLayeredInstance(RecMain.class);
			// A temp-table record gets a recId of at least 100000000 and version 0 without any
			// insert.
			temp.initAsTempTable();
			assertTrue(temp.getRecId() >= 100000000L);
			assertEquals(0, temp.getRecVersion());

			DravedorSession.ttsbegin();
			RecMain a = newMain("C");
			a.setQty(4);
			a.insert();
			// A plain clone copies the id, version 1, the fields and the audit values. clone(true)
			// keeps the fields but resets the id to 0, the version to -1, createdBy to empty and
			// createdDate to 1970-01-01.
			RecMain same = (RecMain) a.clone();
			assertEquals(Arrays.asList(a.getRecId(), 1L, "C", 4L, "recUser"),
					Arrays.asList(same.getRecId(), same.getRecVersion(), same.getCode(), same.getQty(), same.getCreatedBy()));
			RecMain fresh = (RecMain) a.clone(true);
			assertEquals(Arrays.asList(0L, -1L, "C", "", Date.valueOf("1970-01-01")),
					Arrays.asList(fresh.getRecId(), fresh.getRecVersion(), fresh.getCode(), fresh.getCreatedBy(), fresh.getCreatedDate()));
			// The fresh copy gets its own code and a blank docNo before it is inserted, and the
			// insert gives it a new recId.
			fresh.setCode("C2");
			fresh.setDocNo("");
			fresh.insert();
			assertNotEquals(a.getRecId(), fresh.getRecId());

			// Eleven characters exceed the field's maximum of ten, so the setter itself refuses
			// the value.
			assertRefused(() -> a.setCode("ABCDEFGHIJK"), "Code字段值错误：长度11超过了最大长度10");
			// Adding by Code returns the record and makes it retrievable by that key, while adding
			// by DocNo returns null.
			assertSame(a, DravedorRecordCacheManager.add("RecMain", "Code", "C", a));
			assertSame(a, DravedorRecordCacheManager.get("RecMain", "Code", "C"));
			assertNull(DravedorRecordCacheManager.add("RecMain", "DocNo", "1", a));
			return DravedorSession.ttscommit();
		});
		assertEquals(Arrays.asList("C", "C2"), sql("select code from recMain order by code"));
	}
}
