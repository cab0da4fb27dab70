package dravedor.erp.framework.data;

import java.util.List;

/**
 * Holds the DataAreaListeners to be told when a data area is enabled or disabled.
 */
public interface DataAreaListenerManager {
	void addListener(DataAreaListener listener);

	List<DataAreaListener> getListeners();
}
