package briletix.framework.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class BriletixPropertiesListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    private static final String CONFIG_RESOURCE_LOCATION = "classpath:/config/briletix";

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        //This method adds default values before other properties are correctly loaded
        Properties properties = new Properties();
        // Set unconditionally, unlike the keys below, which are only filled in when the
        // environment has no value for them yet.
        properties.put("server.error.includeMessage", "ALWAYS");
        if (event.getEnvironment().getProperty("logging.level.org.reflections") == null) {
            properties.put("logging.level.org.reflections", "WARN");
        }
        if (event.getEnvironment().getProperty("spring.liquibase.enabled") == null) {
            properties.put("spring.liquibase.enabled", false);
        }
        // Database features are switched off only when no URL property is set and the data source
        // name is empty; either one present turns the database feature on and leaves the Liquibase
        // and health keys unset here.
        if (event.getEnvironment().getProperty("briletix.datasource.url") == null && BriletixDatabaseConfiguration.getBriletixDataSourceName().isEmpty()) {
            properties.put("briletix.feature.database", false);
            properties.put("briletix.feature.liquibase", false);
            properties.put("management.health.db.enabled", false);
        } else {
            properties.put("briletix.feature.database", true);
        }

        //Load extra properties files
        try {
            PathMatchingResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
            // The directory is checked first, so a missing folder skips the pattern lookup
            // entirely.
            if (resourceResolver.getResource(CONFIG_RESOURCE_LOCATION).exists()) {
                Resource[] configResources = resourceResolver.getResources(CONFIG_RESOURCE_LOCATION + "/*.properties");
                for (int i = 0; i < configResources.length; i++) {
                    Properties configProperties = new Properties();
                    Resource configResource = configResources[i];
                    try (InputStream configStream = configResource.getInputStream()) {
                        configProperties.load(configStream);
                    }
                    // Each file gets an indexed name such as briletix-0 or briletix-1; since every
                    // addFirst goes to the front, a file loaded later is searched before those
                    // loaded earlier.
                    event.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("briletix-" + i, configProperties));
                }
            }
        } catch (IOException e) {
            // A failed read is rethrown unchecked, so it escapes the listener instead of being
            // skipped.
            throw new RuntimeException(e);
        }

        //Add the briletix property source only after all the others
        event.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("briletix", properties));
    }

    @Override
    public int getOrder() {
        // HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so adding 19 still places this listener among
        // the earliest, since a lower value runs sooner.
        return Ordered.HIGHEST_PRECEDENCE + 19;
    }
}
