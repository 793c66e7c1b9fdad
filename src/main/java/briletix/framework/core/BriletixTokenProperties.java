package briletix.framework.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Registrations under briletix.token.registration.NAME, kept in the order configured.
 */
@Getter
@Setter
@ConfigurationProperties("briletix.token")
public class BriletixTokenProperties {

  private Map<String, Registration> registration = new LinkedHashMap<>();

  @Getter
  @Setter
  public static class Registration {

    /**
     * The OAuth2 client registration id.
     */
    private String id;

    /**
     * OAUTH2 or API_KEY.
     */
    private String type;

    /**
     * Where the API key goes: HEADER.
     */
    private String apiKeyIn;

    private String apiKeyName;

    private String apiKeyValue;

    private List<String> resourceServerUrls = new ArrayList<>();
  }
}
