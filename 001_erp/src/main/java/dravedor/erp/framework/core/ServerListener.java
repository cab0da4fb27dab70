/*
 * Callbacks invoked when server startup completes and when the server begins stopping.
 */
package dravedor.erp.framework.core;

public interface ServerListener {
	/**
	 * 服务启动完成时被调用
	 */
	void serverStarted();
	
	/**
	 * 服务停止时被调用
	 */
	void serverStopping();
}
