package dravedor.erp.gotmodel.userset.form;

import java.util.List;

/**
 * User settings for forms, each scoped by set type, form, data source, menu item and user. setName
 * narrows a lookup to one named setting. The two data set methods are keyed by userId instead.
 */
public interface UserSetFormDAO {

	/**
	 * 获取所有设置
	 * 
	 */
	public List<String> getAllUserSet(String setType, String formId, String dataSourceId, String menuItemId);
	
	/**
	 * 获取设置
	 * 
	 */
	public List<String> getUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId);

	/**
	 * 获取默认设置
	 * 
	 */
	public String getDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId);
	
	/**
	 * 获取所有的设置
	 * 
	 */
	public List<String> getAllUserSetWithDefault(String setType, String formId, String dataSourceId, String menuItemId, String userId);
	
	/**
	 * 设置默认设置
	 * 
	 */
	public String setDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId, String ownerId, String setName);
	
	/**
	 * 取消默认设置
	 * 
	 */
	public boolean unsetDefaultUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId);
	
	/**
	 * 保存设置，存在时修改，不存在时创建
	 * 
	 */
	public boolean saveUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId, String setName, String setValue, boolean isDefault);
	
	/**
	 * 加载设置
	 * 
	 */
	public String loadUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId, String setName);
	
	/**
	 * 加载默认设置
	 * 
	 */
	public String loadUserSetDefault(String setType, String formId, String dataSourceId, String menuItemId, String userId);
	
	/**
	 * 删除设置
	 * 
	 */
	public boolean deleteUserSet(String setType, String formId, String dataSourceId, String menuItemId, String userId, String setName);
	
	/**
	 * 取某个设置的所有用户
	 * 
	 */
	public List<String> listUsersByDefaultUserId(String ownerId, String formId, String dataSourceId);
	
	/**
	 * get DataSetSetting
	 * 
	 */
	public String loadUserDataSetSetting(String userId);
	
	/**
	 * get DataSet Data
	 * 
	 */
	public String loadUserDataSet(String userId, String dataSetName);
	
}
