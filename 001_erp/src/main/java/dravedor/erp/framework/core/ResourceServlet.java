/*
 * Serves files from per-data-area folders under a resource base directory, on top of Tomcat's
 * default servlet. init finds the base directory through the registered DravedorEnvironment and
 * replaces the inherited resources with a file directory context rooted there. doGet serves
 * logged-in users directly. Anonymous requests are served only when they carry sysDataArea and
 * their path matches an ignorePaths pattern. getRelativePath prefixes every path with the data
 * area folder: the parameter for anonymous users, the DataAreaManager value for logged-in ones.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;

public class ResourceServlet extends DefaultServlet {
	private static final long serialVersionUID = 1471380112668254178L;
	
	/**
	 * Regular expressions matched against the whole data-area-prefixed path; a match lets requests
	 * without a login session be served.
	 */
	public static List<String> ignorePaths = new ArrayList<String>();

	@Override
	public void init() throws ServletException {
		super.init();
		File resourceBaseDir = null;
		final DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		if (environment != null) {
			// An explicit basepath property in general-configuration wins; otherwise the folder
			// "resource" under the container directory is used.
			String path = environment.getConfiguration().getSection("general-configuration").getProperty("dravedor.framework.core.resource.basepath");
			if (path != null) {
				resourceBaseDir = new File(path);
			}
			else {
				resourceBaseDir = new File(environment.getContainerDir(), "resource");
			}
			if (resourceBaseDir.exists() && resourceBaseDir.isFile()) {
				throw new ERPException(String.format("Resource基准路劲必须为文件夹：%s", resourceBaseDir.getAbsolutePath()));
			}
			if (!resourceBaseDir.exists()) {
				resourceBaseDir.mkdirs();
			}
		}
		else {
			throw new ERPException("DravedorEnvironment未注册");
		}
		
		// Replacing the inherited resources makes every lookup resolve against the base directory
		// instead of the web application.
		FileDirContext dirContext = new FileDirContext();
		dirContext.setDocBase(resourceBaseDir.getAbsolutePath());

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("context", "/DravedorERP");
		env.put("host", "localhost");

		resources = new ProxyDirContext(env, dirContext);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			if (isOnline(request)) {
				ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
				serveResource(request, response, true);
				return;
			}
			else {
				// Anonymous requests must name their data area, since getRelativePath builds the
				// folder prefix from this parameter.
				String dataArea = request.getParameter("sysDataArea"); // 检测param里面有没有传入账套名称
				if (dataArea == null) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, request.getRequestURL().toString());
					return;
				}
				// 处理没有登录的用户访问资源，可在Resource目录下用可选择的忽略表达式来限定豁免判断
				final String path = getRelativePath(request);
				if (ignoreCheckOnline(path)) {
					serveResource(request, response, true);
					return;
				}
				response.sendError(HttpServletResponse.SC_FORBIDDEN, request.getRequestURL().toString());
				return;
			}
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getLocalizedMessage());
			return;
		}
	}

	@Override
	protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
		String pathInfo = request.getPathInfo();
		String dataArea = request.getParameter("sysDataArea");
		if (!isOnline(request)) {
			if (dataArea != null && !isValidDataAreaName(dataArea)) {
				throw new RuntimeException(String.format("URL参数中传入的账套名称%s无效", dataArea));
			}
			// For example, sysDataArea=demo and path info /img/a.png give /demo/img/a.png.
			return String.format("/%s%s", dataArea, pathInfo);
		}
		final String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		// A logged-in user may only name their own data area; omitting the parameter falls back to
		// the current one.
		if (dataArea != null && !dataArea.equals(currentDataArea)) {
			throw new RuntimeException(String.format("URL参数中传入的账套%s与当前登录用户的账套%s不一致", dataArea, currentDataArea));
		}
		return String.format("/%s%s", currentDataArea, pathInfo);

	}

	/**
	 * 判断账套名称是否为单级目录名
	 * 
	 * @param dataArea 账套名称
	 * @return 不含路径分隔符且不是"."或".."时为真
	 */
	private static boolean isValidDataAreaName(final String dataArea) {
		// For example, "../x" and "a\b" fail, so an accepted value names exactly one folder
		// directly under the base directory.
		return dataArea.length() > 0
				&& !".".equals(dataArea)
				&& !"..".equals(dataArea)
				&& dataArea.indexOf('/') < 0
				&& dataArea.indexOf('\\') < 0;
	}

	/**
	 * 判断路径是否匹配某个可豁免登录检查的忽略表达式
	 * 
	 * @param path 资源的相对路径
	 * @return 如果匹配任一忽略表达式则为真
	 */
	protected boolean ignoreCheckOnline(final String path) {
		if (ignorePaths==null || path == null) {
			return false;
		}
		// String.matches needs the whole path to match, e.g. /demo/public/.* accepts
		// /demo/public/logo.png.
		for(String ignorePath : ignorePaths) {
			if (path.matches(ignorePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断用户是否登录
	 * 
	 * @param request HttpServletRequest
	 * @return 如果没有登录返回false
	 */
	protected boolean isOnline(HttpServletRequest request) {
		final HttpSession httpSession = HttpContext.current().getSession();
		if (httpSession == null) {
			return false;
		}
		// A servlet session alone is not enough; the current data area's UserSessionManager must
		// also know its id.
		final UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null && userSessionManager.getSession(httpSession.getId()) != null) {
			return true;
		}
		return false;
	}
}
