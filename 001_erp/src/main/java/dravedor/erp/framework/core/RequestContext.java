/*
 * Reports the client as H5 when the current HTTP context has a session, otherwise Unkown.
 */
package dravedor.erp.framework.core;

public class RequestContext {
	public static ClientType getClientType() {
		ClientType clientType;
		if (HttpContext.current().sessionExists()) {
			clientType = ClientType.H5;
		}
		else {
			clientType = ClientType.Unkown;
		}
		return clientType;
	}
}
