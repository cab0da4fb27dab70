/*
 * Holds the ServletContext and returns null until the package-private setter is called.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

public class ServletContextManagerImpl implements ServletContextManager {
	private ServletContext servletContext;

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
