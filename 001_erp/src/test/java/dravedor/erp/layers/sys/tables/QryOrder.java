/*
 * Holds a test order header with text, count, money, date, time, status and flag fields, used by
 * query and form data source tests. Text and decimal setters route values through the base class's
 * doFormat_ helpers keyed by the field's model name; date and time go through their helpers
 * without a name, and numbers and the flag are stored as given. cast rebuilds the record from a
 * map keyed by lower-camel names, after the base class reads its own part.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.Map;

/**
 * Test table QryOrder (query and form data source tests).
 */
public class QryOrder extends DravedorRecord {
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String custName;
	private long qty;
	private BigDecimal amount;
	private Date orderDate;
	private Time orderTime;
	private int status;
	private boolean paid;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = doFormat_String("OrderId", orderId); }
	public String getCustName() { return custName; }
	public void setCustName(String custName) { this.custName = doFormat_String("CustName", custName); }
	public long getQty() { return qty; }
	public void setQty(long qty) { this.qty = qty; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = doFormat_Decimal("Amount", amount); }
	public Date getOrderDate() { return orderDate; }
	public void setOrderDate(Date orderDate) { this.orderDate = doFormat_Date(orderDate); }
	public Time getOrderTime() { return orderTime; }
	public void setOrderTime(Time orderTime) { this.orderTime = doFormat_Time(orderTime); }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public boolean getPaid() { return paid; }
	public void setPaid(boolean paid) { this.paid = paid; }

	@Override
	public void cast(Map<String, Object> map) {
		super.cast(map);
		setOrderId((String) DravedorRecordHelper.castString(map, "orderId"));
		setCustName((String) DravedorRecordHelper.castString(map, "custName"));
		setQty(DravedorRecordHelper.castLong(map, "qty"));
		// Amount is cast straight from the map without a helper, so the map must hold a BigDecimal
		// or null under this key; any other number type throws ClassCastException.
		setAmount((BigDecimal) map.get("amount"));
		setOrderDate((Date) DravedorRecordHelper.castDate(map, "orderDate"));
		setOrderTime((Time) DravedorRecordHelper.castTime(map, "orderTime"));
		// Status and Paid are unboxed from the map, so both keys must hold a non-null Integer and
		// Boolean, or a NullPointerException follows.
		setStatus((Integer) map.get("status"));
		setPaid((Boolean) map.get("paid"));
	}
}
