package dravedor.erp.framework.spring;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * 默认的Spring MVC配置：启用MVC，并导入各层web包下的控制器
 */
@Configuration
@EnableWebMvc
@Import(WebMvcImportSelector.class)
public class WebMvcConfiguration {
}
