package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebMvcManager {
    private static final Logger log = Logger.getLogger(WebMvcManager.class);
    public static final String WebMvcServletName = "mvc";
    /**
     * Holds the configuration class that initialize registers; setConfigurationClass may replace
     * it.
     */
    static Class<?> webMvcConfigurationClass = WebMvcConfiguration.class;
    /**
     * Becomes true once the servlet is registered, which freezes the configuration class choice.
     */
    private static boolean initialized = false;

    /**
     * Synchronized so that two concurrent first calls cannot both reach addServlet.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }

        // The context is not refreshed here; DispatcherServlet initializes it when the container
        // starts the servlet.
        AnnotationConfigWebApplicationContext servletAppContext = new AnnotationConfigWebApplicationContext();
        servletAppContext.register(webMvcConfigurationClass);
        DispatcherServlet servlet = new DispatcherServlet(servletAppContext);
        ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
        ServletRegistration.Dynamic registration = servletContext.addServlet(WebMvcServletName, servlet);
        // Load-on-startup 1 makes the container create the servlet at startup instead of on the
        // first request.
        registration.setLoadOnStartup(1);
        registration.addMapping("/web/*");
        registration.setAsyncSupported(false);

        // An empty location with the other limits left at their defaults means multipart requests
        // use the container's temporary location and have no size limits.
        registration.setMultipartConfig(new MultipartConfigElement(""));
        initialized = true;
    }

    public static void setConfigurationClass(Class<?> configurationClass) {
        if (initialized) {
            return;
        }

        Objects.requireNonNull(configurationClass, "WebMvc配置类不允许为空");
        PathMatchingResourcePatternResolver resourceLoader = new PathMatchingResourcePatternResolver(
                new DefaultResourceLoader(configurationClass.getClassLoader()));
        // Builds a path such as "a/b/Foo.class" for class "a.b.Foo" and resolves it through the
        // candidate's own class loader.
        Resource resource = resourceLoader.getResource(ClassUtils.convertClassNameToResourcePath(configurationClass.getName()) + ClassUtils.CLASS_FILE_SUFFIX);
        if (resource.isReadable()) {
            try {
                MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                // The true flag also matches meta-annotations, so a custom annotation that is
                // itself marked @Configuration is accepted.
                AnnotationTypeFilter configurationTypeFilter = new AnnotationTypeFilter(Configuration.class, true);
                if (configurationTypeFilter.match(metadataReader, metadataReaderFactory)) {
                    webMvcConfigurationClass = configurationClass;
                } else {
                    log.warn(String.format("web mvc配置类%s无效，接收@Configuration注解或派生注解修饰类",
                            configurationClass.getName()));
                }
            } catch (IOException e) {
                // When the bytecode cannot be read, the check falls back to runtime reflection,
                // which sees only a @Configuration placed directly on the class.
                if (configurationClass.isAnnotationPresent(Configuration.class)) {
                    webMvcConfigurationClass = configurationClass;
                } else {
                    log.warn(String.format("web mvc配置类%s无效，接收@Configuration注解或派生注解修饰类",
                            configurationClass.getName()), e);
                }
            }
        } else {
            // With no readable class file, the same reflection-based check decides.
            if (configurationClass.isAnnotationPresent(Configuration.class)) {
                webMvcConfigurationClass = configurationClass;
            } else {
                log.warn(String.format("web mvc配置类%s无效，接收@Configuration注解或派生注解修饰类",
                        configurationClass.getName()));
            }
        }
    }
}
