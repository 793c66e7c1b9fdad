package briletix.framework.core;

import briletix.framework.core.model.BriletixMetadata;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public final class AppConfigUtil {

  /**
   * When true, AppConfiguration re-reads META-INF/app.config on every call.
   */
  public static boolean IS_DEBUG = false;

  private AppConfigUtil() {
  }

  /**
   * The id that the InitialInstanceId change set stored, or null when the data layer is off.
   */
  public static String getIntanceId() {
    try {
      return BriletixConfiguration.getBean(BriletixMetadataRepository.class).findById("instance.id")
          .map(BriletixMetadata::getValue).orElse(null);
    } catch (NoSuchBeanDefinitionException e) {
      return null;
    }
  }
}
