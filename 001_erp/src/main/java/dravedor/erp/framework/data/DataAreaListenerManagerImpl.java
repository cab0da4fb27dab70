package dravedor.erp.framework.data;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are kept in insertion order; enableDataArea calls them in this order, disableDataArea
 * in reverse.
 */
public class DataAreaListenerManagerImpl implements DataAreaListenerManager {
	private static Logger log = Logger.getLogger(DataAreaListenerManagerImpl.class);
	private List<DataAreaListener> listeners = new ArrayList<DataAreaListener>();

	@Override
	public void addListener(DataAreaListener listener) {
		log.info(String.format("添加新的账套监听器：%s", listener.getClass().getName()));
		listeners.add(listener);
	}

	@Override
	public List<DataAreaListener> getListeners() {
		return listeners;
	}
}
