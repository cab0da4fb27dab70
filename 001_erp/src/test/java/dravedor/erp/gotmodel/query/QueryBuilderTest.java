/*
 * Builds query XML by string concatenation, turns it into HQL plus parameters through QueryBuilder
 * and runs it against a small fixed set of orders and lines. The tests check joins, where-value
 * syntax, grouping, aggregates and having conditions. seed clears and refills both tables once per
 * class, and run wraps each database step in a session of the demo data area. Both are public so
 * other tests can reuse the same data. The XML helpers nest: prop and ref make properties, item
 * and where wrap them as query items, and table assembles a whole query table with its relation,
 * conditions and joins.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.layers.sys.tables.QryLine;
import dravedor.erp.layers.sys.tables.QryOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryBuilderTest {

	/**
	 * Deletes every row of both tables and inserts three orders and three lines in one
	 * transaction, so each run starts from the same data. A001 has qty 5, status 0, is paid, and
	 * has a pen line and an ink line. A002 has qty 12, status 1 and no lines. B003 has qty 20,
	 * status 1 and one pen line of 20.
	 */
	@BeforeClass
	public static void seed() {
		ServerTestSupport.start();
		run(() -> {
			DravedorSession.ttsbegin();
			for (String table : new String[] { "qryOrder", "qryLine" })
				ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession()
						.getSQLQuery("delete from " + table).executeUpdate();
			order("A001", "Alpha", 5, "10.50", "2024-01-05", "08:30:00", 0, true);
			order("A002", "Beta", 12, "99.00", "2024-02-10", "12:00:00", 1, false);
			order("B003", "Gamma", 20, "150.25", "2024-03-15", "18:45:00", 1, false);
			line("A001", "pen", 2);
			line("A001", "ink", 3);
			line("B003", "pen", 20);
			DravedorSession.ttscommit();
			return null;
		});
	}

	/**
	 * Each record is created through the layered container, and init is called before any setter;
	 * the record is then inserted inside the caller's transaction.
	 */
	private static void order(String id, String cust, long qty, String amount, String date, String time, int status, boolean paid) {
		QryOrder order = ObjectContainer.newLayeredInstance(QryOrder.class);
		order.init();
		order.setOrderId(id);
		order.setCustName(cust);
		order.setQty(qty);
		order.setAmount(new BigDecimal(amount));
		order.setOrderDate(Date.valueOf(date));
		order.setOrderTime(Time.valueOf(time));
		order.setStatus(status);
		order.setPaid(paid);
		order.insert();
	}

	private static void line(String orderId, String item, long qty) {
		QryLine line = ObjectContainer.newLayeredInstance(QryLine.class);
		line.init();
		line.setOrderId(orderId);
		line.setItem(item);
		line.setQty(qty);
		line.insert();
	}

	/**
	 * The data-area callback cannot return a value, so a one-element array carries the session
	 * template's result out to the caller.
	 */
	public static Object run(DravedorSessionCallBack body) {
		Object[] result = new Object[1];
		ServerTestSupport.inDataArea("demo", () -> result[0] = DravedorSessionTemplate.run(body));
		return result[0];
	}

	// query XML in the shape QueryBuilder.convertXML2QueryTable reads
	public static String prop(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * Works like prop, but the refentityid and refinnerid attributes tie the property to a table
	 * and field id; the table reference itself passes an empty field id.
	 */
	private static String ref(String name, String tableId, String fieldId, String value) {
		return "<Property refentityid=\"" + tableId + "\" refinnerid=\"" + fieldId + "\"><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	public static String item(String kind, String tableId, String fieldId, String field, String props) {
		return "<Query" + kind + "Item><Properties>" + ref("Field", tableId, fieldId, field) + props + "</Properties></Query" + kind + "Item>";
	}

	/**
	 * Every where item is joined by AND, has no brackets and is Open, so each test varies only the
	 * field and the value.
	 */
	public static String where(String tableId, String fieldId, String field, String value) {
		return item("Where", tableId, fieldId, field, prop("Value", value) + prop("AndOr", "AND") + prop("LeftBracket", "None")
				+ prop("RightBracket", "None") + prop("Label", "") + prop("Status", "Open"));
	}

	/**
	 * Output is set to false for ExistJoin and NotExistJoin tables, so only InnerJoin tables add
	 * their record to each result row. The relation is always ManyToOne.
	 */
	public static String table(String tableId, String table, String alias, String joinMode, String relations, String where,
			String orderBy, String groupBy, String aggregation, String joins) {
		return "<QueryTable><Properties>" + ref("Table", tableId, "", table) + prop("Alias", alias) + prop("Status", "Open")
				+ prop("Output", String.valueOf(!joinMode.contains("Exist"))) + "</Properties><QueryRelation><Properties>" + prop("JoinMode", joinMode)
				+ prop("Relation1N", "ManyToOne") + "</Properties>" + relations + "</QueryRelation><QueryWhere>" + where
				+ "</QueryWhere><QueryOrderBy>" + orderBy + "</QueryOrderBy><QueryGroupBy>" + groupBy
				+ "</QueryGroupBy><QueryAggregation>" + aggregation + "</QueryAggregation><QueryJoins>" + joins
				+ "</QueryJoins></QueryTable>";
	}

	/**
	 * Parses the XML or object into a query table, builds the HQL with its parameters and lists
	 * the rows through DAOHelper.
	 */
	static List<?> execute(Object query) {
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(QueryBuilder.getQueryTableFromObject(query));
		return (List<?>) DAOHelper.getList(qho.hql, qho.params, 0, 0);
	}

	/**
	 * Renders a row for comparison. Arrays become their cells joined by slashes, recursively;
	 * orders show their id, lines show their item, and anything else shows its string value. So a
	 * grouped row of status 1, sum 32 and count 2 reads 1/32/2.
	 */
	static String describe(Object row) {
		if (row instanceof Object[]) {
			List<String> cells = new ArrayList<String>();
			for (Object cell : (Object[]) row)
				cells.add(describe(cell));
			return String.join("/", cells);
		}
		if (row instanceof QryOrder)
			return ((QryOrder) row).getOrderId();
		if (row instanceof QryLine)
			return ((QryLine) row).getItem();
		return String.valueOf(row);
	}

	public static List<String> describeAll(List<?> rows) {
		List<String> list = new ArrayList<String>();
		for (Object row : rows)
			list.add(describe(row));
		return list;
	}

	@Test
	public void queryXmlWithJoinsWhereOrderByAndAggregatesRunsAsHql() {
		// Relates Lines.OrderId to Header.OrderId, so the joined table matches each line to its
		// order.
		String lineRelation = "<QueryRelationItem><Properties>" + ref("Field", "30952", "1", "OrderId") + prop("FieldValue", "")
				+ ref("RelatedField", "30951", "1", "OrderId") + prop("RelatedValue", "") + "</Properties></QueryRelationItem>";
		// each where item is bracketed: (date) AND (qty=5 OR qty=12 OR qty=20) leaves out B003
		String[][] joinModes = { { "InnerJoin", "[A001/pen]" }, { "ExistJoin", "[A001]" }, { "NotExistJoin", "[A002]" } };
		for (String[] joinMode : joinModes) {
			String query = "<Query>" + table("30951", "QryOrder", "Header", "None", "",
					where("30951", "5", "OrderDate", "&lt;=2024-02-28") + where("30951", "3", "Qty", "5, 12, 20"),
					"", "", "",
					table("30952", "QryLine", "Lines", joinMode[0], lineRelation, where("30952", "2", "Item", "pen"), "", "", "", ""))
					+ "</Query>";
			assertEquals(joinMode[0], joinMode[1], run(() -> describeAll(execute(query))).toString());
		}

		// Groups by status with the highest status first. Status 1 sums A002's 12 and B003's 20 to
		// 32 over 2 orders, and status 0 has A001's 5 once, giving [1/32/2, 0/5/1].
		String statusTotals = "<Query>" + table("30951", "QryOrder", "QryOrder", "None", "", "",
				item("OrderBy", "30951", "7", "Status", prop("OrderBy", "DESC")), item("GroupBy", "30951", "7", "Status", ""),
				item("Aggregation", "30951", "3", "Qty", prop("Aggregation", "Sum"))
						+ item("Aggregation", "30951", "3", "Qty", prop("Aggregation", "Count")), "") + "</Query>";
		assertEquals("[1/32/2, 0/5/1]", run(() -> describeAll(execute(statusTotals))).toString());
	}

	@Test
	public void eachWhereValueSyntaxBecomesItsCondition() {
		// The where value #(qryOrderId, 2) calls this method, which builds A002 from its argument;
		// #(noSuchMethod) has no registration, so the test expects it to fail.
		QueryWhereMethodManager.getInstance().registerMethod("qryOrderId", args -> "A00" + args[0]);
		String[][] cases = { // field id, field, where value, order ids found (or the error message)
				{ "3", "Qty", ">10", "[A002, B003]" }, { "3", "Qty", "<=5", "[A001]" }, { "3", "Qty", "<>12", "[A001, B003]" },
				{ "3", "Qty", "5..12", "[A001, A002]" }, { "3", "Qty", "!(5..12)", "[B003]" }, { "3", "Qty", "5, 20", "[A001, B003]" },
				{ "3", "Qty", "#in(5,12)", "[A001, A002]" }, { "3", "Qty", "#notIn(5,12)", "[B003]" },
				{ "3", "Qty", "#not(>5)", "[A001]" }, { "3", "Qty", "#.(qty)", "[A001, A002, B003]" },
				{ "4", "Amount", "99.00..200", "[A002, B003]" },
				{ "1", "OrderId", "A*", "[A001, A002]" }, { "1", "OrderId", "B00?", "[B003]" },
				{ "1", "OrderId", "!(A*)", "[B003]" }, { "1", "OrderId", "#like(%03)", "[B003]" },
				{ "1", "OrderId", "'A001,B003'", "[]" }, { "1", "OrderId", "#(qryOrderId, 2)", "[A002]" },
				{ "2", "CustName", "#null", "[]" }, { "2", "CustName", "#notNull", "[A001, A002, B003]" },
				{ "5", "OrderDate", "2024-01-01..2024-02-28", "[A001, A002]" }, { "5", "OrderDate", ">20240210", "[B003]" },
				{ "6", "OrderTime", ">=12:00", "[A002, B003]" }, { "7", "Status", "Done", "[A002, B003]" },
				{ "7", "Status", "0", "[A001]" }, { "8", "Paid", "1", "[A001]" },
				{ "3", "Qty", "5x", "数值格式错误：5x" }, { "5", "OrderDate", "2024-13-01", "日期格式错误：2024-13-01" },
				{ "1", "OrderId", "#(noSuchMethod)", "未定义的查询条件方法：noSuchMethod" } };
		for (String[] c : cases) {
			// Values are escaped for XML before they are inserted, since several contain <, > or
			// &.
			String query = "<Query>" + table("30951", "QryOrder", "QryOrder", "None", "", where("30951", c[0], c[1],
					c[2].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")), "", "", "", "") + "</Query>";
			String found;
			try {
				// A sorted set makes the expected list independent of the order in which the query
				// returns rows.
				TreeSet<String> ids = new TreeSet<String>();
				for (Object row : (List<?>) run(() -> execute(query)))
					ids.add(((QryOrder) row).getOrderId());
				found = ids.toString();
			} catch (ERPException e) {
				found = e.getMessage();
			}
			assertEquals(c[1] + " " + c[2], c[3], found);
		}
	}

	@Test
	public void conditionsOfTheJoinedTablesAreJoinedByAnd() {
		// a joined table whose relation and where values are blank adds no condition: A001 with each line
		String blankRelation = "<QueryRelationItem><Properties>" + ref("Field", "30952", "1", "OrderId") + prop("FieldValue", "")
				+ ref("RelatedField", "30951", "", "") + prop("RelatedValue", "") + "</Properties></QueryRelationItem>";
		// With a blank related field and a blank item value, the join adds no condition, so A001
		// pairs with all three lines, B003's pen line included. The rows are sorted because their
		// order is not fixed.
		String blankJoin = "<Query>" + table("30951", "QryOrder", "Header", "None", "", where("30951", "3", "Qty", "5"), "", "", "",
				table("30952", "QryLine", "Lines", "InnerJoin", blankRelation, where("30952", "2", "Item", ""), "", "", "", "")) + "</Query>";
		assertEquals("[A001/ink, A001/pen, A001/pen]", run(() -> {
			List<String> rows = describeAll(execute(blankJoin));
			Collections.sort(rows);
			return rows;
		}).toString());

		// having conditions on the root and on the joined table: only B003 has more than 5 in its lines
		String lineRelation = "<QueryRelationItem><Properties>" + ref("Field", "30952", "1", "OrderId") + prop("FieldValue", "")
				+ ref("RelatedField", "30951", "1", "OrderId") + prop("RelatedValue", "") + "</Properties></QueryRelationItem>";
		String totals = "<Query>" + table("30951", "QryOrder", "Header", "None", "", "", "", item("GroupBy", "30951", "1", "OrderId", ""),
				item("Aggregation", "30951", "3", "Qty", prop("Aggregation", "Sum")),
				table("30952", "QryLine", "Lines", "InnerJoin", lineRelation, "", "", "", item("Aggregation", "30952", "3", "Qty", prop("Aggregation", "Sum")), ""))
				+ "</Query>";
		// Having values are set on the parsed query table because the XML helpers write no having
		// property.
		QueryTable queryTable = QueryBuilder.getQueryTableFromObject(totals);
		queryTable.queryAggregation.get(0).having = ">1";
		queryTable.queryJoins.get(0).queryAggregation.get(0).having = ">5";
		// Grouped by order id, A001's header qty sums over its two lines to 10, passing >1, but
		// its lines sum to only 5, failing >5. A002 has no lines to join. B003 sums to 20 on both
		// sides, so it is the one row left.
		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		assertEquals("[B003/20/20]", run(() -> describeAll((List<?>) DAOHelper.getList(qho.hql, qho.params, 0, 0))).toString());
	}
}
