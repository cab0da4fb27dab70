/*
 * Exercises the user setting service in the demo data area, writing each setting and reading it
 * back. It covers form designs of two users, a default design borrowed from another user, a saved
 * form query and its default, a named data set, and the global options. The service keeps these
 * between runs, so the test first deletes whatever an earlier run may have left. Later assertions
 * depend on the earlier steps, so their order matters.
 */
package dravedor.erp.gotmodel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;

import java.util.Arrays;

import org.junit.Test;

public class UserSettingServiceTest {
	private static final String FORM = "UsfForm_UsfDs&UsfMenu";

	/** Two users' designs and a default, a query, a data set and the global options. */
	@Test
	public void userSettings() {
		ServerTestSupport.inDataArea("demo", new Runnable() {
			public void run() {
				UserSettingService service = ObjectContainer.getInstance(UserSettingService.class);
				// leftovers of an earlier run
				service.deleteUserFormDesign(FORM, "usfAnn", "wide");
				service.deleteUserFormDesign(FORM, "usfBob", "narrow");
				service.deleteUserFormQuery(FORM, "usfAnn", "mine");
				service.deleteUserDataSet("usfAnn", "stock");

				// The last argument marks the design as the user's default: Bob's list shows his
				// design with a leading asterisk, while Ann's list shows hers without one.
				service.saveUserFormDesign(FORM, "usfAnn", "wide", "<Design>ann</Design>", false);
				service.saveUserFormDesign(FORM, "usfBob", "narrow", "<Design>bob</Design>", true);
				assertEquals(Arrays.asList("usfAnn:wide", "usfBob:narrow"), service.getAllFormDesigns(FORM));
				assertEquals(Arrays.asList("wide"), service.getUserFormDesigns(FORM, "usfAnn"));
				assertEquals(Arrays.asList("*narrow"), service.getUserFormDesignsWithDefault(FORM, "usfBob"));

				// Making Bob's design Ann's default returns its XML. Ann's list then names it as
				// *usfBob:narrow beside her own design.
				assertEquals("<Design>bob</Design>",
						service.setUserDefaultFormDesign(FORM, "usfAnn", "usfBob", "narrow"));
				assertEquals("<Design>bob</Design>", service.loadUserDefaultFormDesign(FORM, "usfAnn"));
				assertEquals(Arrays.asList("wide", "*usfBob:narrow"),
						service.getUserFormDesignsWithDefault(FORM, "usfAnn"));

				// Deleting Bob's design also removes it as Ann's default, so loading her default
				// returns null.
				service.deleteUserFormDesign(FORM, "usfBob", "narrow");
				assertNull(service.loadUserFormDesign(FORM, "usfBob", "narrow"));
				assertNull(service.loadUserDefaultFormDesign(FORM, "usfAnn"));
				assertEquals(Arrays.asList("usfAnn:wide"), service.getAllFormDesigns(FORM));

				service.saveUserFormQuery(FORM, "usfAnn", "mine", "<Query>1</Query>", true);
				// Saving the same query name again replaces its text. Passing false leaves in
				// place the default set by the first save.
				service.saveUserFormQuery(FORM, "usfAnn", "mine", "<Query>2</Query>", false);
				assertEquals("<Query>2</Query>", service.loadUserDefaultFormQuery(FORM, "usfAnn"));
				service.unsetUserDefaultFormQuery(FORM, "usfAnn");
				assertNull(service.loadUserDefaultFormQuery(FORM, "usfAnn"));
				assertEquals("<Query>2</Query>", service.loadUserFormQuery(FORM, "usfAnn", "mine"));

				service.saveUserDateSet("usfAnn", "stock", "<Rows/>");
				assertEquals("<Rows/>", service.loadUserDataSet2("usfAnn", "stock"));
				assertEquals(Arrays.asList("stock"), service.getUserDataSet("usfAnn"));
				// loadUserDataSetSetting depends on the thread's user settings, and the finally
				// resets USER_SESSION_ID to null whether or not the check passes. The stored XML
				// is expected escaped inside its DataSet element.
				ServiceGuard.ensureFrameworkPolicy("usfAnn", "demo");
				try {
					assertTrue(service.loadUserDataSetSetting()
							.contains("<DataSet name=\"stock\">&lt;Rows/&gt;</DataSet>"));
				} finally {
					ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, null);
				}

				UserGlobalSetEntity options = new UserGlobalSetEntity();
				options.isDebug = true;
				options.flickerTime = 2;
				options.menuCustomObject = "usfMenu";
				service.saveUserProperties("usfAnn", options);
				UserGlobalSetEntity read = service.loadUserProperties("usfAnn");
				assertTrue(read.isDebug);
				assertEquals(2, read.flickerTime);
				assertEquals("usfMenu", read.menuCustomObject);

				// A key like UsfForm, lacking the parts FORM carries, cannot be parsed and is
				// refused with a message naming the key.
				try {
					service.getAllFormDesigns("UsfForm");
					fail();
				} catch (ERPException e) {
					assertEquals("解析formId出错，key=UsfForm", e.getMessage());
				}
			}
		});
	}
}
