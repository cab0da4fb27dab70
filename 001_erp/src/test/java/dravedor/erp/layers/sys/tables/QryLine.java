/*
 * Holds one line of a test order: order id, item and quantity. The two string setters pass their
 * value through doFormat_String keyed by the field's model name, while the quantity is stored as
 * given. cast rebuilds a record from a map keyed by lower-camel field names, after the base class
 * has read its own part of the map.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.util.Map;

/**
 * Test table QryLine: lines of QryOrder (OrderId relates to QryOrder.OrderId).
 */
public class QryLine extends DravedorRecord {
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String item;
	private long qty;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = doFormat_String("OrderId", orderId); }
	public String getItem() { return item; }
	public void setItem(String item) { this.item = doFormat_String("Item", item); }
	public long getQty() { return qty; }
	public void setQty(long qty) { this.qty = qty; }

	@Override
	public void cast(Map<String, Object> map) {
		super.cast(map);
		setOrderId((String) DravedorRecordHelper.castString(map, "orderId"));
		setItem((String) DravedorRecordHelper.castString(map, "item"));
		setQty(DravedorRecordHelper.castLong(map, "qty"));
	}
}
