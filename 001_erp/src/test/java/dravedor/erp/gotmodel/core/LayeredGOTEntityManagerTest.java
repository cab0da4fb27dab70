/*
 * Checks that the layered entity manager, once the test server is up, resolves entity types, names
 * and hosting layers from ids and from classes, and that the forms and decimal data types it hands
 * out behave as the layer files define them. The test reads shared singletons from
 * ObjectContainer, so ServerTestSupport.start must run before either one is looked up. An entity
 * that no layer hosts is expected to come back as the layer name Dravedor_ERP_No_More_Layer rather
 * than null.
 */
package dravedor.erp.gotmodel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.layers.sys.datatypes.DataType_RecPrice;
import dravedor.erp.layers.sys.forms.RecForm.Form_RecForm;
import dravedor.erp.layers.sys.tables.RecMain;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class LayeredGOTEntityManagerTest {

	@Test
	public void answersTypesNamesLayersFormsAndDataTypesFromTheLayerChain() {
		ServerTestSupport.start();
		LayeredGOTEntityManager manager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		// Ids and classes are resolved side by side: id 30901 and class RecMain must both map to
		// Table. The six answers are compared as one list, so a failure shows every answer at
		// once.
		assertEquals(Arrays.asList(EntityType.Table, EntityType.Enum, EntityType.Form, EntityType.Table, EntityType.DataType, EntityType.Form),
				Arrays.asList(manager.getEntityType("30901"), manager.getEntityType("10901"), manager.getEntityType("40901"),
						manager.getEntityType(RecMain.class), manager.getEntityType(DataType_RecPrice.class), manager.getEntityType(Form_RecForm.class)));
		assertEquals(Arrays.asList("RecMain", "RecPrice", "RecForm", "RecMain"),
				Arrays.asList(manager.getEntityName(RecMain.class), manager.getEntityName(DataType_RecPrice.class),
						manager.getEntityName(Form_RecForm.class), manager.getEntitySimpleName(EntityType.Table, "30901")));

		// RecStatus is in sys and in art: the top layer's file wins
		assertEquals(Arrays.asList("sys", "art", "Dravedor_ERP_No_More_Layer"),
				Arrays.asList(manager.getEntityHostingLayer(EntityType.Table, "RecMain"),
						manager.getEntityHostingLayer(EntityType.Enum, "RecStatus"), manager.getEntityHostingLayer(EntityType.Table, "NoSuchTable")));
		// The enum found by name must be the same instance that id 10901 returns, and its Held
		// label carries the value 2.
		GOT_Enum status = gotManager.getEntityByName(GOT_Enum.class, "RecStatus");
		assertSame(status, gotManager.getEntity("10901"));
		assertEquals(2, status.getEnumItemByLabel("Held").getValue());

		Form_RecForm form = manager.getFormById(Form_RecForm.class, "40901");
		assertSame(form, manager.getFormByName("RecForm"));
		// Lookups by id and by name without the flag share one form, while passing true makes the
		// manager return a separate instance.
		assertNotSame(form, manager.getFormById("40901", true));

		DravedorDecimal price = manager.getDecimalDataType("RecPrice");
		price.setValue(new BigDecimal("1.2345"));
		// RecPrice keeps three decimals: 1.2345 is stored as 1.235, with the trailing 5 carrying
		// the third place up.
		assertEquals(new BigDecimal("1.235"), price.getValue());
	}
}
