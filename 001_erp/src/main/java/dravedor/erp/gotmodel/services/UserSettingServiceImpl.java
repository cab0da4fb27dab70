package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;

import java.util.List;

/**
 * Every form-scoped method below takes one composite key, splits it with getFormId,
 * getFormDataSourceId and getMenuItemId, and forwards the three parts, a Type string and the
 * caller's other arguments to the shared UserSetFormDAO. The Design, Query, Export and Analysis
 * groups have the same shape and differ only in the Type constant passed.
 */
public class UserSettingServiceImpl implements UserSettingService {
	/**
	 * Static, so one DAO reference is shared by every instance of this service; it stays null
	 * until the first call to getUserSetFormDAO fills it.
	 */
	private static UserSetFormDAO userSetFormDAO;

	public UserSettingServiceImpl() {
	}

	/**
	 * User-wide properties do not go through the DAO; they are stored and read through static
	 * methods on UserGlobalSetEntity, keyed only by userId.
	 */
	public boolean saveUserProperties(String userId, UserGlobalSetEntity entity) {
		return UserGlobalSetEntity.storeUserProperties(userId, entity);
	}

	public UserGlobalSetEntity loadUserProperties(String userId) {
		return UserGlobalSetEntity.readUserProperties(userId);
	}

	/**
	 * Returns the form part of a composite key. For "SalesOrder_Header.Edit" the prefix is
	 * "SalesOrder_Header" and the result is "SalesOrder"; for "Invoice&Print" the prefix and
	 * result are both "Invoice".
	 */
	private String getFormId(String key) {
		try {
			// An '&' anywhere in the key takes precedence over '.', so "A.B&C" gives the prefix
			// "A.B". With neither separator, indexOf returns -1, substring(0, -1) throws, and the
			// catch turns that into a WARN ERPException.
			String prefix = (key.contains("&")) ? key.substring(0, key.indexOf('&')) : key.substring(0, key.indexOf('.'));
			// Only the first underscore splits form from data source, so "Sales_Order_Head" gives
			// form "Sales" and leaves "Order_Head" for the data source part.
			int index = prefix.indexOf('_');
			if (index == -1) {
				return prefix;
			}
			return prefix.substring(0, index);
		} catch (Exception e) {
			// Any failure, including a null key failing in contains, is reported as a WARN
			// ERPException that carries the offending key.
			throw new ERPException(ERPExceptionType.WARN, "解析formId出错，key=" + key);
		}
	}

