/*
 * Test main record with code, quantity, amount, document date, status, document number and price.
 * The underscore constants give the model field names that the setters pass to doFormat_String and
 * doFormat_Decimal, so other code can use the same spelling. insert and delete wrap the base
 * operations with number-sequence steps, and cast rebuilds the record from a map.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

/**
 * Test table RecMain: a layer table class.
 */
public class RecMain extends DravedorRecord {
	private static final long serialVersionUID = 1L;
	/**
	 * Model field names, shared by the setters below as format keys.
	 */
	public static final String _Code = "Code";
	public static final String _Amount = "Amount";
	public static final String _DocNo = "DocNo";
	public static final String _Price = "Price";

	private String code;
	private long qty;
	private BigDecimal amount;
	private Date docDate;
	private int status;
	private String docNo;
	private BigDecimal price;

	public String getCode() { return code; }
	public void setCode(String code) { this.code = doFormat_String(_Code, code); }
	public long getQty() { return qty; }
	public void setQty(long qty) { this.qty = qty; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = doFormat_Decimal(_Amount, amount); }
	public Date getDocDate() { return docDate; }
	public void setDocDate(Date docDate) { this.docDate = doFormat_Date(docDate); }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getDocNo() { return docNo; }
	public void setDocNo(String docNo) { this.docNo = doFormat_String(_DocNo, docNo); }
	public BigDecimal getPrice() { return price; }
	public void setPrice(BigDecimal price) { this.price = doFormat_Decimal(_Price, price); }

	@Override
	public void insert() {
		// The number-sequence step runs before the base insert, so anything it sets on this record
		// is already in place when the base insert writes it.
		doInsert_NumSeq();
		super.insert();
	}

	@Override
	public void delete() {
		// Here the order is reversed: the base delete runs first and the number-sequence step
		// after it, so the step is skipped if the delete throws.
		super.delete();
		doDelete_NumSeq();
	}

	@Override
	public void cast(Map<String, Object> map) {
		super.cast(map);
		setCode((String) DravedorRecordHelper.castString(map, "code"));
		setQty(DravedorRecordHelper.castLong(map, "qty"));
		// Amount and Price are cast straight from the map as BigDecimal, and Status is unboxed, so
		// its key must hold a non-null Integer.
		setAmount((BigDecimal) map.get("amount"));
		setDocDate((Date) DravedorRecordHelper.castDate(map, "docDate"));
		setStatus((Integer) map.get("status"));
		setDocNo((String) DravedorRecordHelper.castString(map, "docNo"));
		setPrice((BigDecimal) map.get("price"));
	}
}
