/*
 * Contract for persistent records: a record id plus a version number read and written through
 * accessors.
 */
package dravedor.erp.gotmodel.core;

/**
 * 记录模型：每条记录都有recId和recVersion。
 */
public interface GOTModel {

	long getRecId();

	void setRecId(long recId);

	long getRecVersion();

	void setRecVersion(long recVersion);
}
