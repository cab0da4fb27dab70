/*
 * Sets and clears the thread's current data area as a thread-local property whose key is the value
 * stored under DRAVEDOR_SESSION_ID; DataAreaManagerImpl.getCurrentDataArea reads that same
 * property.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 账套切换器实现类
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {

	/**
	 * 账套管理器访问的授权key
	 */
	public final static String dataAreaAccessKey = "6F8618FF-8B86-D011-B52D-00C06FC868FF";
	
	public DataAreaSwitcherImpl(String accessKey){
		// Any other key is refused, so only code holding this constant can build a switcher.
		if(!DataAreaSwitcherImpl.dataAreaAccessKey.equals(accessKey))
			throw new ERPException(ERPExceptionType.WARN, "\u6388\u6743key\u4e0d\u5bf9\uff0c\u7981\u6b62\u624b\u52a8\u6784\u9020DataAreaManagerExtension\u5b9e\u4f8b\uff01");
	}
			
	@Override
	public void startUsingDataArea(String dataArea) {
		ThreadLocalManager.setProperty((String)ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID), dataArea); 
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		// Clearing to null makes getCurrentDataArea return null when no user is logged in.
		ThreadLocalManager.setProperty((String)ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID), null); 
	}
}
