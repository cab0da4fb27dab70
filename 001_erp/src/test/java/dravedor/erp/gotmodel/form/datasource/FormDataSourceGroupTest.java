/*
 * Drives a form built on QryOrder through its Header data source group, using the rows that
 * QueryBuilderTest seeds. It runs a filtered, paged join query and an aggregate query given as
 * XML. It then takes one order through new, save, field change, restore and delete, and ends with
 * a lookup from the Lines source. Every step runs inside QueryBuilderTest.run, so each shares a
 * session in the demo data area. The steps must stay in order, since they all work on the same
 * record, C009.
 */
package dravedor.erp.gotmodel.form.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.query.QueryBuilderTest;
import dravedor.erp.layers.sys.tables.QryOrder;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormDataSourceGroupTest {

	@BeforeClass
	public static void seed() {
		QueryBuilderTest.seed();
	}

	/**
	 * Wraps one record as the only entry, keyed "0", of a one-record argument for the Header
	 * alias; doRecordNew is given a null record this way.
	 */
	private static FormDataSourceGroupArg arg(Object record) {
		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
		arg.groupAlias = "Header";
		arg.recordCounts = 1;
		arg.arg = Collections.singletonMap("0", record);
		return arg;
	}

	/**
	 * Takes the first entry of a result whose data is a list of QryOrder records, which is the
	 * shape save, field change and restore return.
	 */
	private static QryOrder first(FormDataSourceGroupResult result) {
		return (QryOrder) ((List<?>) result.dataResult).get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void formQueriesAndEditsRecordsThroughItsDataSourceGroup() {
		CommandArg commandArg = new CommandArg();
		QueryBuilderTest.run(() -> {
			FormDataSources dataSources = new FormDataSources("QryOrder");
			FormDataSourceGroup group = dataSources.getGroup("Header");
			assertEquals("[Header, Lines]", group.aliasList.toString());

			// inner-joined lines with item pen, ordered by the Header index: (A001, pen), (B003, pen); second page of one row
			group.queryTable.queryJoins.get(0).createWhereItem("Item").setValue("pen");
			FormDataSourceGroupResult result = group.executeQuery(commandArg, group.queryTable, true, 1, 1, false);
			assertEquals(1, result.recordCounts);
			// Join query rows come back as an array holding one map per alias, with Header first
			// and Lines second.
			Object[] row = (Object[]) ((List<?>) result.dataResult).get(0);
			Map<String, Object> header = (Map<String, Object>) row[0];
			assertEquals("B003", header.get("orderId"));
			// 3005.00 equals B003's seeded qty 20 times its amount 150.25.
			assertEquals(new BigDecimal("3005.00"), header.get("total"));
			assertEquals("pen", ((Map<String, Object>) row[1]).get("item"));

			// an aggregate query (quantities by status of order none: no row) gets its own alias list and leaves the group's as it is
			String totals = "<Query>" + QueryBuilderTest.table("30951", "QryOrder", "Header", "None", "", QueryBuilderTest.where("30951", "1", "OrderId", "none"),
					"", QueryBuilderTest.item("GroupBy", "30951", "7", "Status", ""),
					QueryBuilderTest.item("Aggregation", "30951", "3", "Qty", QueryBuilderTest.prop("Aggregation", "Sum")), "") + "</Query>";
			assertEquals("[Header]", group.executeQuery(commandArg, totals, false, 0, 0, false).aliasList.toString());
			assertEquals("[Header, Lines]", group.aliasList.toString());

			QryOrder created = (QryOrder) group.doRecordNew(commandArg, arg(null)).dataResult;
			// A record not yet saved carries version -1; the first save makes it 1 and the next
			// save makes it 2.
			assertEquals(-1, created.getRecVersion());
			Map<String, Object> map = created.castToMap();
			map.put("orderId", "C009");
			map.put("qty", 7L);
			QryOrder saved = first(group.doRecordSave(commandArg, arg(map)));
			assertEquals(1, saved.getRecVersion());

			QryOrder modified = first(group.doFieldModified("editor", "CustName", "", "Zed", commandArg, arg(saved.castToMap())));
			assertEquals("Zed", modified.getCustName());
			assertEquals(2, first(group.doRecordSave(commandArg, arg(modified.castToMap()))).getRecVersion());
			// Restoring from the version-1 map still yields Zed and qty 7, so the result reflects
			// what was last saved rather than the values passed in.
			QryOrder restored = first(group.doRecordRestore(arg(saved.castToMap())));
			assertEquals("Zed", restored.getCustName());
			assertEquals(7, restored.getQty());

			group.doRecordDelete(commandArg, arg(restored.castToMap()));
			// After the delete there is nothing to restore, so the result holds null.
			assertNull(first(group.doRecordRestore(arg(saved.castToMap()))));

			// lookup of Lines.OrderId lists the related QryOrder records
			FormDataSource lines = dataSources.sources.get(1);
			// Only A001 and A002 match A*, because C009 was deleted above.
			FormDataSourceGroupResult lookup = lines.doLookup(commandArg, "OrderId", "OrderId", "A*", null, null, false, 0, 0, false);
			assertEquals("[A001, A002]", QueryBuilderTest.describeAll((List<?>) lookup.dataResult).toString());
			return null;
		});
	}
}
