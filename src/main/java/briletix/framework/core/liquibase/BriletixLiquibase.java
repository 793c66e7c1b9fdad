/*
 * Replaces Liquibase's Spring resource opener so changelog lookups can be redirected to the
 * configured merged changelog path.
 */
package briletix.framework.core.liquibase;

import liquibase.integration.spring.SpringLiquibase;
import liquibase.integration.spring.SpringResourceAccessor;

import org.springframework.core.io.DefaultResourceLoader;

public class BriletixLiquibase extends SpringLiquibase {

  private String mergedChangelogPath;

  public String getMergedChangelogPath() {
    return mergedChangelogPath;
  }

  public void setMergedChangelogPath(String mergedChangelogPath) {
    this.mergedChangelogPath = mergedChangelogPath;
  }

  @Override
  protected SpringResourceAccessor createResourceOpener() {
    // mergedChangelogPath must be set before Liquibase opens resources, since it is passed into
    // the accessor here.
    return new BriletixResourceAccessor(new DefaultResourceLoader(), mergedChangelogPath);
  }
}
