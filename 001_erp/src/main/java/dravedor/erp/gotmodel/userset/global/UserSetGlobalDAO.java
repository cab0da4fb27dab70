/*
 * Persists the per-user settings XML that UserGlobalSetEntity writes and reads.
 */
package dravedor.erp.gotmodel.userset.global;

public interface UserSetGlobalDAO {
	
	public void save(String userId, String content);
	
	public String load(String userId);
	
}
