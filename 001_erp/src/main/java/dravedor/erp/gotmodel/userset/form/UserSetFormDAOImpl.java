/*
 * Stores named per-user form settings in user_set_form, keyed by set type, form, data source, menu
 * item, user and set name. Each user's default is kept in user_set_form_default as a pointer
 * (owner_id, set_name), which may point at another user's setting. Reads go through
 * UserSetSQL.list and writes through UserSetSQL.update. Writes that need several statements put
 * them in one inSession callback between ttsbegin and ttscommit, so the nested update calls run in
 * that same session. Data sets reuse user_set_form, with the DataSet type and empty form keys.
 */
package dravedor.erp.gotmodel.userset.form;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.gotmodel.userset.UserSetSQL;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * UserSetFormDAO on the tables of sql/usersettings.sql, in the current data area. The arguments come in the order
 * UserSettingServiceImpl passes them (set type, form id, data source id, menu item id, user id, ...). Another
 * owner's setting is written "ownerId:setName"; the user's default is marked by a leading "*".
 */
public class UserSetFormDAOImpl implements UserSetFormDAO {
	/** UserSettingServiceImpl's set type of data sets, which are stored with empty form keys */
	private static final String DATA_SET = "DataSet";
	/**
	 * A shared WHERE prefix; its four placeholders take setType, formId, dataSourceId and
	 * menuItemId, in that order, before any further parameters.
	 */
	private static final String KEY = "set_type = ? and form_id = ? and data_source_id = ? and menu_item_id = ?";

	public UserSetFormDAOImpl() {
	}

	/**
	 * 所有用户的设置，"ownerId:setName"
	 */
	public List<String> getAllUserSet(String setType, String formId, String dataSourceId, String menuItemId) {
		List<String> result = new ArrayList<String>();
		// Sorted by user and then by name; for example, rows (u1, A) and (u2, B) give "u1:A" and
		// "u2:B".
		for (Object row : UserSetSQL.list("select user_id, set_name from user_set_form where " + KEY
				+ " order by user_id, set_name", setType, formId, dataSourceId, menuItemId)) {
			Object[] columns = (Object[]) row;
			result.add(columns[0] + ":" + columns[1]);
		}
		return result;
	}

	public List<String> getUserSet(String setType, String formId, String dataSourceId, String menuItemId,
			String userId) {
		List<String> result = new ArrayList<String>();
		// Returns only settings the user owns; a default adopted from another user is not listed.
		for (Object setName : UserSetSQL.list("select set_name from user_set_form where " + KEY
				+ " and user_id = ? order by set_name", setType, formId, dataSourceId, menuItemId, userId)) {
			result.add((String) setName);
		}
		return result;
	}

