package dravedor.erp.gotmodel.table;

/**
 * 临时ID管理的接口
 * 
 */
public interface RecIdManagerForTmp {
	
	/**
	 * 获取Tmp类型临时表的唯一ID
	 * 
	 */
	public long getNextRecId();

}
