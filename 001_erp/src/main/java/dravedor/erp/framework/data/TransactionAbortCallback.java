/*
 * Hook that ttsrollback(callback, message) runs after the rollback and before it throws.
 */
package dravedor.erp.framework.data;

public interface TransactionAbortCallback {
	void execute();

}
