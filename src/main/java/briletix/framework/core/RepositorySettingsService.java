/*
 * Reads and stores per-application settings rows through the repository, always keyed by the
 * application GUID from AppConfiguration. addOption seeds a row from the Spring Environment
 * property of the same name when none exists. When a row already exists, addOption overwrites its
 * value only if "reload.properties" lists "all" or that option. The encryption key and salt are
 * SHA-1 hex digests of the security token and the application id, and BriletixSettings uses them
 * to encrypt and decrypt secure values. The Liquibase dependency makes the settings table exist
 * before any of this runs.
 */
package briletix.framework.core;

import briletix.framework.core.model.AppConfiguration;
import briletix.framework.core.model.BriletixSettings;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

@DependsOn("liquibase")
@CacheConfig(cacheNames = "briletix.framework.core.settings")
public class RepositorySettingsService implements BriletixSettingsService {

  private final BriletixSettingsRepository settingsRepository;
  private final Environment environment;

  public RepositorySettingsService(BriletixSettingsRepository settingsRepository, Environment environment) {
    this.settingsRepository = settingsRepository;
    this.environment = environment;
  }

  @Override
  public String getOption(String option) {
    // A missing row falls back to a freshly built entity that has no value set, so the caller gets
    // that entity's value instead of an exception.
    BriletixSettings settings = settingsRepository.findByApplicationIdAndName(getApplicationId(), option)
      .orElse(BriletixSettings.newBuilder().build());

    return settings.getValue();
  }

  @Override
  public void addOption(String option, boolean secure) {
    Optional<BriletixSettings> settings = settingsRepository.findByApplicationIdAndName(getApplicationId(), option);

    if (settings.isPresent()) {
      // Spring converts a comma-separated property into the array, e.g. "all" or
      // "smtp.host,smtp.port".
      String[] reloadProperties = environment.getProperty("reload.properties", String[].class);

      if (reloadProperties != null && Arrays.asList(reloadProperties).stream().anyMatch(reloadProperty -> {
        return reloadProperty.equals("all") || reloadProperty.equals(option);
      })) {
        BriletixSettings item = settings.get();
        // The value is replaced with the current environment property, which is null when the
        // property is unset; the secure flag of the existing row is left as it was.
        item.setValue(environment.getProperty(option));
        settingsRepository.save(item);
      }

      // An existing row that is not listed for reload keeps its stored value, and the secure
      // argument is ignored for it.
      return;
    }

    // A new row gets a random UUID as its id, and its secure flag decides whether the Writer
    // transformer encrypts the value.
    settingsRepository.save(BriletixSettings.newBuilder()
      .setId(UUID.randomUUID().toString())
      .setApplicationId(getApplicationId())
      .setName(option)
      .setSecure(secure)
      .setValue(environment.getProperty(option))
      .build());
  }

  @Override
  public String getEncryptionKey() {
    // Changing the security token changes this key, so values saved as secure before the change
    // can no longer be decrypted.
    return DigestUtils.sha1Hex(AppConfiguration.getInstance().getSecurity().getToken());
  }

  @Override
  public String getEncryptionSalt() {
    return DigestUtils.sha1Hex(getApplicationId());
  }

  @Override
  public String getIntanceId() {
    return AppConfigUtil.getIntanceId();
  }

  @Override
  public String getApplicationId() {
    return AppConfiguration.getInstance().getApp().getGuid();
  }
}
