package briletix.framework.core.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The "security" section of META-INF/app.config. The token derives the settings encryption key.
 */
@Getter
@Setter
public class Security {

  private String token;
}
