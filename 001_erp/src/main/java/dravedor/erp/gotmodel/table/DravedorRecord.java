/*
 * Base class for objects mapped to a table or view. Each operation finds its GOT_Table metadata by
 * passing the runtime class to LayeredGOTEntityManager and the resulting name to GOTManager.
 * doInit prepares a new record: temporary tables get a recId from a per-data-area counter and
 * version 0, and other tables get version -1, which marks the record as not yet stored. doInsert,
 * doUpdate and doDelete validate the record and then hand it to the DAO for the current data area.
 * Update and delete first ask the current GOTDravedorSession whether this instance may be written.
 * Setters replace null with empty values through the doFormat_* methods, and metadata-driven
 * formatting applies only after doOpenFieldFormat.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDate;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.datatype.DravedorTime;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库表/视图对应的JAVA类的基类，所有表/视图对应的类都是此的子类。
 */
public class DravedorRecord implements GOTModel,
		Serializable {
	private static final long serialVersionUID = 1842941330033807110L;
	private static Logger log = Logger.getLogger(DravedorRecord.class);
	
	/**
	 * When false, doFormat_String and doFormat_Decimal only replace null and skip the metadata
	 * lookup. It is false after construction, set by doOpenFieldFormat and cleared by
	 * doCloseFieldFormat.
	 */
	private boolean _doFieldFormat = false;
	
	// 每个表都具有的固定字段
	public final static String _RecId = "RecId";//recId
	public final static String _RecVersion  = "RecVersion";//recVersion
	public final static String _CreatedSessionId = "CreatedSessionId";//createdSessionId
	public final static String _CreatedDate = "CreatedDate";//createdDate
	public final static String _CreatedTime = "CreatedTime";//createdTime
	public final static String _CreatedBy = "CreatedBy";//createdBy
	public final static String _ModifiedSessionId = "ModifiedSessionId";//modifiedSessionId
	public final static String _ModifiedDate = "ModifiedDate";//modifiedDate
	public final static String _ModifiedTime = "ModifiedTime";//modifiedTime
	public final static String _ModifiedBy = "ModifiedBy";//modifiedBy

	// 每个表都具有的固定字段
	private long recId;//recId
	/**
	 * -1 marks a record not yet stored: doDelete then does nothing and doDelete_CheckRecordRef
	 * skips the reference check. Temporary tables start at 0.
	 */
	private long recVersion;//recVersion
	private String createdSessionId;   //createdSessionId
	private java.sql.Date createdDate; //createdDate
	private java.sql.Time createdTime; //createdTime
	private String createdBy;          //createdBy
	private String modifiedSessionId;  //modifiedSessionId
	private java.sql.Date modifiedDate;//modifiedDate
	private java.sql.Time modifiedTime;//modifiedTime
	private String modifiedBy;         //modifiedBy
	
	/**
	 * @see GOTModel#getRecId()
	 */
	public final long getRecId() {
		return this.recId;
	}

	/**
	 * @see GOTModel#setRecId(long)<br>
	 * 注意，此方法仅供内部使用，框架内其它类不得直接使用此方法来改写recId的值。
	 */
	public final void setRecId(long recId) {
		this.recId = recId;
	}

	/**
	 * @see GOTModel#getRecVersion()
	 */
	public final long getRecVersion() {
		return this.recVersion;
	}

	/**
	 * @see GOTModel#setRecVersion(long)<br>
	 * 注意，此方法仅供内部使用，框架内其它类不得直接使用此方法来改写recVersion的值。
	 */
	public final void setRecVersion(long recVersion) {
		this.recVersion = recVersion;
	}


	public String getCreatedSessionId() {
		return createdSessionId;
	}

	public void setCreatedSessionId(String createdSessionId) {
		// A null argument is stored as "". With formatting open, the value is also checked against
		// the metadata of the CreatedSessionId field.
		this.createdSessionId = doFormat_String(_CreatedSessionId, createdSessionId);
	}

	public Date getCreatedDate() {
		return this.createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		// Dates and times are formatted even when _doFieldFormat is false. After this call the
		// field holds SysDateHelper.dateNull() instead of null.
		this.createdDate = doFormat_Date(createdDate);
	}

	public Time getCreatedTime() {
		return this.createdTime;
	}

	public void setCreatedTime(Time createdTime) {
		this.createdTime = doFormat_Time(createdTime);
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = doFormat_String(_CreatedBy, createdBy);
	}

	public String getModifiedSessionId() {
		return modifiedSessionId;
	}

	public void setModifiedSessionId(String modifiedSessionId) {
		this.modifiedSessionId = doFormat_String(_ModifiedSessionId, modifiedSessionId);
	}

	public Date getModifiedDate() {
		return this.modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate =  doFormat_Date(modifiedDate);
	}

	public Time getModifiedTime() {
		return this.modifiedTime;
	}

	public void setModifiedTime(Time modifiedTime) {
		this.modifiedTime = doFormat_Time(modifiedTime);
	}
	
	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = doFormat_String(_ModifiedBy, modifiedBy);
	}

	/**
	 * 使此记录可以进行更新操作。
	 */
	void enableForUpdate() {
		// canUpdate queries the same current session, so this registration is what lets doUpdate
		// and doDelete accept this instance. The cast fails if the session factory returns another
		// session type.
		GOTDravedorSession dravedorSession = (GOTDravedorSession) 
		ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		dravedorSession.registerInstanceForUpdate(this);
	}

	/**
	 * 确定此记录是否可更新。
	 * @return
	 */
	boolean canUpdate() {
		GOTDravedorSession dravedorSession = (GOTDravedorSession) 
		ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		return dravedorSession.shouldInstanceForUpdate(this);
	}

	public DravedorRecord() {
		this._doFieldFormat = false;
	}

	/**
	 * Forces temporary-table handling in doInit_RecId_RecVersion even when the metadata does not
	 * mark the table as temporary.
	 */
	private boolean asTempTable = false;

	/**
	 * 初始化为临时表，模拟数据用。
	 */
	public final void doInitAsTempTable() {
		// Unlike initAsTempTable, this calls the final doInit directly, so a subclass override of
		// init is bypassed.
		this.asTempTable = true;
		doInit();
	}
	
	/**
	 * 初始化为临时表，模拟数据用。
	 */
	public final void initAsTempTable() {
		this.asTempTable = true;
		init();
	}
	
	/**
	 * 初始化recId和recVersion，框架内部使用的私有方法。
	 */
	private void doInit_RecId_RecVersion() {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		// Only temporary records get a recId here, taken from the current data area's
		// RecIdManagerForTmp. For other tables recId keeps its existing value, which is 0 on a new
		// instance.
		if (this.asTempTable || table.isTemporary()) {
			// 临时表
			this.recId = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class)
					.getNextRecId();
		}
		if (this.asTempTable || table.isTemporary()) {
			// 临时表
			this.recVersion = 0;
		} else {
			this.recVersion = -1;
		}
	}

	/**
	 * 初始化字段为空值，框架内部使用的私有方法。
	 */
	private void doInit_Empty() {
		// Metadata field names are converted with DatabaseHelper.getFieldName and upperFirst to
		// get the property name used by DravedorRecordHelper. Only fields whose current value is
		// null are written, again with null; non-null values are left alone.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			String fieldName = tableField.getName();
			fieldName = DatabaseHelper.getFieldName(fieldName);
			fieldName = StringHelper.upperFirst(fieldName);
			Object fieldValue = DravedorRecordHelper.getFieldValue(this, fieldName);
			if (fieldValue == null) {
				DravedorRecordHelper.setFieldValue(this, fieldName, null);
			}
		}
	}

	/**
	 * 初始化GongqiRecord值，框架内部使用的final方法。
	 * <br>子类如果需要初始化新值，请重写init方法。
	 */
	public final void doInit() {
		// recId and recVersion are set before the field pass, so a repeated doInit on a temporary
		// record takes a new recId from the counter.
		doInit_RecId_RecVersion();
		doInit_Empty();
	}

	public void init() {
		doInit();
	}

	/**
	 * 确定表是否参数表，但参数表已存在一条记录不允许再增加。
	 */
	private void checkSingleParm() {
		// Entity Name, Just like GOT_Object
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		if (table.getTableType() == GOT_Property_TableType.SingleParm) {
			// The query loads every row of the mapped entity. One existing row is enough to reject
			// the insert with a WARN exception, so at most one row can be added through doInsert.
			String hql = "from " + MappingUtils.getMappingEntityName(tableName);
			List<DravedorRecord> records = DAOHelper.getRecordList(DravedorRecord.class, hql);
			if (records.size() > 0) {
				throw new ERPException(ERPExceptionType.WARN, "参数表已存在一条记录，不允许再增加");
			}
		}
	}

	/**
	 * 确保非空字段不能为空
	 */
	private void checkNotNull() {
		// Each failing field appends "|" and its label. For example, if fields labelled A and B
		// both fail, label is "|A|B" and substring(1) reports "A|B".
		String label = "";
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			String fieldType = tableField.getDravedorDataType().getValue();
			String fieldName = tableField.getName();
			Object fieldValue = DravedorRecordHelper.getFieldValue(this, fieldName);
			// Non-empty strings are skipped early; the other types are checked below.
			if ("String".equals(fieldType) && (!("".equals(fieldValue))) && (fieldValue != null)) {
				continue;
			}
			// The casts assume that the data type string matches the metadata subclass; a mismatch
			// throws ClassCastException.
			if ("String".equals(fieldType)) {
				GOT_Table.TableFieldString tableFieldString = (GOT_Table.TableFieldString) tableField;
				if (tableFieldString.isNotNull() && (fieldValue == null || ("".equals(fieldValue)))) {
					label += "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Long".equals(fieldType)) {
				GOT_Table.TableFieldLong tableFieldLong = (GOT_Table.TableFieldLong) tableField;
				// A Long value of 0 counts as empty, so a not-null Long field cannot hold 0.
				if (tableFieldLong.getNotNull() && (fieldValue == null || 0L == (Long) fieldValue)) {
					label += "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Decimal".equals(fieldType)) {
				GOT_Table.TableFieldDecimal tableFieldDecimal = (GOT_Table.TableFieldDecimal) tableField;
				if (tableFieldDecimal.getNotNull()
						&& (fieldValue == null || (BigDecimal.ZERO.compareTo((BigDecimal)fieldValue) == 0))) {
					label += "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Date".equals(fieldType)) {
				GOT_Table.TableFieldDate tableFieldDate = (GOT_Table.TableFieldDate) tableField;
				// A date equal to dateNull(), which doFormat_Date stores for null input, counts as
				// missing.
				if (tableFieldDate.getNotNull() && (fieldValue == null || SysDateHelper.dateNull().equals(fieldValue))) {
					label += "|" + GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			}
		}
		if (!"".equals(label)) {
			throw new ERPException(GOTHelper.getTableLabel(tableName) + "表"
					+ "字段值不允许为空:" + label.substring(1));
		}
	}

	/**
	 * 往数据库中插入数据，框架内部使用的final方法。
	 */
	public final void doInsert() {
		// The order is debug recording, the single-row check, the not-null check,
		// RecordUtil.prepareDoInsert, then the DAO insert. Any exception from a check stops the
		// insert before the DAO is reached. Inserts do not consult canUpdate.
		SysDebugHelper.getInstance().recordInsert(this);

		checkSingleParm();
		checkNotNull();

        RecordUtil.prepareDoInsert(this);

		// The DAO instance is looked up per data area, so the record is written to whichever area
		// DataAreaManager reports as current at call time.
		ObjectContainer.getInstance(DAO.class, 
				ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea())
			.insertRecord(this);
	}
	
	/**
	 * 从数字序列中取得下一个值，附值给#NS字段。
	 */
	protected final void doInsert_NumSeq() {
		// Fills each complex field whose default value starts with "#NS(" and whose current value
		// is null or "". The full default expression and this record are passed to
		// fetchNextNumSeq. Fields that already hold a value keep it. doInsert does not invoke this
		// method.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			if (tableField instanceof GOT_Table.TableFieldComplex) {
				GOT_Table.TableFieldComplex tableFieldComplex = (GOT_Table.TableFieldComplex) tableField;
				if (tableFieldComplex.getDefaultValue() != null
						&& tableFieldComplex.getDefaultValue().startsWith("#NS(")) {
					Object fieldValue = 
						DravedorRecordHelper.getFieldValue(this, tableFieldComplex.getName());
					if (fieldValue == null || "".equals(fieldValue)) {
						// Get New SEQ Value
						DravedorRecordHelper.setFieldValue(this, tableFieldComplex.getName(),
								DravedorRecordHelper.fetchNextNumSeq(
										tableFieldComplex.getDefaultValue(), this));
					}
				}
			}
		}
	}
	/**
	 * 释放数字序列，框架内部使用的protected方法。
	 */
	protected final void doDelete_NumSeq() {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			if (tableField instanceof GOT_Table.TableFieldComplex) {
				GOT_Table.TableFieldComplex tableFieldComplex = (GOT_Table.TableFieldComplex) tableField;
				if (tableFieldComplex.getDefaultValue() != null
						&& tableFieldComplex.getDefaultValue().startsWith("#NS(")) {
					// Set Released Value
					DravedorRecordHelper.releaseNumSeq(tableFieldComplex.getDefaultValue(), this,
							(String)DravedorRecordHelper.getFieldValue(this, tableFieldComplex.getName()));
				}
			}
		}
	}
	
	/**
	 * 往数据库中插入数据。
	 */
	public void insert() {
		doInsert();
	}
	
	/**
	 * 从数据库中删除当前记录，框架内部使用的final方法。<br>
	 * 请重写delete方法来进行表删除操作。
	 */
	public final void doDelete() {
		SysDebugHelper.getInstance().recordDelete(this);

		// Debug recording has already happened, but an unstored record returns silently with no
		// DAO call and no permission check.
		if (this.getRecVersion() == -1) {
			// 尚未保存到数据库的记录
			return;
		}

		// The check happens after the version test, so an unstored record never raises the
		// read-only error.
		if (!canUpdate()) {
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行删除操作！");
		}
		ObjectContainer.getInstance(DAO.class, 
				ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea())
			.deleteRecord(this);
	}
	
	/**
	 * 从数据库中删除当前记录。<br>
	 * 请重写此方法来进行表删除操作，不允许删除操作的表无须实现此方法。
	 */
	public void delete() {
		// The reference check runs before the delete and throws from DravedorRecordHelper if the
		// record is referenced. Overrides that skip it delete without that check.
		doDelete_CheckRecordRef();
		doDelete();
	}

	/**
	 * 修改前准备数据
	 */
	private void prepareDoUpdate() {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		// 设置修改者、修改时间、修改会话
		GOT_Property_RecordCM recordCM = table.getRecordCM();
		// Session stamps only the session id, DateTimeBy stamps date, time and user, and
		// DateTimeBySession stamps all of them. Any other mode leaves the modified fields
		// unchanged.
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession
				|| recordCM == GOT_Property_RecordCM.Session) {
			String sessionId = UserSession.current().getUserSessionId();
			this.setModifiedSessionId(sessionId);
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBy
				|| recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			// One millisecond reading feeds both the date and the time, so they cannot straddle
			// midnight.
			long currentTime = System.currentTimeMillis();
			this.setModifiedDate(SysDateHelper.simpleDate(currentTime));
			this.setModifiedTime(SysTimeHelper.simpleTime(currentTime));
			this.setModifiedBy(UserSession.current().getUserId());
		}
	}
	
	/**
	 * 在数据库中更新记录，框架内部使用的final方法。<br>
	 */
	public final void doUpdate() {
		SysDebugHelper.getInstance().recordUpdate(this);

		// Permission and not-null checks run before prepareDoUpdate, so a rejected update leaves
		// the modified fields untouched.
		if (!canUpdate()) {
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行更新操作！");
		}

		checkNotNull();
		
		prepareDoUpdate();

		String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, currentDataArea).updateRecord(this);
	}
	
	/**
	 * 在数据库中更新记录。
	 */
	public void update() {
		doUpdate();
	}
	
	/**
	 * 克隆方法。其中Common/RecId/RecVersion/CreatedBy/CreatedDTM均会被赋值。
	 */
	@Override
	public DravedorRecord clone() {
		// recId and recVersion are kept, so the copy refers to the same stored row.
		return clone(false);
	}

	/**
	 * 克隆方法。Common/RecId/RecVersion等均会被赋值。
	 * @param initRecIdVersionDTBS 是否重新初始化RecId/RecVersion/CreatedBy/CreatedDTM
	 */
	public DravedorRecord clone(boolean initRecIdVersionDTBS) {
		DravedorRecord record = null;
		try {
			// The copy is made through a map: castToMap reads every metadata field through its
			// getter, and cast writes back. In this class, cast restores only the created and
			// modified fields and recId and recVersion. Any failure, including reflection errors,
			// is wrapped in ERPException.
			record = ObjectContainer.newLayeredInstance(this.getClass());
			record.cast(this.castToMap());
		} catch (Exception e) {
			throw new ERPException(e);
		} 

		if (initRecIdVersionDTBS) {
			// recId 0 and version -1 make the copy a new, unstored record. The audit fields are
			// cleared to "", dateNull() and timeNull() rather than null.
			record.setRecId(0);
			record.setRecVersion(-1);
			
			// 设置为空值
			record.setCreatedBy("");
			record.setCreatedDate(SysDateHelper.dateNull());
			record.setCreatedTime(SysTimeHelper.timeNull());
			record.setCreatedSessionId("");
			
			record.setModifiedBy("");
			record.setModifiedDate(SysDateHelper.dateNull());
			record.setModifiedTime(SysTimeHelper.timeNull());
			record.setModifiedSessionId("");
		}
		return record;
	}

	/**
	 * 从map里填写记录值
	 */
	public void cast(Map<String, Object> map) {
		// Entity Name, Just like GOT_Object
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);

		// Which audit fields are copied depends on the table's recordCM, matching the fields that
		// prepareDoUpdate stamps. recId and recVersion are always copied. The map keys are the
		// lower-first names produced by castToMap.
		GOT_Property_RecordCM recordCM = table.getRecordCM();
		if (recordCM == GOT_Property_RecordCM.DateTimeBySession
				|| recordCM == GOT_Property_RecordCM.Session) {
			// 保持原值
			this.setCreatedSessionId((String) DravedorRecordHelper.castString(map, "createdSessionId"));
			// 保持原值
			this.setModifiedSessionId((String) DravedorRecordHelper.castString(map, "modifiedSessionId"));
		}
		if (recordCM == GOT_Property_RecordCM.DateTimeBy
				|| recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			// 保持原值
			this.setCreatedBy((String)DravedorRecordHelper.castString(map, "createdBy"));
			this.setCreatedDate((Date)DravedorRecordHelper.castDate(map, "createdDate"));
			this.setCreatedTime((Time)DravedorRecordHelper.castTime(map, "createdTime"));

			// 保持原值
			this.setModifiedBy((String)DravedorRecordHelper.castString(map, "modifiedBy"));
			this.setModifiedDate((Date)DravedorRecordHelper.castDate(map, "modifiedDate"));
			this.setModifiedTime((Time)DravedorRecordHelper.castTime(map, "modifiedTime"));
		}

		// 保持原值
		this.recId = DravedorRecordHelper.castLong(map, "recId");
		this.recVersion = DravedorRecordHelper.castLong(map, "recVersion");
	}

	/**
	 * 把当前对象转为Map
	 */
	public Map<String, Object> castToMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Entity Name, Just like GOT_Object
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());

		// Returns null when the class has no entity name, and an empty map when the table has no
		// field list.
		if (tableName == null) {
			return null;
		}
		
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		List<GOT_Table.TableField> tableFields = table.getTableFields();
		if (tableFields == null) {
			return map;
		}
		for (GOT_Table.TableField tableFieldInfo : tableFields) {
			String key = tableFieldInfo.getName();
			Object value = null;
			try {
				// For a field named "Amount", getAmount() is called. getMethod throws rather than
				// returning null when the getter is absent, and that exception becomes an
				// ERPException.
				Method method = this.getClass().getMethod("get" + key);
				if (method != null) {
					value = method.invoke(this);
					if (value instanceof DravedorComponent) {
						Map<String, Object> componentValues = new HashMap<String, Object>();
						// getMethods includes getClass inherited from Object, so each component
						// map also gets a "class" entry alongside properties such as "amount" from
						// getAmount.
						Method[] ms = value.getClass().getMethods();
						for (Method m : ms) {
							if (m.getName().startsWith("get")) {
								String propertyName = m.getName().substring(3);
								propertyName = StringHelper.lowerFirst(propertyName);
								componentValues.put(propertyName, m.invoke(value));
							}
						}
						value = componentValues;
					}
				}
			} catch (Exception e) {
				throw new ERPException("将对象转成Map时出错", e);
			}
			// The first letter is lowercased, so "RecId" becomes "recId", the key that cast reads.
			map.put(key.substring(0, 1).toLowerCase() + key.substring(1), value);
		}

		return map;
	}

	/**
	 * 锁定add和edit时查询的数据，使这些数据对象不能更改。
	 * @deprecated 参数数据除外。
	 */
	@Deprecated
	protected static <T extends DravedorRecord> void selectForUpdate(Class<T> cls,
			boolean forUpdate) {
		GOTDravedorSession dravedorSession =
			(GOTDravedorSession) 
			ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// Passing false unregisters the type only when the current session has a transaction;
		// otherwise nothing happens.
		if (forUpdate) {
			dravedorSession.registerTypeForUpdate(cls);
		} else {
			if (dravedorSession.existsTransaction()) {
				dravedorSession.unregisterTypeForUpdate(cls);
			}
		}
	}

	/**
	 * Context的delete方法中应执行此方法，确定要删除的记录是否已被引用。<br>
	 * 如底层有引用，则不能执行删除操作。
	 */
	protected final void doDelete_CheckRecordRef() {
		// Unstored records, marked by version -1, cannot be referenced, so the check is skipped.
		if (this.getRecVersion() != -1) {
			DravedorRecordHelper.checkRecordRef(this);
		}
	}
	
	/**
	 * 根据字段的属性自动进行格式化。
	 */
	public final void doOpenFieldFormat() {
		// Opening is public, but closing is package-private, so code outside this package cannot
		// switch formatting off again.
		_doFieldFormat = true;
	}

	/**
	 * 不根据字段的属性自动进行格式化。
	 */
	final void doCloseFieldFormat() {
		_doFieldFormat = false;
	}

	/**
	 * 取得当前String字段格式化后的值
	 */
	public final String doFormat_String(String fieldName, String fieldValue) {
		// Null becomes "" before the flag is tested, so a String setter never stores null.
		if (fieldValue == null) {
			return "";
		}
		if (!_doFieldFormat) {
			return fieldValue;
		}

		// Entity Name, Just like GOT_Object
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		// fieldName must name a String field in the table metadata, otherwise the cast fails. The
		// fixed-field setters pass the _Xxx constants for this reason.
		GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString) table.getTableFieldByName(fieldName);
		try {
			GOT_Entity extendsEntity = tableField.getExtendsEntity();
			if (extendsEntity == null) {
				// Base Type
				return new DravedorString(fieldValue,
						tableField.getStringSize() + "").getValue();
			} else {
				DravedorString dataType = ObjectContainer
						.getInstance(LayeredGOTEntityManager.class).getStringDataType(
								extendsEntity.getName());
				dataType.setValue(fieldValue);
				return dataType.getValue();
			}
		} catch (ERPException e) {
			// A formatting error is rethrown with the field label in front, in the form
			// "<label>字段值错误：<original message>".
			throw new ERPException(String.format("%s字段值错误：%s", tableField.getLabel(), e.getMessage()), e);
		}
	}

	/**
	 * 取得当前Decimal字段格式化后的值
	 */
	public final BigDecimal doFormat_Decimal(String fieldName, BigDecimal fieldValue) {
		if (!_doFieldFormat) {
			// Null becomes BigDecimal.ZERO only while formatting is off; with formatting on, null
			// is passed to DravedorDecimal unchanged.
			return fieldValue == null ? BigDecimal.ZERO : fieldValue;
		}

		// Entity Name, Just like GOT_Object
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(this.getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Table.class, tableName);
		GOT_Table.TableFieldDecimal tableField = 
			(GOT_Table.TableFieldDecimal) table.getTableFieldByName(fieldName);
		GOT_DataTypeDecimal extendsEntity = (GOT_DataTypeDecimal) tableField
				.getExtendsEntity();
		if (extendsEntity == null) {
			// Base Type
			return new DravedorDecimal(fieldValue, tableField.getNumOfDecimals() + "").getValue();
		} else {
			DravedorDecimal dataType = ObjectContainer
					.getInstance(LayeredGOTEntityManager.class).getDecimalDataType(extendsEntity.getName());
			dataType.setValue(fieldValue);
			return dataType.getValue();
		}
	}

	/**
	 * 取得当前Date字段格式化后的值
	 */
	public final Date doFormat_Date(Date fieldValue) {
		// Unlike String and Decimal, this ignores _doFieldFormat and always routes non-null values
		// through DravedorDate.
		if (fieldValue == null) {
			return SysDateHelper.dateNull();
		} else {
			return new DravedorDate(fieldValue).getValue();
		}
	}

	/**
	 * 取得当前Time字段格式化后的值
	 */
	public final Time doFormat_Time(Time fieldValue) {
		if (fieldValue == null) {
			return SysTimeHelper.timeNull();
		} else {
			return new DravedorTime(fieldValue).getValue();
		}
	}
	
	/**
	 * 取得当前DateTime字段格式化后的值，原样返回。
	 */
	public final Timestamp doFormat_DateTime(Timestamp fieldValue) {
		// Null is returned unchanged, unlike the other doFormat_* methods, which replace null with
		// an empty value.
		return fieldValue;
	}
	
	public final byte[] doFormat_Blob(byte[] fieldValue) {
		// Null becomes a new empty array; a non-null array is returned as the same instance.
		if (fieldValue == null) {
			return new byte[0];
		} else {
			return fieldValue;
		}
	}
	
	public final String doFormat_Clob(String fieldValue) {
		if (fieldValue == null) {
			return "";
		} else {
			return fieldValue;
		}
	}

}
