/*
 * Gives designer code the enum facts of a table field. Both methods resolve EnumType through
 * GOTFinalValueHelper.getFinalProperty, so a setting inherited from an extended data type counts
 * too. getDataSourceByTableField then loads the referenced Enum entity and turns each EnumItem, in
 * file order, into a JSON text of its Value and Label.
 */
package client.gongqi.designer.toolsgot;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.gotmodel.clientcache.GOTFinalValueHelper;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 设计器里表字段的工具
 */
public class GOTHelper {

	/**
	 * 字段是否枚举字段（自己或扩展数据类型设置了EnumType），其Default是枚举项的值
	 */
	public static boolean isEnumDefault(Element item) {
		return GOTFinalValueHelper.getFinalProperty(item, "EnumType") != null;
	}

	/**
	 * 字段所用枚举的各枚举项，每项为{"value":枚举值,"label":标签}的JSON文本
	 */
	public static List<String> getDataSourceByTableField(Element item) {
		// Precondition: the field must have an EnumType, as isEnumDefault checks; otherwise
		// enumType is null and the next line throws NullPointerException.
		Element enumType = GOTFinalValueHelper.getFinalProperty(item, "EnumType");
		Element enumEntity = GOTFinalValueHelper.getEntity(EntityType.Enum, enumType.attributeValue("refentityid"));
		List<String> items = new ArrayList<String>();
		for (Object enumItem : enumEntity.selectNodes("EnumItems/EnumItem")) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("value", dravedor.designer.utils.GOTHelper.getPropertyValue((Element) enumItem, "Value"));
			jsonObject.put("label", dravedor.designer.utils.GOTHelper.getPropertyValue((Element) enumItem, "Label"));
			items.add(jsonObject.toJSONString());
		}
		return items;
	}
}