	/**
	 * Parses the same prefix as getFormId but keeps the text after the first underscore.
	 * "SalesOrder_Header.Edit" gives "Header"; a prefix without '_' gives the empty string, not
	 * null.
	 */
	private String getFormDataSourceId(String key) {
		try {
			String prefix = (key.contains("&")) ? key.substring(0, key.indexOf('&')) : key.substring(0, key.indexOf('.'));
			int index = prefix.indexOf('_');
			if (index == -1) {
				return "";
			}
			return prefix.substring(index + 1);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN, "解析formDataSourceId出错，key=" + key);
		}
	}

	/**
	 * Returns everything after the first '&', or after the first '.' when there is no '&'. For
	 * "SalesOrder_Header.Edit" this is "Edit". With neither separator, indexOf returns -1, so
	 * substring(0) returns the whole key instead of throwing.
	 */
	private String getMenuItemId(String key) {
		try {
			return (key.contains("&")) ? key.substring(key.indexOf('&') + 1) : key.substring(key.indexOf('.') + 1);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN, "解析menuItemId出错，key=" + key);
		}
	}

	/**
	 * Looks the DAO up in ObjectContainer on first use and caches it in the static field, so later
	 * calls from any instance reuse the same object.
	 */
	private UserSetFormDAO getUserSetFormDAO() {
		if (userSetFormDAO == null) {
			userSetFormDAO = ObjectContainer.getInstance(UserSetFormDAO.class);
		}
		return userSetFormDAO;
	}

	/**
	 * The formId parameter here and in the methods below is the full composite key, not a bare
	 * form id. Java evaluates arguments left to right, so a key without '&' or '.' fails in
	 * getFormId before the DAO is called.
	 */
	public List<String> getAllFormDesigns(String formId) {
		return getUserSetFormDAO().getAllUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId));
	}

	/**
	 * Lists one user's design entries through the DAO's default-aware query. getAllFormDesigns
	 * above passes no user and so covers the form for all users.
	 */
	public List<String> getUserFormDesignsWithDefault(String formId, String userId) {
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public List<String> getUserFormDesigns(String formId, String userId) {
		return getUserSetFormDAO().getUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	/**
	 * The user whose default is being set and the owner of the chosen design are passed
	 * separately, so a user can pick another owner's design by name. The DAO's String result is
	 * returned unchanged.
	 */
	public String setUserDefaultFormDesign(String formId, String userId, String formDesignOwnerId,
			String formDesignName) {
		return getUserSetFormDAO().setDefaultUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignOwnerId, formDesignName);
	}

	public void unsetUserDefaultFormDesign(String formId, String userId) {
		getUserSetFormDAO().unsetDefaultUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	/**
	 * With saveAsDefault true, the saved design is also meant as the user's default; the flag and
	 * the XML text are passed to the DAO as given.
	 */
	public boolean saveUserFormDesign(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault) {
		return getUserSetFormDAO().saveUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName, formDesignXML, saveAsDefault);
	}

	public String loadUserFormDesign(String formId, String userId, String formDesignName) {
		return getUserSetFormDAO().loadUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	/**
	 * Loads the user's default design without a name. Compare loadUserFormDesign, which picks an
	 * entry by name.
	 */
	public String loadUserDefaultFormDesign(String formId, String userId) {
		return getUserSetFormDAO().loadUserSetDefault(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public void deleteUserFormDesign(String formId, String userId, String formDesignName) {
		getUserSetFormDAO().deleteUserSet(Type.Design, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	/**
	 * Query entries go through the same DAO calls and key parsing as designs; only the Type
	 * constant differs.
	 */
	public boolean saveUserFormQuery(String formId, String userId, String formQueryName, String formQueryXML,
			boolean saveAsDefault) {
		return getUserSetFormDAO().saveUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formQueryName, formQueryXML, saveAsDefault);
	}

	public String loadUserDefaultFormQuery(String formId, String userId) {
		return getUserSetFormDAO().loadUserSetDefault(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public List<String> getUserFormQueriesWithDefault(String formId, String userId) {
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public List<String> getAllFormQueries(String formId) {
		return getUserSetFormDAO().getAllUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId));
	}

	public List<String> getUserFormQueries(String formId, String userId) {
		return getUserSetFormDAO().getUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	/**
	 * The owner id lets a user choose another owner's query as their default, as
	 * setUserDefaultFormDesign does for designs.
	 */
	public String setUserDefaultFormQuery(String formId, String userId, String formQueryOwnerId, String formQueryName) {
		return getUserSetFormDAO().setDefaultUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formQueryOwnerId, formQueryName);
	}

	public void unsetUserDefaultFormQuery(String formId, String userId) {
		getUserSetFormDAO().unsetDefaultUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public String loadUserFormQuery(String formId, String userId, String formQueryName) {
		return getUserSetFormDAO().loadUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formQueryName);
	}

	public void deleteUserFormQuery(String formId, String userId, String formQueryName) {
		getUserSetFormDAO().deleteUserSet(Type.Query, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formQueryName);
	}

	/**
	 * Export entries reuse the design-style parameter names but are stored under Type.Export.
	 */
	public List<String> getAllFormExports(String formId) {
		return getUserSetFormDAO().getAllUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId));
	}

	public List<String> getUserFormExportsWithDefault(String formId, String userId) {
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public List<String> getUserFormExports(String formId, String userId) {
		return getUserSetFormDAO().getUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	/**
	 * Same call as setUserDefaultFormDesign except for Type.Export, so both groups keep their
	 * defaults apart for the same key.
	 */
	public String setUserDefaultFormExport(String formId, String userId, String formDesignOwnerId,
			String formDesignName) {
		return getUserSetFormDAO().setDefaultUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignOwnerId, formDesignName);
	}

	public void unsetUserDefaultFormExport(String formId, String userId) {
		getUserSetFormDAO().unsetDefaultUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public boolean saveUserFormExport(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault) {
		return getUserSetFormDAO().saveUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName, formDesignXML, saveAsDefault);
	}

	public String loadUserFormExport(String formId, String userId, String formDesignName) {
		return getUserSetFormDAO().loadUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	public String loadUserDefaultFormExport(String formId, String userId) {
		return getUserSetFormDAO().loadUserSetDefault(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public void deleteUserFormExport(String formId, String userId, String formDesignName) {
		getUserSetFormDAO().deleteUserSet(Type.Export, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	/**
	 * Analysis entries follow the same pattern under Type.Analysis, with the same parsing and
	 * failure rules for the key.
	 */
	public List<String> getAllFormAnalysises(String formId) {
		return getUserSetFormDAO().getAllUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId));
	}

	public List<String> getUserFormAnalysisesWithDefault(String formId, String userId) {
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.Analysis, getFormId(formId),
				getFormDataSourceId(formId), getMenuItemId(formId), userId);
	}

	public List<String> getUserFormAnalysises(String formId, String userId) {
		return getUserSetFormDAO().getUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public String setUserDefaultFormAnalysis(String formId, String userId, String formDesignOwnerId,
			String formDesignName) {
		return getUserSetFormDAO().setDefaultUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignOwnerId, formDesignName);
	}

	public void unsetUserDefaultFormAnalysis(String formId, String userId) {
		getUserSetFormDAO().unsetDefaultUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public boolean saveUserFormAnalysis(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault) {
		return getUserSetFormDAO().saveUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName, formDesignXML, saveAsDefault);
	}

	public String loadUserFormAnalysis(String formId, String userId, String formDesignName) {
		return getUserSetFormDAO().loadUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	public String loadUserDefaultFormAnalysis(String formId, String userId) {
		return getUserSetFormDAO().loadUserSetDefault(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId);
	}

	public void deleteUserFormAnalysis(String formId, String userId, String formDesignName) {
		getUserSetFormDAO().deleteUserSet(Type.Analysis, getFormId(formId), getFormDataSourceId(formId),
				getMenuItemId(formId), userId, formDesignName);
	}

	// 用户数据集
	public boolean saveUserDateSet(String userId, String dataSetName, String dataSetContent) {
		// Data sets are not tied to a form, so the three key parts are passed as empty strings and
		// no key parsing can throw. saveAsDefault is always false here.
		return getUserSetFormDAO().saveUserSet(Type.DataSet, "", "", "", userId, dataSetName, dataSetContent, false);
	}

	/**
	 * Reads through the DAO's dedicated loadUserDataSet method instead of the generic loadUserSet
	 * with Type.DataSet used by loadUserDataSet below.
	 */
	public String loadUserDataSet2(String userId, String dataSetName) {
		return getUserSetFormDAO().loadUserDataSet(userId, dataSetName);
	}

	public String loadUserDataSet(String userId, String dataSetName) {
		return getUserSetFormDAO().loadUserSet(Type.DataSet, "", "", "", userId, dataSetName);
	}

	/**
	 * Returns the user's data set entries through the default-aware query, with empty strings for
	 * the form parts.
	 */
	public List<String> getUserDataSet(String userId) {
		return getUserSetFormDAO().getAllUserSetWithDefault(Type.DataSet, "", "", "", userId);
	}

	public void deleteUserDataSet(String userId, String dataSetName) {
		getUserSetFormDAO().deleteUserSet(Type.DataSet, "", "", "", userId, dataSetName);
	}

	/**
	 * 加载当前用户的数据集设置
	 */
	public String loadUserDataSetSetting() {
		// The user id comes from the current UserSession, not from a parameter, so this needs a
		// session bound to the current call.
		String userId = UserSession.current().getUserId();
		return getUserSetFormDAO().loadUserDataSetSetting(userId);
	}

	/**
	 * These strings are passed as the first DAO argument and keep the five kinds of saved settings
	 * apart; changing a value changes what is sent for that kind.
	 */
	private class Type {
		public static final String Design = "Design";
		public static final String Query = "Query";
		public static final String Export = "Export";
		public static final String Analysis = "Analysis";
		public static final String DataSet = "DataSet";
	}
}
