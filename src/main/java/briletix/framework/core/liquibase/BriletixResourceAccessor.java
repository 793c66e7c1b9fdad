/*
 * Redirects every changelog reference that starts with "application:" to one merged changelog
 * path. All other paths are passed to the standard Spring resolution.
 */
package briletix.framework.core.liquibase;

import java.io.IOException;

import liquibase.integration.spring.SpringResourceAccessor;

import org.springframework.core.io.ResourceLoader;

public class BriletixResourceAccessor extends SpringResourceAccessor {

  private final String mergedChangelogPath;

  public BriletixResourceAccessor(ResourceLoader resourceLoader, String mergedChangelogPath) {
    super(resourceLoader);
    this.mergedChangelogPath = mergedChangelogPath;
  }

  @Override
  protected String getCompletePath(String relativeTo, String path) throws IOException {
    // relativeTo is ignored for these paths, e.g. "application:main.xml" under any parent resolves
    // to mergedChangelogPath.
    if (path.startsWith("application:")) {
      return mergedChangelogPath;
    }
    return super.getCompletePath(relativeTo, path);
  }

  @Override
  protected String finalizeSearchPath(String searchPath) {
    // The already redirected path is returned untouched, so the parent class does not rewrite it a
    // second time.
    if (searchPath.equals(mergedChangelogPath)) {
      return searchPath;
    }
    // Liquibase looks the changelog up here without completing its path first.
    if (searchPath.startsWith("application:")) {
      return mergedChangelogPath;
    }
    return super.finalizeSearchPath(searchPath);
  }
}
