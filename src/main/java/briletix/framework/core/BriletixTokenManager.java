/*
 * Adds authentication headers to outgoing HTTP requests. It picks the first configured
 * registration whose resource server URLs cover the request URL. For OAUTH2 it asks the OAuth2
 * client manager for an access token and adds a Bearer Authorization header. For API_KEY with
 * location HEADER it adds the configured name and value. The two process overloads adapt Apache
 * HttpClient 5 and 4 requests to addHeaders by passing each request's URI and its addHeader
 * method.
 */
package briletix.framework.core;

import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Component;

@Component
public class BriletixTokenManager {

  private final Optional<OAuth2AuthorizedClientManager> authorizedClientManager;

  private final BriletixTokenProperties tokenProperties;

  public BriletixTokenManager(Optional<OAuth2AuthorizedClientManager> authorizedClientManager,
      BriletixTokenProperties tokenProperties) {
    this.authorizedClientManager = authorizedClientManager;
    this.tokenProperties = tokenProperties;
  }

  /**
   * Each call hands at most one header to the action. Nothing is added when there is no match, no
   * type, or an unrecognized type.
   */
  public void addHeaders(String url, BiConsumer<String, String> action) {
    final var registration = findRegistration(url);

    if (registration == null) {
      return;
    }

    if (registration.getType() == null) {
      return;
    }

    if (registration.getType().equals("OAUTH2")) {
      // The Optional is empty when the context has no OAuth2AuthorizedClientManager bean, and then
      // no header is added.
      authorizedClientManager.ifPresent(authorizedClientManager -> {
        // The registration id serves as both the client registration id and the principal name, so
        // every request for this registration authorizes the same principal whatever the current
        // user is.
        OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest.withClientRegistrationId(registration.getId())
          .principal(registration.getId())
          .build();

        // authorize can return null when the client cannot be authorized, and then the request
        // goes out without a header.
        OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(authorizeRequest);
        if (authorizedClient != null) {
          OAuth2AccessToken accessToken = authorizedClient.getAccessToken();
          if (accessToken != null) {
            action.accept("Authorization", "Bearer " + accessToken.getTokenValue());
          }
        }
      });
    } else if (registration.getType().equals("API_KEY")) {
      // Only the HEADER location is handled; an API key registration with any other location adds
      // nothing here.
      if ("HEADER".equals(registration.getApiKeyIn())) {
        if (registration.getApiKeyName() != null && registration.getApiKeyValue() != null) {
          action.accept(registration.getApiKeyName(), registration.getApiKeyValue());
        }
      }
    }
  }

  public void process(ClassicHttpRequest httpMethod) throws URISyntaxException {
   addHeaders(
     httpMethod.getUri().toString(),
     httpMethod::addHeader
   );
  }

  public void process(HttpRequestBase httpMethod) throws URISyntaxException {
    addHeaders(
      httpMethod.getURI().toString(),
      httpMethod::addHeader
    );
  }

  /**
   * The first match in the registration map's iteration order wins, so for overlapping URLs the
   * result depends on that order.
   */
  private BriletixTokenProperties.Registration findRegistration(String url) {
    return tokenProperties
        .getRegistration()
        .values()
        .stream()
        .filter(r -> matchesUrlPredicate(url, r))
        .findFirst()
        .orElse(null);
  }

  private boolean matchesUrlPredicate(String url, BriletixTokenProperties.Registration registration) {
    if (url == null || registration == null) {
      return false;
    }

    for (String resourceServerUrl : registration.getResourceServerUrls()) {
      if (resourceServerUrl != null) {
        // With "base/api", "base/api/users" matches the prefix "base/api/", and "base/api" and
        // "base/api/" match by equality once trailing slashes are removed. "base/apis" matches
        // neither.
        if (url.startsWith(StringUtils.appendIfMissing(resourceServerUrl, "/"))
            || StringUtils.removeEnd(resourceServerUrl, "/")
                .equals(StringUtils.removeEnd(url, "/"))) {
          return true;
        }
      }
    }

    return false;
  }
}