	/**
	 * 用户的默认设置，"ownerId:setName"，没有时为null
	 */
	public String getDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId,
			String userId) {
		Object[] defaultSet = findDefault(setType, formId, dataSourceId, menuItemId, userId);
		// For example, owner u2 and name Wide give "u2:Wide".
		return defaultSet == null ? null : defaultSet[0] + ":" + defaultSet[1];
	}

	/**
	 * The user's own names with the default marked "*setName"; a default owned by another user is added as
	 * "*ownerId:setName".
	 */
	public List<String> getAllUserSetWithDefault(String setType, String formId, String dataSourceId,
			String menuItemId, String userId) {
		List<String> result = getUserSet(setType, formId, dataSourceId, menuItemId, userId);
		Object[] defaultSet = findDefault(setType, formId, dataSourceId, menuItemId, userId);
		if (defaultSet != null) {
			// The marker replaces a name only when the user owns the default and has that name in
			// their own list. For example, user u1 with [A, B] and default (u1, B) gets [A, *B];
			// with default (u2, C) the result is [A, B, *u2:C].
			int index = userId.equals(defaultSet[0]) ? result.indexOf(defaultSet[1]) : -1;
			if (index >= 0) {
				result.set(index, "*" + defaultSet[1]);
			} else {
				result.add("*" + defaultSet[0] + ":" + defaultSet[1]);
			}
		}
		return result;
	}

	/**
	 * Makes ownerId's setting setName the user's default and returns its value (null when there is none).
	 */
	public String setDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId,
			String userId, String ownerId, String setName) {
		// The pointer is stored first; the value returned is then read from the owner's row, not
		// from the user's.
		saveDefault(setType, formId, dataSourceId, menuItemId, userId, ownerId, setName);
		return loadUserSet(setType, formId, dataSourceId, menuItemId, ownerId, setName);
	}

	public boolean unsetDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId,
			String userId) {
		// True when a default pointer was removed, false when the user had none.
		return UserSetSQL.update("delete from user_set_form_default where " + KEY + " and user_id = ?", setType, formId,
				dataSourceId, menuItemId, userId) > 0;
	}

	public boolean saveUserSet(final String setType, final String formId, final String dataSourceId,
			final String menuItemId, final String userId, final String setName, final String setValue,
			final boolean isDefault) {
		// The upsert and the default pointer run in one session, between a single ttsbegin and
		// ttscommit.
		UserSetSQL.inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				DravedorSession.ttsbegin();
				// On a duplicate key, the existing row keeps its key columns and takes only the
				// new set_value.
				UserSetSQL.update("insert into user_set_form (set_type, form_id, data_source_id, menu_item_id, user_id,"
						+ " set_name, set_value) values (?, ?, ?, ?, ?, ?, ?)"
						+ " on duplicate key update set_value = values(set_value)",
						setType, formId, dataSourceId, menuItemId, userId, setName, setValue);
				if (isDefault) {
					// The saving user is both the user and the owner of the new default.
					saveDefault(setType, formId, dataSourceId, menuItemId, userId, userId, setName);
				}
				DravedorSession.ttscommit();
				return null;
			}
		});
		// Always returns true; a failure shows up as an exception instead.
		return true;
	}

	public String loadUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId,
			String setName) {
		List<?> values = UserSetSQL.list("select set_value from user_set_form where " + KEY + " and user_id = ? and set_name = ?",
				setType, formId, dataSourceId, menuItemId, userId, setName);
		// Null when no row matches; otherwise the value from the first row.
		return values.isEmpty() ? null : (String) values.get(0);
	}

	public String loadUserSetDefault(String setType, String formId, String dataSourceId, String menuItemId,
			String userId) {
		Object[] defaultSet = findDefault(setType, formId, dataSourceId, menuItemId, userId);
		// Follows the pointer to the owner's row, which may belong to another user.
		return defaultSet == null ? null : loadUserSet(setType, formId, dataSourceId, menuItemId,
				(String) defaultSet[0], (String) defaultSet[1]);
	}

	/**
	 * Also drops every user's default that names this setting.
	 */
	public boolean deleteUserSet(final String setType, final String formId, final String dataSourceId,
			final String menuItemId, final String userId, final String setName) {
		return (Boolean) UserSetSQL.inSession(new DravedorSessionCallBack() {
			public Object execute() throws Throwable {
				DravedorSession.ttsbegin();
				// The result counts only the removed setting rows; removed default pointers do not
				// change it.
				int deleted = UserSetSQL.update("delete from user_set_form where " + KEY + " and user_id = ? and set_name = ?",
						setType, formId, dataSourceId, menuItemId, userId, setName);
				// userId fills the owner_id placeholder here, because the user deleting the
				// setting is its owner.
				UserSetSQL.update("delete from user_set_form_default where " + KEY + " and owner_id = ? and set_name = ?",
						setType, formId, dataSourceId, menuItemId, userId, setName);
				DravedorSession.ttscommit();
				return deleted > 0;
			}
		});
	}

	/**
	 * 默认设置为ownerId的设置的用户
	 */
	public List<String> listUsersByDefaultUserId(String ownerId, String formId, String dataSourceId) {
		List<String> result = new ArrayList<String>();
		// Filters only by owner, form and data source, across all set types and menu items;
		// distinct lists a user once even if they have several such defaults.
		for (Object userId : UserSetSQL.list("select distinct user_id from user_set_form_default where owner_id = ?"
				+ " and form_id = ? and data_source_id = ? order by user_id", ownerId, formId, dataSourceId)) {
			result.add((String) userId);
		}
		return result;
	}

	/**
	 * 用户的全部数据集：一个DataSets文档，每个数据集一个DataSet元素（name属性为名称，内容为其值）
	 */
	public String loadUserDataSetSetting(String userId) {
		Document doc = DocumentHelper.createDocument();
		Element dataSets = doc.addElement("DataSets");
		// Data sets use the DataSet type with empty form, data source and menu item ids, the same
		// keys loadUserDataSet reads.
		for (Object row : UserSetSQL.list("select set_name, set_value from user_set_form where " + KEY
				+ " and user_id = ? order by set_name", DATA_SET, "", "", "", userId)) {
			Object[] columns = (Object[]) row;
			// setText stores the value as text, so any markup in it is escaped in the output and
			// does not become child elements.
			dataSets.addElement("DataSet").addAttribute("name", (String) columns[0]).setText((String) columns[1]);
		}
		return doc.asXML();
	}

	public String loadUserDataSet(String userId, String dataSetName) {
		return loadUserSet(DATA_SET, "", "", "", userId, dataSetName);
	}

	/** (ownerId, setName) of the user's default, or null */
	private Object[] findDefault(String setType, String formId, String dataSourceId, String menuItemId,
			String userId) {
		// Uses the first row; column 0 is owner_id and column 1 is set_name.
		List<?> rows = UserSetSQL.list("select owner_id, set_name from user_set_form_default where " + KEY + " and user_id = ?",
				setType, formId, dataSourceId, menuItemId, userId);
		return rows.isEmpty() ? null : (Object[]) rows.get(0);
	}

	private void saveDefault(String setType, String formId, String dataSourceId, String menuItemId, String userId,
			String ownerId, String setName) {
		// On a duplicate key, the pointer's owner_id and set_name are overwritten.
		UserSetSQL.update("insert into user_set_form_default (set_type, form_id, data_source_id, menu_item_id, user_id, owner_id,"
				+ " set_name) values (?, ?, ?, ?, ?, ?, ?) on duplicate key update owner_id = values(owner_id),"
				+ " set_name = values(set_name)", setType, formId, dataSourceId, menuItemId, userId, ownerId, setName);
	}
}
