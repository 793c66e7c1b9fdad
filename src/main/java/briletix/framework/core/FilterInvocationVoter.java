/*
 * Security voter that grants access to a fixed set of public paths: the root, /briletix.json and
 * anything under /node_modules. It abstains for every other request, so the remaining voters
 * decide. It never denies, accepts any config attribute and only handles filter invocations.
 */
package briletix.framework.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

@Component("coreInvocationVoter")
public class FilterInvocationVoter implements AccessDecisionVoter<FilterInvocation> {

    /**
     * Filled only in the constructor and never changed afterwards.
     */
    private final List<RequestMatcher> requestMatchers = new ArrayList<>();

    public FilterInvocationVoter() {
        requestMatchers.add(new AntPathRequestMatcher("/"));
        requestMatchers.add(new AntPathRequestMatcher("/briletix.json"));
        requestMatchers.add(new AntPathRequestMatcher("/node_modules/**"));
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return (FilterInvocation.class.isAssignableFrom(clazz));
    }

    @Override
    public int vote(Authentication authentication, FilterInvocation fi, Collection<ConfigAttribute> cas) {
        // The matchers are wrapped on each call, and the OR matcher succeeds when any single
        // pattern matches; for example, /node_modules/x/y.js matches the ** pattern.
        RequestMatcher matcher = new OrRequestMatcher(this.requestMatchers);
        // Authentication and the config attributes are ignored, so an anonymous request to these
        // paths is granted too.
        if (matcher.matches(fi.getRequest())) {
            return ACCESS_GRANTED;
        }
        return ACCESS_ABSTAIN;
    }
}
