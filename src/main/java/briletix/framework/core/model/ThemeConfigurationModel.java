package briletix.framework.core.model;

/**
 * A section of META-INF/app.config that the library only holds; its keys are ignored.
 */
public class ThemeConfigurationModel {
}
