/*
 * Defines the library's beans and keeps the application context in a static field, so objects
 * created outside Spring can look beans up through getBean. There are two settings service beans.
 * The database-backed one is created only when briletix.framework.settings.useDatabase is set, and
 * only after the liquibase bean. The environment-backed one is created only when no other
 * BriletixSettingsService exists.
 */
package briletix.framework.core;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * The library's start, registered as auto-configuration. It runs before Spring Boot's data source,
 * JPA and Liquibase configurations, so those back off when the library provides the beans.
 */
@AutoConfiguration(before = {DataSourceAutoConfiguration.class,
    HibernateJpaAutoConfiguration.class, LiquibaseAutoConfiguration.class})
@EnableConfigurationProperties(BriletixTokenProperties.class)
@Import({BriletixDatabaseConfiguration.class, BriletixLiquibaseConfiguration.class,
    BriletixTokenManager.class, CoreAuthorizationManager.class, FilterInvocationVoter.class})
public class BriletixConfiguration implements ApplicationContextAware {

  // Spring sets this through setApplicationContext, and getBean throws a NullPointerException if
  // it is called earlier. Each new context overwrites the field, so after several starts in one
  // JVM it points at the most recent one.
  private static ApplicationContext applicationContext;

  /**
   * For classes that the persistence layer creates, which cannot be injected.
   */
  public static <T> T getBean(Class<T> type) {
    return applicationContext.getBean(type);
  }

  @Override
  public void setApplicationContext(ApplicationContext context) throws BeansException {
    applicationContext = context;
  }

  @Bean
  @DependsOn("liquibase")
  @ConditionalOnProperty("briletix.framework.settings.useDatabase")
  public BriletixSettingsService repositorySettingsService(
      BriletixSettingsRepository settingsRepository, Environment environment) {
    // With no havingValue given, the condition matches when the property is present and not equal
    // to false.
    return new RepositorySettingsService(settingsRepository, environment);
  }

  @Bean
  @ConditionalOnMissingBean(BriletixSettingsService.class)
  public BriletixSettingsService propertiesSettingsService(Environment environment) {
    // This is the fallback whenever the database-backed bean was not created, for example when the
    // useDatabase property is absent.
    return new PropertiesSettingsService(environment);
  }
}
