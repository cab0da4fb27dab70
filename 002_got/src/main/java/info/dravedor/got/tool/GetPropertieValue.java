/*
 * Works out the text shown for a property element. The property's own Value is used unless it is
 * empty, or unless it is a ValidateLookup on an item with a DataSource. In those cases the final
 * value for that name is fetched for the owning item, using the report variant for report
 * entities, and wrapped in 【】. A Default on an enum-default item instead has its stored value
 * swapped for the matching label.
 */
package info.dravedor.got.tool;

import client.gongqi.designer.got.node.NodeGOT;
import client.gongqi.designer.got.node.NodeType;

import com.alibaba.fastjson.JSONObject;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.gotmodel.clientcache.GOTFinalValueHelper;

import java.util.List;

import org.dom4j.Element;

public class GetPropertieValue {

	public static String getValue(Element property) {
		String flabel = "";
		if (property != null) {
			flabel = property.elementText("Value");
			// The owning item sits two levels above the property element.
			Element item = property.getParent().getParent();

			if (property.elementText("Name").equals("ValidateLookup")) {
				String datasource = GOTHelper.getPropertyValue(item, "DataSource");
				if (datasource != null && !datasource.equals("")) {
					flabel = "";
				}
			}
			if (flabel.equals("")) {

				Element entity = NodeGOT.getEntity(item);
				// Without an entity there is no final value to look up, so the text is empty.
				if (entity == null)
					return "";

				if (entity.getName().equals(NodeType.REPORT)) {
					flabel = GOTFinalValueHelper.getReprotFinalValue(item, property.elementText("Name"));
				} else {
					flabel = GOTFinalValueHelper.getFinalValue(item, property.elementText("Name"));
				}

				if (!"".equals(flabel) && !"null".equals(flabel)  && flabel != null) {
					flabel = "【" + flabel + "】";
				}

			} else if (property.elementText("Name").equals("Default")) {
				if (client.gongqi.designer.toolsgot.GOTHelper.isEnumDefault(item)) {
					List<String> eitems = client.gongqi.designer.toolsgot.GOTHelper.getDataSourceByTableField(item);

					// The first entry with the value gives the label; the scan stops there, so a
					// label is never compared with the later entries' values.
					for (String eitem : eitems) {
						JSONObject jsonObject = JSONObject.parseObject(eitem);
						if (jsonObject.getString("value").equals(flabel)) {
							flabel = jsonObject.getString("label");
							break;
						}
					}

				}
			}

		}

		return flabel;
	}
}
