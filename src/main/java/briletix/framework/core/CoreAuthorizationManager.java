/*
 * Grants any request to three fixed paths and returns no decision for all others.
 */
package briletix.framework.core;

import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

/**
 * Lets the app root, briletix.json and everything under node_modules through for any caller, signed
 * in or not.
 */
@Component
public class CoreAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

  private final RequestMatcher requestMatchers = new OrRequestMatcher(
      new AntPathRequestMatcher("/"), new AntPathRequestMatcher("/briletix.json"),
      new AntPathRequestMatcher("/node_modules/**"));

  @Override
  public AuthorizationDecision check(Supplier<Authentication> authentication,
      RequestAuthorizationContext object) {
    if (requestMatchers.matches(object.getRequest())) {
      return new AuthorizationDecision(true);
    }
    // Null means abstaining rather than denying.
    return null;
  }
}
