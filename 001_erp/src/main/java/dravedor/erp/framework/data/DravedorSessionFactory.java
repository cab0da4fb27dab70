package dravedor.erp.framework.data;

import java.util.Map;

/**
 * Keeps one DravedorSession per thread-local session id; closing a session removes its entry.
 */
public interface DravedorSessionFactory {
	/**
	 * 为每一个ThreadId关联一个数据访问对象 iMAS的GongqiSessionId通过ThreadLocal获取
	 */
	DravedorSession newDravedorSession();

	DravedorSession getCurrentDravedorSession();

	void closeCurrentDravedorSession();

	void closeDravedorSession(DravedorSession dravedorSession);
	
	Map<String, DravedorSession> getSessionMap();



}
