/*
 * Loads one data area's settings from its XML file in the constructor, then carries its management
 * and running status as mutable fields.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 账套，读取自config/dataArea/dataArea.&lt;name&gt;.xml：根元素的status为管理状态，每个property为该账套的Hibernate配置项。
 */
public class DataArea {
	private String name;
	private DataAreaMgtStatus mgtStatus;
	/**
	 * Starts as Uninitialized for every new instance; the file does not store it.
	 */
	private DataAreaRunningStatus runningStatus = DataAreaRunningStatus.Uninitialized;
	private Properties properties = new Properties();
	private String serviceURL;
	private String messageURL;
	private String resourceURL;

	public DataArea(String name, File configFile) {
		this.name = name;
		try {
			Element root = new SAXReader().read(configFile).getRootElement();
			// The status attribute must equal a DataAreaMgtStatus constant exactly, otherwise
			// valueOf throws IllegalArgumentException, which is not wrapped since only
			// DocumentException is caught.
			mgtStatus = DataAreaMgtStatus.valueOf(root.attributeValue("status"));
			for (Object property : root.elements("property")) {
				Element element = (Element) property;
				// A repeated name keeps the last value; text is trimmed, so surrounding whitespace
				// in the file is dropped.
				properties.setProperty(element.attributeValue("name"), element.getTextTrim());
			}
		} catch (DocumentException e) {
			throw new ERPException("读取账套配置文件失败：" + configFile.getAbsolutePath(), e);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * 账套的Hibernate配置项
	 */
	public Properties getProperties() {
		// Returns the live object, so changes made through it are seen by anything that reads it
		// later.
		return properties;
	}

	public DataAreaMgtStatus getMgtStatus() {
		return mgtStatus;
	}

	public void setMgtStatus(DataAreaMgtStatus mgtStatus) {
		this.mgtStatus = mgtStatus;
	}

	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(DataAreaRunningStatus runningStatus) {
		this.runningStatus = runningStatus;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public void setMessageURL(String messageURL) {
		this.messageURL = messageURL;
	}

	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}
}
