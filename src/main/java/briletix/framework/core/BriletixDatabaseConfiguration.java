/*
 * Builds the framework's JPA stack. The data source comes either from the briletix.datasource.*
 * properties or from a JNDI lookup of the non-JTA data source name declared by the "app"
 * persistence unit. An EclipseLink entity manager factory is built over the packages that
 * EntityManagerConfiguration beans contribute, and a JPA transaction manager is bound to that
 * factory. The beans chain by qualifier: briletixDataSource feeds
 * briletixEntityManagerFactoryBean, whose product is published as briletixEntityManagerFactory for
 * briletixTransactionManager. The static name lookup is also called by
 * CoreEnvironmentPostProcessor before any bean exists.
 */
package briletix.framework.core;

import jakarta.persistence.EntityManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;
import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.internal.jpa.jdbc.DataSourceImpl;
import org.eclipse.persistence.jpa.Archive;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jndi.JndiTemplate;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Only active when briletix.data.enabled is true, which CoreEnvironmentPostProcessor always sets
 * one way or the other.
 */
@Configuration
@ConditionalOnProperty("briletix.data.enabled")
@EnableJpaRepositories(
    basePackageClasses = BriletixConfiguration.class,
    entityManagerFactoryRef = "briletixEntityManagerFactoryBean",
    transactionManagerRef = "briletixTransactionManager")
public class BriletixDatabaseConfiguration {

  /**
   * Resolves the persistence units of one archive with the current thread's context class loader,
   * so classes visible to the application can be loaded.
   */
  private static Stream<? extends SEPersistenceUnitInfo> getPersistenceUnits(Archive archive) {
    return PersistenceUnitProcessor
        .getPersistenceUnits(archive, Thread.currentThread().getContextClassLoader())
        .stream();
  }

  /**
   * Takes the first persistence unit named "app" in any persistence archive and returns its
   * non-JTA data source name, which is used as a JNDI name. Empty when no such unit exists or it
   * declares no non-JTA data source.
   */
  public static Optional<String> getBriletixDataSourceName() {
    // Nothing is cached here, so each call finds and parses all persistence archives again. The
    // data source object is read as EclipseLink's DataSourceImpl only to get its declared name.
    return PersistenceUnitProcessor
        .findPersistenceArchives()
        .stream()
        .flatMap(BriletixDatabaseConfiguration::getPersistenceUnits)
        .filter(info -> info.getPersistenceUnitName().equals("app"))
        .findFirst()
        .map(SEPersistenceUnitInfo::getNonJtaDataSource)
        .map(dataSource -> ((DataSourceImpl) dataSource).getName());
  }

  /**
   * An explicit briletix.datasource.url wins over the JNDI name from the "app" unit. If neither
   * exists, this returns null.
   */
  @Primary
  @Bean(name = "briletixDataSource")
  public DataSource briletixDataSource(
      @Value("${briletix.datasource.url:#{null}}") Optional<String> dataSourceUrl,
      @Value("${briletix.datasource.username:#{null}}") Optional<String> dataSourceUsername,
      @Value("${briletix.datasource.password:#{null}}") Optional<String> dataSourcePassword,
      @Value("${briletix.datasource.driver:#{null}}") Optional<String> dataSourceDriver)
      throws NamingException {

    if (dataSourceUrl.isPresent()) {
      // The URL branch builds a DBCP pool: a DriverAdapterCPDS describes how to open physical
      // connections, and a SharedPoolDataSource hands out pooled ones. Username, password and
      // driver are applied only when set.
      var driverAdapter = new DriverAdapterCPDS();

      dataSourceUrl.ifPresent(driverAdapter::setUrl);
      dataSourceUsername.ifPresent(driverAdapter::setUser);
      dataSourcePassword.ifPresent(driverAdapter::setPassword);
      // setDriver loads the class and throws the checked ClassNotFoundException, which a lambda
      // cannot rethrow, so it is wrapped in the unchecked framework exception and bean creation
      // fails.
      dataSourceDriver.ifPresent(driver -> {
        try {
          driverAdapter.setDriver(driver);
        } catch (ClassNotFoundException e) {
          throw new BriletixFrameworkException("Failed to set driver: " + driver, e);
        }
      });

      // No pool limits are set here, so the DBCP defaults apply.
      var dataSource = new SharedPoolDataSource();
      dataSource.setConnectionPoolDataSource(driverAdapter);

      return dataSource;
    }

    // Without a URL, the data source is looked up in JNDI under the name taken from the "app"
    // unit.
    var dataSourceName = getBriletixDataSourceName();

    if (dataSourceName.isEmpty()) {
      return null;
    }

    // Uses a JndiTemplate with its default environment. An unbound name raises NamingException,
    // which stops context startup.
    return new JndiTemplate().lookup(dataSourceName.get(), DataSource.class);
  }

  @Bean
  public EntityManagerConfiguration coreEntityManagerConfiguration() {
    // getClass() may return the CGLIB subclass Spring makes for @Configuration classes, but that
    // subclass is in the same package, so the scan root is briletix.framework.core.
    return EntityManagerConfiguration.builder()
        .packageToScan(getClass().getPackage().getName()).build();
  }

  @Bean
  public AbstractEntityManagerFactoryBean briletixEntityManagerFactoryBean(
      @Qualifier("briletixDataSource") DataSource dataSource,
      List<EntityManagerConfiguration> configurations,
      JpaVendorAdapter jpaVendorAdapter) {
    Map<String, Object> jpaProperties = new HashMap<>();
    // Turns off EclipseLink bytecode weaving, so entities run as compiled without an agent or
    // load-time weaver.
    jpaProperties.put("eclipselink.weaving", "false");

    var emf = new LocalContainerEntityManagerFactoryBean();
    emf.setDataSource(dataSource);
    // Every EntityManagerConfiguration bean in the context contributes its package, and Spring
    // scans each package and its subpackages for entities.
    emf.setPackagesToScan(configurations.stream().map(EntityManagerConfiguration::getPackageToScan)
        .toArray(String[]::new));
    emf.setPersistenceUnitName("briletix.framework.core");
    emf.setJpaVendorAdapter(jpaVendorAdapter);
    emf.setJpaPropertyMap(jpaProperties);
    return emf;
  }

  @Bean
  public JpaVendorAdapter jpaVendorAdapter() {
    return new EclipseLinkJpaVendorAdapter();
  }

  /**
   * Publishes the built factory under its own bean name so the transaction manager can select it
   * by qualifier. The factory bean closes it, so this bean has no destroy method of its own.
   */
  @Bean(destroyMethod = "")
  public EntityManagerFactory briletixEntityManagerFactory(
      @Qualifier("briletixEntityManagerFactoryBean") AbstractEntityManagerFactoryBean factoryBean) {
    return factoryBean.getObject();
  }

  @Bean
  public PlatformTransactionManager briletixTransactionManager(
      @Qualifier("briletixEntityManagerFactory") EntityManagerFactory entityManagerFactory) {
    var transactionManager = new JpaTransactionManager();
    // Binding the factory explicitly keeps the manager from searching the context for an
    // EntityManagerFactory by type.
    transactionManager.setEntityManagerFactory(entityManagerFactory);
    return transactionManager;
  }
}
