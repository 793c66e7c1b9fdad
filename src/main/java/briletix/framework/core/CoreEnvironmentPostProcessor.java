/*
 * Before the context is built, writes framework defaults into the map from getSystemProperties,
 * which is the JVM's system properties, and decides whether data support is on. It then loads each
 * .properties file under classpath:/config/briletix as its own property source ahead of all
 * others.
 */
package briletix.framework.core;

import java.io.IOException;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Runs late among environment post-processors, so properties loaded by earlier ones, such as
 * application config files, are visible to the null checks below.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class CoreEnvironmentPostProcessor implements EnvironmentPostProcessor {

  private static final String CONFIG_RESOURCE_LOCATION = "classpath:/config/briletix";

  public void postProcessEnvironment(ConfigurableEnvironment environment,
      SpringApplication application) {
    final var properties = environment.getSystemProperties();

    // Set unconditionally, and system properties take precedence over application config files.
    properties.put("server.error.includeMessage", "ALWAYS");
    properties.put("server.forward-headers-strategy", "framework");

    if (environment.getProperty("logging.level.org.reflections") == null) {
      properties.put("logging.level.org.reflections", "WARN");
    }
    if (environment.getProperty("spring.liquibase.enabled") == null) {
      properties.put("spring.liquibase.enabled", false);
    }

    // Applies the same test that BriletixDatabaseConfiguration uses to choose a data source. With
    // neither a URL nor a JNDI name, data, Liquibase and the database health check are all
    // switched off.
    if (environment.getProperty("briletix.datasource.url") == null
        && BriletixDatabaseConfiguration.getBriletixDataSourceName().isEmpty()) {
      properties.put("briletix.data.enabled", false);
      properties.put("briletix.liquibase.enabled", false);
      properties.put("management.health.db.enabled", false);
    } else {
      properties.put("briletix.data.enabled", true);
    }

    try {
      var resourceResolver = new PathMatchingResourcePatternResolver();

      if (resourceResolver.getResource(CONFIG_RESOURCE_LOCATION).exists()) {
        // Each file is added first, so later files take precedence over earlier ones and over the
        // system properties set above. For example, if files a then b both set x, briletix-1 from
        // b wins.
        var configResources = resourceResolver.getResources(CONFIG_RESOURCE_LOCATION + "/*.properties");

        for (var i = 0; i < configResources.length; i++) {
          final var configProperties = new Properties();

          final var configResource = configResources[i];

          try (var configStream = configResource.getInputStream()) {
            configProperties.load(configStream);
          }

          environment.getPropertySources()
              .addFirst(new PropertiesPropertySource("briletix-" + i, configProperties));
        }
      }
    } catch (IOException e) {
      // A failed read is rethrown unchecked, which aborts startup.
      throw new RuntimeException(e);
    }
  }

}
