/*
 * Holds a user's global UI preferences and converts them to and from an XML document with a
 * Properties root and one child element per field. The XML is kept as text per user through
 * UserSetGlobalDAO. storeUserProperties writes every field and hands the XML to the DAO.
 * readUserProperties parses it back and returns null when nothing is stored for the user. Reading
 * tolerates absent elements: most flags then read as false, while a few have their own fallbacks.
 */
package dravedor.erp.gotmodel.userset.global;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UserGlobalSetEntity implements Serializable {

	public boolean isEditMode;
	public boolean autoEnterList;
	public boolean clickEnterList;
	public boolean isDebug;
	public boolean isReportBrowser;
	public boolean isStayWindowMem;
	public boolean isShowBusyRemote;
	public boolean isAutoSavePrompt;
	public boolean isRecSavePrompt;
	public boolean isDelPrompt;
	public boolean useFixedMainMenu; // 使用固定的主菜单
	public boolean useFixedForm; // 使用固定定位
	public boolean showOprInfo; // 显示操作信息
	// flickerTime：0不闪烁，1输入框没有内容时闪烁，2有内容时常闪烁
	/**
	 * 焦点字段闪烁<br/>
	   0不闪烁，<br/>
	   1输入框没有内容时闪烁，<br/>
	   2有内容时常闪烁
	 * 
	 */
	public long flickerTime;
	public boolean downNewRec; // 方向下键一直下移到新记录
	public boolean showLeftMenu; // 显示左侧导航菜单
	public boolean showLeftListMenu; // 显示左侧列表菜单
	public boolean showToolMenu; // 显示工具栏菜单
	public boolean innerToolBar; // 菜单置于内
	public boolean hideToolBar; // 隐藏工具栏
	/**
	 * 掉线后不用登录自动重新登录，默认false
	 * 
	 */
	public boolean netErrorAutoLogin = false;
	
	/**
	 * 菜单的客制化设置，模块、引用模块等的设置
	 * 
	 */
	public String menuCustomObject = "";
	
	/**
	 * Builds the document fresh each time, so the stored text always holds every field and
	 * replaces the whole previous value in one save call.
	 */
	public static boolean storeUserProperties(String userId, UserGlobalSetEntity ugse) {
		Document doc = DocumentHelper.createDocument();
		Element ps = doc.addElement("Properties");
		ps.addElement("autoEnterList").setText(String.valueOf(ugse.autoEnterList));
		ps.addElement("clickEnterList").setText(String.valueOf(ugse.clickEnterList));
		ps.addElement("flickerTime").setText(String.valueOf(ugse.flickerTime));
		ps.addElement("isAutoSavePrompt").setText(String.valueOf(ugse.isAutoSavePrompt));
		ps.addElement("isDebug").setText(String.valueOf(ugse.isDebug));
		ps.addElement("isDelPrompt").setText(String.valueOf(ugse.isDelPrompt));
		ps.addElement("isEditMode").setText(String.valueOf(ugse.isEditMode));
		ps.addElement("isRecSavePrompt").setText(String.valueOf(ugse.isRecSavePrompt));
		ps.addElement("isReportBrowser").setText(String.valueOf(ugse.isReportBrowser));
		ps.addElement("isShowBusyRemote").setText(String.valueOf(ugse.isShowBusyRemote));
		ps.addElement("isStayWindowMem").setText(String.valueOf(ugse.isStayWindowMem));
		ps.addElement("useFixedMainMenu").setText(String.valueOf(ugse.useFixedMainMenu));
		ps.addElement("useFixedForm").setText(String.valueOf(ugse.useFixedForm));
		ps.addElement("showOprInfo").setText(String.valueOf(ugse.showOprInfo));
		ps.addElement("downNewRec").setText(String.valueOf(ugse.downNewRec));
		ps.addElement("showLeftMenu").setText(String.valueOf(ugse.showLeftMenu));
		ps.addElement("showLeftListMenu").setText(String.valueOf(ugse.showLeftListMenu));
		ps.addElement("showToolMenu").setText(String.valueOf(ugse.showToolMenu));
		ps.addElement("innerToolBar").setText(String.valueOf(ugse.innerToolBar));
		ps.addElement("hideToolBar").setText(String.valueOf(ugse.hideToolBar));
		ps.addElement("netErrorAutoLogin").setText(String.valueOf(ugse.netErrorAutoLogin));
		// menuCustomObject is written under the element name menuCustom, which readUserProperties
		// reads back into the same field.
		ps.addElement("menuCustom").setText(ugse.menuCustomObject);
		
		UserSetGlobalDAO dao = ObjectContainer.getInstance(UserSetGlobalDAO.class);
		dao.save(userId, doc.asXML());
		
		// Returns true once save returns; exceptions from the DAO propagate instead.
		return true;
	}
	
	/**
	 * Reads elements by name, so their order in the stored XML does not matter and the root's name
	 * is not checked.
	 */
	public static UserGlobalSetEntity readUserProperties(String userId) {
		UserSetGlobalDAO dao = ObjectContainer.getInstance(UserSetGlobalDAO.class);
		String content = dao.load(userId);
		Document doc = null;
		try {
			if(content==null) {
				doc = null;
			} else {
				doc = DocumentHelper.parseText(content);
			}
		} catch(DocumentException e) {
			// Malformed stored text surfaces as an ERPException wrapping the parse error.
			throw new ERPException(e);
		}
		// Null content means no settings were saved for this user; callers get null, not an entity
		// with defaults.
		if(doc==null) {
			return null;
		}

		Element ps = doc.getRootElement();
		
		UserGlobalSetEntity ugse = new UserGlobalSetEntity();
		// For these flags a missing element gives null text, which Boolean.parseBoolean reads as
		// false, as it does any text other than "true" ignoring case.
		ugse.autoEnterList = Boolean.parseBoolean(ps.elementText("autoEnterList"));
		ugse.clickEnterList = Boolean.parseBoolean(ps.elementText("clickEnterList"));
		// flickerTime must be present and numeric; null or non-numeric text makes Long.parseLong
		// throw NumberFormatException.
		ugse.flickerTime = Long.parseLong(ps.elementText("flickerTime"));
		ugse.isAutoSavePrompt = Boolean.parseBoolean(ps.elementText("isAutoSavePrompt"));
		ugse.isDebug = Boolean.parseBoolean(ps.elementText("isDebug"));
		ugse.isDelPrompt = Boolean.parseBoolean(ps.elementText("isDelPrompt"));
		ugse.isEditMode = Boolean.parseBoolean(ps.elementText("isEditMode"));
		ugse.isRecSavePrompt = Boolean.parseBoolean(ps.elementText("isRecSavePrompt"));
		ugse.isReportBrowser = Boolean.parseBoolean(ps.elementText("isReportBrowser"));
		ugse.isShowBusyRemote = Boolean.parseBoolean(ps.elementText("isShowBusyRemote"));
		ugse.isStayWindowMem = Boolean.parseBoolean(ps.elementText("isStayWindowMem"));
		ugse.useFixedMainMenu = Boolean.parseBoolean(ps.elementText("useFixedMainMenu"));
		ugse.useFixedForm = Boolean.parseBoolean(ps.elementText("useFixedForm"));
		ugse.showOprInfo = Boolean.parseBoolean(ps.elementText("showOprInfo"));
		ugse.downNewRec = Boolean.parseBoolean(ps.elementText("downNewRec"));

		// Missing or blank text defaults to true here, e.g. an empty showLeftMenu element yields
		// true.
		if(ps.element("showLeftMenu")==null || StringHelper.isBlank(ps.elementText("showLeftMenu"))) {
			ugse.showLeftMenu = true;
		} else {
			ugse.showLeftMenu = Boolean.parseBoolean(ps.elementText("showLeftMenu"));
		}
		if(ps.element("showLeftListMenu")==null || StringHelper.isBlank(ps.elementText("showLeftListMenu"))) {
			ugse.showLeftListMenu = true;
		} else {
			ugse.showLeftListMenu = Boolean.parseBoolean(ps.elementText("showLeftListMenu"));
		}
		// Only a missing element defaults to true here; an empty showToolMenu element parses as
		// false, unlike showLeftMenu.
		if(ps.element("showToolMenu")==null) {
			ugse.showToolMenu = true;
		} else {
			ugse.showToolMenu = Boolean.parseBoolean(ps.elementText("showToolMenu"));
		}
		// innerToolBar, hideToolBar and netErrorAutoLogin default to false when their element is
		// absent.
		if(ps.element("innerToolBar")==null) {
			ugse.innerToolBar = false;
		} else {
			ugse.innerToolBar = Boolean.parseBoolean(ps.elementText("innerToolBar"));
		}
		if(ps.element("hideToolBar")==null) {
			ugse.hideToolBar = false;
		} else {
			ugse.hideToolBar = Boolean.parseBoolean(ps.elementText("hideToolBar"));
		}
		if(ps.element("netErrorAutoLogin")==null) {
			ugse.netErrorAutoLogin = false;
		} else {
			ugse.netErrorAutoLogin = Boolean.parseBoolean(ps.elementText("netErrorAutoLogin"));
		}
		// A missing menuCustom element yields an empty string, so the field is never left null
		// after reading.
		if(ps.element("menuCustom")!=null && ps.elementText("menuCustom")!=null) {
			ugse.menuCustomObject = ps.elementText("menuCustom");
		} else {
			ugse.menuCustomObject = "";
		}
		
		return ugse;
	}
}
