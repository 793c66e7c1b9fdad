/*
 * Starts the test application against a named in-memory H2 database with Liquibase on. It checks
 * the data layer both through the library's beans and with plain JDBC over the briletixDataSource
 * bean. Starting twice with the same database name reuses the same data, and the changelog and
 * settings tests depend on that.
 */
package briletix.framework.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import briletix.framework.core.model.BriletixMetadata;
import briletix.framework.testapp.Note;
import briletix.framework.testapp.TestApplication;

import jakarta.persistence.EntityManagerFactory;

import java.util.UUID;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The library's data layer over H2 in memory, as an application with a database starts it.
 */
class BriletixDataLayerTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the H2 database alive after its last connection closes, so a later
   * start with the same name sees the earlier data. The args are appended after the fixed ones.
   */
  private static ConfigurableApplicationContext start(String database, String... args) {
    return TestApplication.start(Stream.concat(Stream.of(
        "--briletix.datasource.url=jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE",
        "--briletix.datasource.driver=org.h2.Driver", "--briletix.liquibase.enabled=true"),
        Stream.of(args)).toArray(String[]::new));
  }

  /**
   * Queries go through the library's own data source bean, so they read the same database as its
   * repositories.
   */
  private static JdbcTemplate jdbc(ConfigurableApplicationContext context) {
    return new JdbcTemplate(context.getBean("briletixDataSource", DataSource.class));
  }

  private static String storedInstanceId(ConfigurableApplicationContext context) {
    return jdbc(context).queryForObject(
        "SELECT VALUE FROM BRILETIX_METADATA WHERE ID = ?", String.class, "instance.id");
  }

  @Test
  void repositoriesRunOverThePooledDataSource() {
    try (var context = start("pooled")) {
      // The bean is a DBCP2 SharedPoolDataSource. A row saved through the JPA repository is then
      // read back with plain JDBC.
      assertThat(context.getBean("briletixDataSource")).isInstanceOf(SharedPoolDataSource.class);
      var metadata = new BriletixMetadata();
      metadata.setId("test.key");
      metadata.setValue("test value");
      context.getBean(BriletixMetadataRepository.class).save(metadata);

      assertThat(jdbc(context).queryForObject(
          "SELECT VALUE FROM BRILETIX_METADATA WHERE ID = ?", String.class, "test.key"))
          .isEqualTo("test value");
    }
  }

  @Test
  void aDriverThatDoesNotExistStopsTheStart() {
    assertThatThrownBy(() -> TestApplication.start("--briletix.datasource.url=jdbc:h2:mem:driver",
        "--briletix.datasource.driver=no.such.Driver"))
        .hasStackTraceContaining("BriletixFrameworkException: Failed to set driver: no.such.Driver");
  }

  @Test
  void liquibaseRunsTheMergedChangelogOnce() {
    String instanceId;
    try (var context = start("merged")) {
      var jdbc = jdbc(context);
      // Four changesets are all recorded under one file name, which shows that the library's
      // changes and the test application's changes ran as one merged changelog. The settings and
      // note tables exist but are empty.
      assertThat(jdbc.queryForList("SELECT FILENAME FROM DATABASECHANGELOG", String.class))
          .hasSize(4).containsOnly("application:briletix-framework.xml");
      assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM BRILETIX_SETTINGS", Integer.class))
          .isZero();
      assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM NOTE", Integer.class)).isZero();
      instanceId = storedInstanceId(context);
    }
    // The second start runs no changeset again, so there are still four rows and the instance id
    // is unchanged.
    try (var context = start("merged")) {
      assertThat(jdbc(context).queryForObject("SELECT COUNT(*) FROM DATABASECHANGELOG",
          Integer.class)).isEqualTo(4);
      assertThat(storedInstanceId(context)).isEqualTo(instanceId);
    }
  }

  @Test
  void theSettingsServiceReturnsTheStoredInstanceId() {
    try (var context = start("instance")) {
      var stored = storedInstanceId(context);
      // Parsing the value with UUID.fromString and formatting it back shows it is a UUID in
      // canonical text form.
      assertThat(UUID.fromString(stored).toString()).isEqualTo(stored);
      assertThat(context.getBean(BriletixSettingsService.class).getIntanceId()).isEqualTo(stored);
    }
  }

  @Test
  void settingsAreStoredInTheDatabaseAndSecureOnesEncrypted() {
    var useDatabase = "--briletix.framework.settings.useDatabase=true";
    try (var context = start("settings", useDatabase, "--secret.pin=1234", "--plain.color=blue")) {
      var settings = context.getBean(BriletixSettingsService.class);
      assertThat(settings).isInstanceOf(RepositorySettingsService.class);
      // addOption copies each value from the environment into BRILETIX_SETTINGS under the test-app
      // application id. The secure value is stored encrypted, so the raw column does not contain
      // 1234, while getOption still returns it in plain text.
      settings.addOption("secret.pin", true);
      settings.addOption("plain.color", false);

      assertThat(settings.getOption("secret.pin")).isEqualTo("1234");
      assertThat(settings.getOption("plain.color")).isEqualTo("blue");
      assertThat(settings.getOption("never.added")).isNull();
      var row = jdbc(context).queryForMap(
          "SELECT APPLICATION_ID, VALUE, SECURE FROM BRILETIX_SETTINGS WHERE NAME = ?", "secret.pin");
      assertThat(row.get("APPLICATION_ID")).isEqualTo("test-app");
      assertThat(row.get("SECURE")).isEqualTo(true);
      assertThat((String) row.get("VALUE")).isNotBlank().doesNotContain("1234");
    }
    // A stored option keeps its value: with red now in the environment, the option still reads
    // blue.
    try (var context = start("settings", useDatabase, "--plain.color=red")) {
      var settings = context.getBean(BriletixSettingsService.class);
      settings.addOption("plain.color", false);
      assertThat(settings.getOption("plain.color")).isEqualTo("blue");
    }
    // Names listed in reload.properties are written again from the environment, so both the plain
    // option and the secure option take their new values.
    try (var context = start("settings", useDatabase, "--plain.color=red", "--secret.pin=5678",
        "--reload.properties=plain.color,secret.pin")) {
      var settings = context.getBean(BriletixSettingsService.class);
      settings.addOption("plain.color", false);
      settings.addOption("secret.pin", true);
      assertThat(jdbc(context).queryForObject(
          "SELECT VALUE FROM BRILETIX_SETTINGS WHERE NAME = ?", String.class, "plain.color"))
          .isEqualTo("red");
      assertThat(settings.getOption("secret.pin")).isEqualTo("5678");
    }
  }

  @Test
  void anEntityManagerConfigurationAddsItsPackageToTheScan() {
    // The test application's EntityManagerConfiguration adds its package, so the library's factory
    // manages Note. The transaction is begun and committed by hand.
    try (var context = start("scan")) {
      var entityManager = context.getBean("briletixEntityManagerFactory", EntityManagerFactory.class)
          .createEntityManager();
      var note = new Note();
      note.id = "n1";
      entityManager.getTransaction().begin();
      entityManager.persist(note);
      entityManager.getTransaction().commit();
      entityManager.close();

      assertThat(jdbc(context).queryForList("SELECT ID FROM NOTE", String.class))
          .containsExactly("n1");
    }
  }

  @Test
  void databaseSupportNamesTheDatabaseBehindTheDataSource() {
    try (var context = start("support")) {
      assertThat(DatabaseSupport.getDatabaseDriver(
          context.getBean("briletixDataSource", DataSource.class))).isEqualTo(DatabaseDriver.H2);
    }
    // A URL that no driver recognises yields UNKNOWN rather than an error.
    assertThat(DatabaseSupport.getDatabaseDriver(new DriverManagerDataSource("jdbc:none:x")))
        .isEqualTo(DatabaseDriver.UNKNOWN);
  }
}
