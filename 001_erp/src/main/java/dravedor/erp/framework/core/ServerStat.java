/*
 * Holds process-wide server status in one eagerly built instance: a random id fixed at class load,
 * the start time and a started flag. The setters are package-private; until they run, the start
 * time is null and the flag false.
 */
package dravedor.erp.framework.core;

import java.util.Date;
import java.util.UUID;

public class ServerStat {
	private static ServerStat stat=new ServerStat();
	
	private String serverStatId = UUID.randomUUID().toString();
	
	public String getServerStatId() {
		return serverStatId;
	}
	
	/**
	 * 服务器启动时间
	 */
	private Date startedTime;
	
	/**
	 * 标记服务器是否已经启动完成
	 */
	private boolean isStarted=false;
	
	private ServerStat() {}
	
	public static ServerStat getStat() {
		return stat;
	}
	
	public Date getServerStartedTime() {
		return startedTime;
	}

	public boolean isStarted() {
		return isStarted;
	}
	
	void setServerStartedTime(Date startedTime) {
		this.startedTime = startedTime;
	}

	void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}
}
