/*
 * Collects the class names of component classes found in the web package of every layer so that
 * Spring imports them into the DispatcherServlet context. It walks the layer chain from the root
 * layer upward through getUpperLayer until it reaches the sentinel name or a missing layer. One
 * shared scanner is used throughout, and its resource loader is swapped before each scan. The app
 * and ext layers are scanned once per solution, or once per solution extension, through that
 * solution's app class loader. Every other layer is scanned under a fixed package prefix. Results
 * go into a set, so a class found more than once is imported once.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

/**
 * 它会在最顶层的所有层中，查找web包，并作为DispatcherServlet的配置类。
 *
 */
public class WebMvcImportSelector implements ImportSelector, EnvironmentAware {

    /**
     * Set by Spring through setEnvironment before selectImports runs, and handed to the scanner so
     * that condition annotations on candidates are evaluated against it.
     */
    private Environment environment;

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        Set<String> beanClasses = new HashSet<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        // With default filters on, only classes annotated with @Component or an annotation derived
        // from it, such as @Controller or @Configuration, become candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(true, environment);
        // Keeps framework classes out of the import list even when a scanned package would reach
        // them.
        scanner.addExcludeFilter(new RegexPatternTypeFilter(
                Pattern.compile("dravedor.erp.framework.*")));
        // The loop ends either at the sentinel upper-layer name below or when getLayer returns
        // null.
        while (layerDefination != null) {
            // In the app and ext branches this loader is only used to reach each solution's own
            // app class loader; the other branch scans through it directly.
            LayerClassLoader layerClassLoader = classLoaderManager.getLayerClassLoader(layerDefination.getLayerName());
            if ("app".equals(layerDefination.getLayerName())) {
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();

                // 获取每个解决方案下的APP层，顶层app
                for (SolutionDefinition solutionDefinition : solutions) {
                    // For a solution named "sales" this gives "sales.layers.app.web".
                    String scanBasePackage = String.format("%s.layers.%s.web", solutionDefinition.getSolutionName(), "app");
                    LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(solutionDefinition.getSolutionName());
                    DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
                    // The scanner is shared, so its loader must be reset before every scan;
                    // otherwise classes would be looked up through the previous solution's loader.
                    scanner.setResourceLoader(resourceLoader);
                    Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                    for (BeanDefinition beanDefinition : candidateComponents) {
                        // A set is used so that a class returned by two scans is listed once.
                        beanClasses.add(beanDefinition.getBeanClassName());
                    }

                }
            } else if ("ext".equals(layerDefination.getLayerName())) {
                SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
                        .getInstance(SolutionExtensionDefinitionManager.class);
                List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager
                        .getSolutionExtensions();

                // 获取每个解决方案下的ext层
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                    // The solution name comes from the extension's own solution definition, so
                    // "sales" gives "sales.layers.ext.web".
                    String scanBasePackage = String.format("%s.layers.%s.web",
                            solutionExtensionDefinition.getSolutionDefinition().getSolutionName(), "ext");
                    LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(
                            solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
                    DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
                    scanner.setResourceLoader(resourceLoader);
                    Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                    for (BeanDefinition beanDefinition : candidateComponents) {
                        beanClasses.add(beanDefinition.getBeanClassName());
                    }
                }
            } else {
                // Other layers use a fixed prefix; a layer named "base" gives
                // "dravedor.erp.layers.base.web", loaded through that layer's own class loader.
                String scanBasePackage = String.format("%s%s.web", "dravedor.erp.layers.",
                        layerDefination.getLayerName());
                DefaultResourceLoader resourceLoader = new DefaultResourceLoader(layerClassLoader);
                scanner.setResourceLoader(resourceLoader);
                Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                for (BeanDefinition beanDefinition : candidateComponents) {
                    beanClasses.add(beanDefinition.getBeanClassName());
                }
            }

            String upperLayer = layerDefination.getUpperLayer();
            // The sentinel marks the top layer and is checked before any lookup, so the walk stops
            // without asking the manager for a layer by that name.
            if (upperLayer.equals("Dravedor_ERP_No_More_Layer"))
                break;
            layerDefination = layerDefinationManager.getLayer(upperLayer);
        }

        // When no layer yields a candidate the array is empty and Spring imports nothing.
        return beanClasses.toArray(new String[beanClasses.size()]);
    }

    /**
     * Spring calls this because of EnvironmentAware.
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

}
