/*
 * Keeps registered ServerListener objects in an insertion-ordered list, logging each class name as
 * it is added.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServerListenerManagerImpl implements ServerListenerManager{
	private static Logger log = Logger.getLogger(ServerListenerManagerImpl.class);
	private List<ServerListener> listeners;
	
	public ServerListenerManagerImpl() {
		listeners = new ArrayList<ServerListener>();
	}
	
	@Override
	public void addListener(ServerListener listener) {
		log.info(String.format("添加新的账套监听器：%s", listener.getClass().getName()));
		listeners.add(listener);
	}

	@Override
	public List<ServerListener> getListeners(){
		return listeners;
	}
}
