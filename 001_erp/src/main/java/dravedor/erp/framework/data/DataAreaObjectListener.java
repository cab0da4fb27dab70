/*
 * On activation, runs DataAreaManager.initDataAreas, then creates one instance of each type in
 * DataAreaObjectContainer's managed-type map and registers it under the new area's name, switching
 * the caller's area back at the end.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.util.Map;

/**
 * 账套启用后，像启动时对已启用的账套那样，为它建立Hibernate会话工厂和每个多账套托管对象
 */
public class DataAreaObjectListener implements DataAreaListener {
	@Override
	public void onDataAreaActivated(String dataArea) {
		DataAreaManager dataAreaManager = ObjectContainer.getInstance(DataAreaManager.class);
		// 下面的切换会清除线程的当前账套，完成后恢复调用者所用的账套
		String currentDataArea = dataAreaManager.getCurrentDataArea();
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcherImpl.dataAreaAccessKey);
		try {
			// 已有会话工厂的账套沿用原工厂，只为新启用的账套建立
			dataAreaManager.initDataAreas();
			for (Map.Entry<Class<?>, Class<?>> managedType : DataAreaObjectContainer.getManagedTypes().entrySet()) {
				// Switching before newInstance lets the constructor see the new area as current; a
				// failing type aborts the rest, and instances already registered stay.
				switcher.startUsingDataArea(dataArea);
				ObjectContainer.registerObject(managedType.getKey(), dataArea, managedType.getValue().newInstance());
				switcher.endUsingDataArea(dataArea);
			}
		} catch (Exception e) {
			throw new ERPException(String.format("为启用的账套%s建立会话工厂与托管对象失败", dataArea), e);
		} finally {
			// A caller that had no current area is left without one.
			if (currentDataArea != null) {
				switcher.startUsingDataArea(currentDataArea);
			}
		}
	}

	@Override
	public void onDataAreaDisabled(String dataArea) {
	}
}
