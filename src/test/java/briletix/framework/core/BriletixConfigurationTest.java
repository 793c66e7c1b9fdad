/*
 * Starts the test application without database settings, and in a few cases with only an H2 URL.
 * It then checks what the library derives from that: the data and Liquibase switches in the
 * environment, values read from configuration files, the headers the token manager adds for each
 * URL, the paths that authorization grants, and the environment-backed settings. Each test opens
 * its own context in try-with-resources, so it is closed before the next test starts.
 */
package briletix.framework.core;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.core.model.AppConfiguration;
import briletix.framework.testapp.TestApplication;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.NameValuePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * The library as an application without a database loads it.
 */
class BriletixConfigurationTest {

  /**
   * Runs the token manager over a fresh Apache HttpClient 5 request and collects the headers into
   * a map. Collectors.toMap throws on a repeated name, so adding the same header twice would fail
   * the test.
   */
  private static Map<String, String> headers(BriletixTokenManager tokenManager, String url)
      throws Exception {
    var request = new HttpGet(url);
    tokenManager.process(request);
    return Stream.of(request.getHeaders())
        .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
  }

  /**
   * MockHttpServletRequest leaves the servlet path empty unless it is set, so it is set to the
   * same path as the URI for any matcher that reads it.
   */
  private static RequestAuthorizationContext requestTo(String path) {
    var request = new MockHttpServletRequest("GET", path);
    request.setServletPath(path);
    return new RequestAuthorizationContext(request);
  }

  @Test
  void environmentTurnsTheDataLayerOnOnlyWithAUrlAndLoadsConfigFiles(@TempDir Path dir)
      throws Exception {
    try (var context = TestApplication.start()) {
      var environment = context.getEnvironment();
      // Without briletix.datasource.url, both switches are off and no briletixDataSource bean
      // exists. The from-config value shows that an extra configuration file reached the
      // environment.
      assertThat(environment.getProperty("briletix.data.enabled")).isEqualTo("false");
      assertThat(environment.getProperty("briletix.liquibase.enabled")).isEqualTo("false");
      assertThat(environment.getProperty("briletix.test.from-config")).isEqualTo("extra");
      assertThat(context.containsBean("briletixDataSource")).isFalse();
    }
    try (var context = TestApplication.start(
        "--briletix.datasource.url=jdbc:h2:mem:environment;NON_KEYWORDS=VALUE")) {
      assertThat(context.getEnvironment().getProperty("briletix.data.enabled")).isEqualTo("true");
      assertThat(context.containsBean("briletixDataSource")).isTrue();
    }

    // An "app" unit with only a JTA data source names no data source to look up.
    var persistenceXml = dir.resolve("META-INF/persistence.xml");
    Files.createDirectories(persistenceXml.getParent());
    Files.writeString(persistenceXml, """
        <persistence xmlns="https://jakarta.ee/xml/ns/persistence" version="3.0">
          <persistence-unit name="app">
            <jta-data-source>java:comp/env/jdbc/app</jta-data-source>
          </persistence-unit>
        </persistence>""");
    // A class loader over the temporary directory, with the current loader as parent, makes the
    // written persistence.xml visible through the thread's context class loader. The finally block
    // puts the previous loader back so later tests are unaffected.
    var thread = Thread.currentThread();
    var loader = thread.getContextClassLoader();
    try (var unitLoader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, loader)) {
      thread.setContextClassLoader(unitLoader);
      try (var context = TestApplication.start()) {
        assertThat(context.getEnvironment().getProperty("briletix.data.enabled"))
            .isEqualTo("false");
      }
    } finally {
      thread.setContextClassLoader(loader);
    }
  }

  @Test
  void appConfigurationReadsTheAppConfigFile() {
    try (var context = TestApplication.start()) {
      assertThat(context.getBean(BriletixSettingsService.class).getApplicationId())
          .isEqualTo("test-app");
      assertThat(AppConfiguration.getInstance().getSecurity().getToken()).isEqualTo("test-token");
    }
  }

  @Test
  void tokenManagerAddsTheApiKeyOfTheFirstMatchingRegistration() throws Exception {
    try (var context = TestApplication.start()) {
      var tokenManager = context.getBean(BriletixTokenManager.class);
      // Registrations are tried in their configured order and the first matching one wins. A /v1
      // URL gets the first key, and another path on the same host gets the second.
      assertThat(headers(tokenManager, "http://api.local/v1/items"))
          .isEqualTo(Map.of("X-Api-Key", "first-key"));
      assertThat(headers(tokenManager, "http://api.local/other"))
          .isEqualTo(Map.of("X-Api-Key", "second-key"));

      var legacyRequest = new org.apache.http.client.methods.HttpGet("http://api.local/v1");
      tokenManager.process(legacyRequest);
      assertThat(legacyRequest.getFirstHeader("X-Api-Key").getValue()).isEqualTo("first-key");
    }
  }

  @Test
  void tokenManagerAddsNothingForUnknownUrlsOrKeysOutsideTheHeader() throws Exception {
    try (var context = TestApplication.start()) {
      var tokenManager = context.getBean(BriletixTokenManager.class);
      // A host of api.localhost must not match a registration for api.local. The query.local
      // registration puts its key somewhere other than a header, so no header is added.
      assertThat(headers(tokenManager, "http://api.localhost/v1")).isEmpty();
      assertThat(headers(tokenManager, "http://query.local/items")).isEmpty();
    }
  }

  @Test
  void tokenManagerAddsTheBearerTokenOfAnOauth2Registration() throws Exception {
    try (var context = TestApplication.start()) {
      // The bearer token comes from TestApplication's client manager, which names each token after
      // its registration id.
      assertThat(headers(context.getBean(BriletixTokenManager.class), "http://secure.local"))
          .isEqualTo(Map.of("Authorization", "Bearer token-of-partner"));
    }
  }

  @Test
  void publicPathsAreGrantedAndOthersLeftToTheNextRule() {
    try (var context = TestApplication.start()) {
      var manager = context.getBean(CoreAuthorizationManager.class);
      var voter = context.getBean(FilterInvocationVoter.class);
      Supplier<org.springframework.security.core.Authentication> nobody = () -> null;

      for (var path : List.of("/", "/briletix.json", "/node_modules/a.js")) {
        assertThat(manager.check(nobody, requestTo(path)).isGranted())
            .as(path).isTrue();
        assertThat(voter.vote(null, new FilterInvocation(path, "GET"), List.of()))
            .as(path).isEqualTo(AccessDecisionVoter.ACCESS_GRANTED);
      }
      // For a path that is not public, the manager returns null and the voter abstains, which
      // leaves the decision to the next rule.
      assertThat(manager.check(nobody, requestTo("/api/x"))).isNull();
      assertThat(voter.vote(null, new FilterInvocation("/api/x", "GET"), List.of()))
          .isEqualTo(AccessDecisionVoter.ACCESS_ABSTAIN);
    }
  }

  @Test
  void withoutDatabaseSettingsComeFromTheEnvironment() {
    // The fallback service reads options straight from the environment, returns null for unknown
    // names, and has no instance id.
    try (var context = TestApplication.start("--plain.size=large")) {
      var settings = context.getBean(BriletixSettingsService.class);
      assertThat(settings).isInstanceOf(PropertiesSettingsService.class);
      assertThat(settings.getOption("plain.size")).isEqualTo("large");
      assertThat(settings.getOption("plain.missing")).isNull();
      assertThat(settings.getIntanceId()).isNull();
    }
  }
}
