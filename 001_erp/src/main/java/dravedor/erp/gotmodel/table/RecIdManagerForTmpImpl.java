/*
 * Counts up from 100000000 per instance; synchronized, so concurrent calls get distinct IDs.
 */
package dravedor.erp.gotmodel.table;

/**
 * 临时ID管理的实现，在内存中递增
 * 
 */
public class RecIdManagerForTmpImpl implements RecIdManagerForTmp {
	
	private Long id = 100000000L;

	/**
	 * 获取Tmp类型临时表的唯一ID
	 * 
	 */
	@Override
	public synchronized long getNextRecId() {
		return id++;
	}

}
