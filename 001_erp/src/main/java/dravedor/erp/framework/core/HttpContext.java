/*
 * Binds each request to the thread that handles it. BindingFilter stores a context in a
 * thread-local for the length of the filter chain, and current reads it back. Outside a request,
 * current gives a context without a request, and its session lookups return null.
 */
package dravedor.erp.framework.core;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 当前线程所处理的HTTP请求。不在请求中的线程得到一个没有请求的上下文。
 */
public class HttpContext {
	/**
	 * One slot per thread. The filter removes it after each request, so a pooled thread does not
	 * keep a previous request.
	 */
	private static final ThreadLocal<HttpContext> contexts = new ThreadLocal<HttpContext>();

	private final HttpServletRequest request;

	private HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	public static HttpContext current() {
		HttpContext context = contexts.get();
		// The fallback context is not stored, so each call outside a request builds a new one.
		return context != null ? context : new HttpContext(null);
	}

	/**
	 * 当前请求是否已有HTTP会话
	 */
	public boolean sessionExists() {
		return getSession() != null;
	}

	/**
	 * 当前请求已有的HTTP会话，不新建
	 * 
	 * @return 没有请求或会话时为null
	 */
	public HttpSession getSession() {
		return request == null ? null : request.getSession(false);
	}

	/**
	 * 在请求处理期间把请求绑定到HttpContext，并给请求一个新的DravedorSession标识
	 */
	static class BindingFilter implements Filter {
		@Override
		public void init(FilterConfig filterConfig) {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			contexts.set(new HttpContext((HttpServletRequest) request));
			// A random UUID is stored for each request and cleared in finally, together with the
			// context, even when the chain throws.
			ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
			try {
				chain.doFilter(request, response);
			} finally {
				ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, null);
				contexts.remove();
			}
		}

		@Override
		public void destroy() {
		}
	}
}
