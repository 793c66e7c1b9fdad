/*
 * Contract for reading options, application and instance ids, and the encryption key and salt.
 */
package briletix.framework.core;

public interface BriletixSettingsService {

  String getOption(String option);

  void addOption(String option, boolean secure);

  String getEncryptionKey();

  String getEncryptionSalt();

  String getApplicationId();

  String getIntanceId();
}
