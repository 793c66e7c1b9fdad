/*
 * Boots a Spring Boot context without a web server for the tests and contributes beans that the
 * library takes up. These are an OAuth2 client manager that issues tokens without contacting a
 * server, an extra changelog merged into the library's Liquibase run, and an entity manager
 * configuration that adds this package to the entity scan.
 */
package briletix.framework.testapp;

import briletix.framework.core.EntityManagerConfiguration;
import briletix.framework.core.liquibase.BriletixChangeLog;

import java.time.Instant;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

/**
 * An application that loads the library from its registration, as any application would.
 */
@SpringBootApplication
public class TestApplication {

  public static ConfigurableApplicationContext start(String... args) {
    // The args are passed as command-line properties, which take precedence over the configuration
    // files.
    return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE)
        .run(args);
  }

  /**
   * Authorizes every client registration with a token named after it.
   */
  @Bean
  public OAuth2AuthorizedClientManager authorizedClientManager() {
    // No request reaches the token URI. The registration is built locally, and the token is
    // token-of followed by the requested id and lasts sixty seconds, so a registration named
    // partner yields token-of-partner.
    return request -> {
      var registration = ClientRegistration.withRegistrationId(request.getClientRegistrationId())
          .clientId("client").authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
          .tokenUri("http://localhost/token").build();
      var token = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER,
          "token-of-" + registration.getRegistrationId(), Instant.now(),
          Instant.now().plusSeconds(60));
      return new OAuth2AuthorizedClient(registration, request.getPrincipal().getName(), token);
    };
  }

  @Bean
  public BriletixChangeLog noteChangeLog() {
    return BriletixChangeLog.newBuilder().setDataModel("classpath:note-db-changes.xml").build();
  }

  @Bean
  public EntityManagerConfiguration noteEntityManagerConfiguration() {
    return EntityManagerConfiguration.builder().packageToScan(getClass().getPackageName()).build();
  }
}
