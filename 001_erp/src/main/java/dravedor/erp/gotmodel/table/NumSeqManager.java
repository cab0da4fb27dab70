package dravedor.erp.gotmodel.table;

/**
 * 编号管理器
 * 
 */
public interface NumSeqManager {
	
	/**
	 * 获取下一个编号
	 * 
	 */
	public String fetchNextNumSeq(String numSeqName, DravedorRecord rec);
	
	/**
	 * 释放编号
	 * 
	 */
	public void releaseNumSeq(String numSeqName, DravedorRecord rec, String numSeq);

}
