/*
 * Keeps the set of enabled data areas, each read from a dataArea.<name>.xml file under
 * config/dataArea in the environment's base directory, and lets callers look them up, initialize,
 * enable and disable them. The map of enabled areas is filled on the first getDataAreas call and
 * afterwards changed only by enableDataArea and disableDataArea, which also notify the registered
 * DataAreaListener objects. Per-area setup runs between startUsingDataArea and endUsingDataArea on
 * the switcher registered by the constructor, so the thread's current area is set meanwhile. The
 * current area comes from the logged-in session, or else from the thread-local value that switcher
 * writes.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 账套管理器
 */
public class DataAreaManagerImpl implements DataAreaManager {
	/**
	 * Null until the first getDataAreas call; then holds only enabled areas keyed by name, in file
	 * listing order.
	 */
	private Map<String, DataArea> dataAreas;
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);

	/**
	 * 基于DataAreaSwitcher扩展进行账套的切换
	 */
	public DataAreaManagerImpl(){
		// The switcher's constructor demands this access key, and initDataAreas and
		// DataAreaObjectContainer fetch the switcher by the same key.
		ObjectContainer.registerInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey,new DataAreaSwitcherImpl(DataAreaSwitcherImpl.dataAreaAccessKey));
	}

	/**
	 * 初始化所有账套
	 */
	@Override
	public void initDataAreas(){
		Collection<DataArea> dataAreas = this.getDataAreas();

		for(DataArea dataArea:dataAreas){
			// The area is the thread's current one while its factory is created; the finally block
			// clears it even when setup throws, so a failure leaves the thread unbound.
			ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey).startUsingDataArea(dataArea.getName());

			try {
				// An existing factory for the name is reused, so a repeated initDataAreas call
				// creates no second factory for an area.
				DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName());
				if (sessionFactory == null) {
					sessionFactory = new DravedorHibernateSessionFactoryImpl(dataArea.getName());
					ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(), sessionFactory);
				}

				// The URLs keep the literal {baseURL} placeholder; only the path after it is fixed
				// here.
				dataArea.setServiceURL("{baseURL}/DravedorERP");
				dataArea.setMessageURL("{baseURL}/DravedorERP/messagebroker/streamingamf");
				dataArea.setResourceURL("{baseURL}/DravedorERP/resource");
				dataArea.setRunningStatus(DataAreaRunningStatus.Initialized);	// 标记账套已进入初始化状态
			} finally {
				ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey).endUsingDataArea(dataArea.getName());
			}
		}
	}

	/* (non-Javadoc)
	 * @see dravedor.erp.framework.data.DataAreaManager#getDataAreas()
	 */
	@Override
	public synchronized Collection<DataArea> getDataAreas(){
		// The scan runs only once; later enabling or disabling edits this map instead of
		// rescanning. The returned values are a live view, so such edits show through it.
		if (this.dataAreas == null) {
			this.dataAreas = scanDataAreas(false);	 // 加载账套信息
		}
		return this.dataAreas.values();
	}

	/**
	 * 加载账套信息。 
	 * @param includeDisabled 是否包含所有账套信息（包括被禁用的账套信息）。<p />
	 *  <ul>
	 * 	<li>false，只返回被激活的账套信息。</li>
	 * 	<li>true，返回所有账套信息。</li>
	 *  <ul>
	 * 
	 * @return
	 */
	private synchronized Map<String, DataArea> scanDataAreas(boolean includeDisabled){
		// LinkedHashMap keeps the order listFiles gives, and the synchronized wrapper supplies the
		// lock that getCurrentUserSession takes while copying.
		Map<String, DataArea>  map = Collections.synchronizedMap(new LinkedHashMap<String, DataArea>());

		log.info("\u5f00\u59cb\u68c0\u6d4b\u7cfb\u7edf\u4e2d\u914d\u7f6e\u7684\u8d26\u5957\u5217\u8868");
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
		log.info("\u8d26\u5957\u5217\u8868\u76ee\u5f55\u4e3a\uff1a" + dataAreaBaseDir.getAbsolutePath());

		File[] dataAreaConfigFiles = dataAreaBaseDir.listFiles();
		for(File dataAreaConfigFile:dataAreaConfigFiles){
			String filename = dataAreaConfigFile.getName();
			if (filename.endsWith(".xml")) {
				// The name must split on dots into exactly three parts: "dataArea.main.xml" gives
				// area "main", while "dataArea.a.b.xml" (four parts) or "other.main.xml" is logged
				// as invalid and skipped.
				String[] filenameSections = filename.split("\\.");

				if (filenameSections.length != 3 || !filenameSections[0].equals("dataArea") || !filenameSections[2].equals("xml")) {
					log.warn(String.format("\u68c0\u6d4b\u5230\u975e\u6cd5\u7684\u8d26\u5957\u6570\u636e\u5e93\u914d\u7f6e\u6587\u4ef6\uff1a%s", filename));
				}else{
					log.info(String.format("\u68c0\u6d4b\u5230\u8d26\u5957\uff1a%s", filenameSections[1]));
					DataArea dataArea = new DataArea(filenameSections[1], dataAreaConfigFile);
					if(includeDisabled){
						map.put(filenameSections[1], dataArea);
					}else{
						// Disabled areas are left out; enableDataArea later reads their file again
						// through loadDataArea.
						if(dataArea.getMgtStatus() != DataAreaMgtStatus.Disabled)	// 仅保留已启用的账套
						map.put(filenameSections[1], dataArea);
					}
				}
			}
		}

		return map;
	}

	/**
	 * 根据指定的账套名，加载账套配置文件，以便获取账套的配置信息。
	 * <p />
	 * 该方法一般用于旧禁止的账套在启用时，使用该方法加载其配置信息
	 * 
	 * @param dataArea
	 * @return
	 */
	private synchronized DataArea loadDataArea(String dataArea){
		// Builds the name scanDataAreas accepts, so area "main" is read from
		// config/dataArea/dataArea.main.xml; a missing file gives null, which enableDataArea turns
		// into an exception.
		File dataAreaBaseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config/dataArea");
		File dataAreaConfigFile = new File(dataAreaBaseDir, String.format("dataArea.%s.xml", dataArea));
		if (dataAreaConfigFile.exists()) {
			log.info(String.format("\u4ece%s\u914d\u7f6e\u6587\u4ef6\u52a0\u8f7d\u8d26\u5957", dataAreaConfigFile.getName()));
			return new DataArea(dataArea, dataAreaConfigFile);
		} else {
			log.warn(String.format("%s\u8d26\u5957\u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u52a0\u8f7d\u8d26\u5957", dataAreaConfigFile.getName()));
		}

		return null;
	}

	/**
	 * 获取当前所使用的账套
	 */
	@Override
	public String getCurrentDataArea() {
		// Without a logged-in session the result is whatever startUsingDataArea last stored for
		// this thread's session id; either branch may return null.
		UserSession userSession = getCurrentUserSession();
		if(userSession!= null)
			// 登录用户获取当前账套的方式
			return (String)userSession.getProperty("Dravedor_ERP_Data_Area");
		else
			// 非登录用户获取当前账套的方式
			return (String) ThreadLocalManager.getProperty((String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID));
	}

	/**
	 * 获取当前用户会话
	 * 
	 * @return 在已启用的账套中找不到当前会话时，返回null
	 */
	private UserSession getCurrentUserSession() {
		if (this.dataAreas == null) {
			// 此种情况下无法判断登录用户的所在账套
			return null;
		}

		// The first area in scan order whose manager reports a current session decides the result.
		// The areas are copied under the map's own lock, which enable and disable take as they
		// change it.
		List<DataArea> areas;
		synchronized (this.dataAreas) {
			areas = new ArrayList<DataArea>(this.dataAreas.values());
		}
		for (DataArea dataArea : areas) {
			UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea.getName());
			if (sessionManager != null) {
				UserSession userSession = sessionManager.getCurrentSession();
				if (userSession != null) {
					return userSession;
				}
			}
		}

		return null;
	}

	@Override
	public DataArea getDataArea(String name) {
		// Throws until getDataAreas has loaded the map; afterwards an unknown or disabled name
		// gives null, since disabling removes the entry.
		if (this.dataAreas == null) {
			throw new ERPException(ERPExceptionType.WARN, "\u8d26\u5957\u5c1a\u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u83b7\u53d6\u6307\u5b9a\u7684\u8d26\u5957\uff01");
		}
		
		return this.dataAreas.get(name);
	}

	/**
	 * Refuses the thread's current area and any name not in the enabled map. Listeners run in
	 * reverse registration order, the reverse of enableDataArea, and the status turns Disabled
	 * only after all return; if one throws, the area stays enabled and in the map.
	 */
	@Override
	public synchronized void disableDataArea(String dataArea) {
		log.info(String.format("\u68c0\u67e5%s\u8d26\u5957\u662f\u5426\u6ee1\u8db3\u7981\u7528\u7684\u524d\u63d0\u6761\u4ef6", dataArea));

		// 有效性检查
		if (dataArea.equals(getCurrentDataArea()))
			throw new ERPException(
					ERPExceptionType.WARN,
					String.format("\u5f85\u7981\u7528\u7684\u8d26\u5957%s\u662f\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u8d26\u5957\uff0c\u4e0d\u80fd\u5728\u5f53\u524d\u8d26\u5957\u7981\u7528\u81ea\u8eab\uff0c\u4ee5\u514d\u5f15\u8d77\u6570\u636e\u4e0d\u4e00\u81f4\u6027\uff01",dataArea));

		if (!dataAreas.containsKey(dataArea))
			throw new ERPException(
					ERPExceptionType.WARN,
					String.format("\u5f85\u7981\u7528\u7684\u8d26\u5957%s\u5e76\u4e0d\u5728\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868\u4e2d\uff0c\u4e0d\u80fd\u7981\u7528\u65e0\u6548\u7684\u8d26\u5957\uff01",dataArea));

		log.info(String.format("\u7981\u7528%s\u8d26\u5957", dataArea));
		DataArea da = getDataArea(dataArea);

		// 回调处理
		final List<DataAreaListener> listeners = ObjectContainer.getInstance(DataAreaListenerManager.class).getListeners();
		int size = listeners.size();
		
		// 逆序处理
		for(int i=size - 1; i >= 0; i--)
			listeners.get(i).onDataAreaDisabled(dataArea);

		// 回调处理完成后才标识账套已禁用
		da.setMgtStatus(DataAreaMgtStatus.Disabled);

		log.info(String.format("\u5c06\u7981\u7528\u7684%s\u8d26\u5957\u4ece\u5f53\u524d\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868\u4e2d\u79fb\u9664", dataArea));
		if (dataAreas.containsKey(dataArea))
			dataAreas.remove(dataArea);
	}

	/**
	 * Refuses the current area and one already enabled, then reads its file afresh. The area is
	 * marked Active and put in the map before listeners run in registration order, so they can
	 * look it up; a missing file throws with the map unchanged.
	 */
	@Override
	public synchronized void enableDataArea(String dataArea) {
		log.info(String.format("\u68c0\u67e5%s\u8d26\u5957\u662f\u5426\u6ee1\u8db3\u542f\u7528\u7684\u524d\u63d0\u6761\u4ef6", dataArea));

		// 有效性检查
		if (dataArea.equals(getCurrentDataArea()))
			throw new ERPException(
					ERPExceptionType.ERROR,
					String.format("\u5f85\u542f\u7528\u7684\u8d26\u5957%s\u662f\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u7684\u8d26\u5957\uff0c\u4e0d\u80fd\u91cd\u590d\u542f\u7528\uff01",dataArea));

		if (dataAreas.containsKey(dataArea))
			throw new ERPException(
					ERPExceptionType.ERROR,
					String.format("\u5f85\u542f\u7528\u7684\u8d26\u5957%s\u5df2\u7ecf\u662f\u542f\u7528\u72b6\u6001\uff0c\u4e0d\u80fd\u91cd\u590d\u542f\u7528\uff01",dataArea));

		log.info(String.format("\u52a0\u8f7d\u8d26\u5957\u7684\u914d\u7f6e\u6587\u4ef6\uff0c\u51c6\u5907\u542f\u7528%s\u8d26\u5957", dataArea));
		DataArea dataAreaToActivate = this.loadDataArea(dataArea);
		if (dataAreaToActivate != null) {
			log.info(String.format("\u542f\u7528%s\u8d26\u5957", dataArea));
			dataAreaToActivate.setMgtStatus(DataAreaMgtStatus.Active); 	// 在回调处理之前设置为激活状态

			log.info(String.format("\u5c06\u542f\u7528\u7684%s\u8d26\u5957\u52a0\u5165\u5f53\u524d\u5df2\u542f\u7528\u7684\u8d26\u5957\u5217\u8868", dataArea));
			dataAreas.put(dataArea, dataAreaToActivate);

			// 回调处理
			final List<DataAreaListener> listeners = ObjectContainer.getInstance(DataAreaListenerManager.class).getListeners();
			for(int i=0; i < listeners.size(); i++)
				listeners.get(i).onDataAreaActivated(dataArea);
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("\u52a0\u8f7d%s\u8d26\u5957\u5931\u8d25\uff0c\u65e0\u6cd5\u542f\u7528\u8be5\u8d26\u5957", dataArea));
		}
	}

	/**
	 * Scans afresh on each call, disabled areas included, and leaves the cached map untouched.
	 */
	@Override
	public Collection<DataArea> getDataAreasFromConfig() {
		return this.scanDataAreas(true).values();
	}
}
