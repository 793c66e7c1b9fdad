/*
 * Serves settings from the Spring Environment and AppConfiguration. Options are plain property
 * lookups, the application id is the app guid, and the key and salt are SHA-1 digests of the
 * security token and of the application id.
 */
package briletix.framework.core;

import briletix.framework.core.model.AppConfiguration;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.core.env.Environment;

@CacheConfig(cacheNames = "briletix.framework.core.settings")
public class PropertiesSettingsService implements BriletixSettingsService {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final Environment environment;

  public PropertiesSettingsService(Environment environment) {
    this.environment = environment;
  }

  @Override
  public String getOption(String option) {
    // Returns null when the property is not defined in any source.
    return environment.getProperty(option);
  }

  @Override
  public void addOption(String option, boolean secure) {
    logger.warn("PropertiesSettingsService.addOption is not implemented");
  }

  @Override
  public String getEncryptionKey() {
    // sha1Hex gives 40 lowercase hex characters, so the key changes whenever the token does.
    return DigestUtils.sha1Hex(AppConfiguration.getInstance().getSecurity().getToken());
  }

  @Override
  public String getEncryptionSalt() {
    // The salt is derived from the application id, so every instance of one application shares it.
    return DigestUtils.sha1Hex(getApplicationId());
  }

  @Override
  public String getApplicationId() {
    return AppConfiguration.getInstance().getApp().getGuid();
  }

  @Override
  public String getIntanceId() {
    return AppConfigUtil.getIntanceId();
  }
}
