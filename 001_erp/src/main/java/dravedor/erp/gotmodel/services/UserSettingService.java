/*
 * Declares the per-user settings contract: global properties keyed by user id, named user data
 * sets, and four parallel families of named form settings (designs, queries, exports, analyses)
 * keyed by formId and user. Each form family declares the same nine operations: list everyone's
 * names or one user's names, list with the default marked, set or unset a default that may be
 * owned by another user, save with an optional default flag, load by name or the default, and
 * delete by name.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;

import java.util.List;

/**
 * 用户设置：全局选项，以及表单的设计、查询、导出、分析和用户数据集。formId is the composite key
 * "form_dataSource&menuItem" (or "form_dataSource.menuItem") that UserSettingServiceImpl splits.
 */
public interface UserSettingService {

	// 全局选项
	boolean saveUserProperties(String userId, UserGlobalSetEntity entity);
	/**
	 * The counterpart of saveUserProperties, keyed only by user id.
	 */
	UserGlobalSetEntity loadUserProperties(String userId);

	// 表单设计
	List<String> getAllFormDesigns(String formId);
	/**
	 * Differs from getUserFormDesigns only in also marking the user's default among the names.
	 */
	List<String> getUserFormDesignsWithDefault(String formId, String userId);
	List<String> getUserFormDesigns(String formId, String userId);
	/**
	 * formDesignOwnerId lets a user adopt another user's design as their own default.
	 */
	String setUserDefaultFormDesign(String formId, String userId, String formDesignOwnerId, String formDesignName);
	void unsetUserDefaultFormDesign(String formId, String userId);
	/**
	 * saveAsDefault chooses whether the saved design also becomes this user's default.
	 */
	boolean saveUserFormDesign(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault);
	String loadUserFormDesign(String formId, String userId, String formDesignName);
	String loadUserDefaultFormDesign(String formId, String userId);
	void deleteUserFormDesign(String formId, String userId, String formDesignName);

	// 表单查询
	boolean saveUserFormQuery(String formId, String userId, String formQueryName, String formQueryXML,
			boolean saveAsDefault);
	String loadUserDefaultFormQuery(String formId, String userId);
	List<String> getUserFormQueriesWithDefault(String formId, String userId);
	List<String> getAllFormQueries(String formId);
	List<String> getUserFormQueries(String formId, String userId);
	/**
	 * formQueryOwnerId lets a user adopt another user's query as their default.
	 */
	String setUserDefaultFormQuery(String formId, String userId, String formQueryOwnerId, String formQueryName);
	void unsetUserDefaultFormQuery(String formId, String userId);
	String loadUserFormQuery(String formId, String userId, String formQueryName);
	void deleteUserFormQuery(String formId, String userId, String formQueryName);

	// 表单导出
	List<String> getAllFormExports(String formId);
	List<String> getUserFormExportsWithDefault(String formId, String userId);
	List<String> getUserFormExports(String formId, String userId);
	/**
	 * The parameter names follow the design methods, but here they name the owner of the export
	 * and the export itself.
	 */
	String setUserDefaultFormExport(String formId, String userId, String formDesignOwnerId, String formDesignName);
	void unsetUserDefaultFormExport(String formId, String userId);
	boolean saveUserFormExport(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault);
	String loadUserFormExport(String formId, String userId, String formDesignName);
	String loadUserDefaultFormExport(String formId, String userId);
	void deleteUserFormExport(String formId, String userId, String formDesignName);

	// 表单分析
	List<String> getAllFormAnalysises(String formId);
	List<String> getUserFormAnalysisesWithDefault(String formId, String userId);
	List<String> getUserFormAnalysises(String formId, String userId);
	/**
	 * As for exports, the design-named parameters name the owner of the analysis and the analysis.
	 */
	String setUserDefaultFormAnalysis(String formId, String userId, String formDesignOwnerId, String formDesignName);
	void unsetUserDefaultFormAnalysis(String formId, String userId);
	boolean saveUserFormAnalysis(String formId, String userId, String formDesignName, String formDesignXML,
			boolean saveAsDefault);
	String loadUserFormAnalysis(String formId, String userId, String formDesignName);
	String loadUserDefaultFormAnalysis(String formId, String userId);
	void deleteUserFormAnalysis(String formId, String userId, String formDesignName);

	// 用户数据集
	boolean saveUserDateSet(String userId, String dataSetName, String dataSetContent);
	String loadUserDataSet2(String userId, String dataSetName);
	String loadUserDataSet(String userId, String dataSetName);
	List<String> getUserDataSet(String userId);
	void deleteUserDataSet(String userId, String dataSetName);
	/**
	 * Unlike the other data set methods, this one takes no user id.
	 */
	String loadUserDataSetSetting();
}
