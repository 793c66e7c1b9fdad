package briletix.framework.core.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The "app" section of META-INF/app.config. The guid identifies the application's settings.
 */
@Getter
@Setter
public class App {

  private String guid;
}
