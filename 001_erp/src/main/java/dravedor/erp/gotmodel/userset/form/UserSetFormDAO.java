package dravedor.erp.gotmodel.userset.form;

import java.util.List;

/**
 * User settings for forms, each scoped by user, form, module and set type. setName and setValue
 * narrow a lookup to one named setting. The two data set methods are keyed by dataSetId instead.
 */
public interface UserSetFormDAO {

	/**
	 * 获取所有设置
	 * 
	 */
	public List<String> getAllUserSet(String userId, String formId, String moduleId, String setType);
	
	/**
	 * 获取设置
	 * 
	 */
	public List<String> getUserSet(String userId, String formId, String moduleId, String setType, String setName);

	/**
	 * 获取默认设置
	 * 
	 */
	public String getDefaultUserSet(String userId, String formId, String moduleId, String setType, String setName);
	
	/**
	 * 获取所有的设置
	 * 
	 */
	public List<String> getAllUserSetWithDefault(String userId, String formId, String moduleId, String setType, String setName);
	
	/**
	 * 设置默认设置
	 * 
	 */
	public String setDefaultUserSet(String userId, String formId, String moduleId, String setType, String setName, String setValue, String setDesc);
	
	/**
	 * 取消默认设置
	 * 
	 */
	public boolean unsetDefaultUserSet(String userId, String formId, String moduleId, String setType, String setName);
	
	/**
	 * 保存设置，存在时修改，不存在时创建
	 * 
	 */
	public boolean saveUserSet(String userId, String formId, String moduleId, String setType, String setApply, String setName, String setValue, boolean isDefault);
	
	/**
	 * 加载设置
	 * 
	 */
	public String loadUserSet(String userId, String formId, String moduleId, String setType, String setName, String setValue);
	
	/**
	 * 加载默认设置
	 * 
	 */
	public String loadUserSetDefault(String userId, String formId, String moduleId, String setType, String setName);
	
	/**
	 * 删除设置
	 * 
	 */
	public boolean deleteUserSet(String userId, String formId, String moduleId, String setType, String setName, String setValue);
	
	/**
	 * 取某个设置的所有用户
	 * 
	 */
	public List<String> listUsersByDefaultUserId(String userId, String formId, String moduleId);
	
	/**
	 * get DataSetSetting
	 * 
	 */
	public String loadUserDataSetSetting(String dataSetId);
	
	/**
	 * get DataSet Data
	 * 
	 */
	public String loadUserDataSet(String dataSetId, String userId);
	
}
