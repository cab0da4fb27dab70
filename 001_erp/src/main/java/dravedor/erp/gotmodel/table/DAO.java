/*
 * Writes single records (insert, delete and update); DAOImpl implements it on the stateless
 * session.
 */
package dravedor.erp.gotmodel.table;

/**
 * 记录的数据访问对象，每个账套一个
 */
public interface DAO {

	void insertRecord(DravedorRecord record);

	void deleteRecord(DravedorRecord record);

	void updateRecord(DravedorRecord record);
}
