/*
 * Contract for registering ServerListener callbacks and reading back the registered list.
 */
package dravedor.erp.framework.core;

import java.util.List;

public interface ServerListenerManager {
	void addListener(ServerListener listener);
	
	List<ServerListener> getListeners();
}
