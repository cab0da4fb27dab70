package dravedor.erp.framework.data;

/**
 * 账套启用、禁用时的回调
 */
public interface DataAreaListener {
	/**
	 * 账套启用后被调用
	 */
	void onDataAreaActivated(String dataArea);

	/**
	 * 账套禁用前被调用
	 */
	void onDataAreaDisabled(String dataArea);
}
