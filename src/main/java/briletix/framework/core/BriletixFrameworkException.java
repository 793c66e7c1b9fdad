/*
 * Unchecked exception the framework uses to wrap failures, such as a JDBC driver class that cannot
 * be loaded.
 */
package briletix.framework.core;

public class BriletixFrameworkException extends RuntimeException {

  public BriletixFrameworkException() {
    super();
  }

  public BriletixFrameworkException(String message) {
    super(message);
  }

  public BriletixFrameworkException(String message, Throwable cause) {
    super(message, cause);
  }

  public BriletixFrameworkException(Throwable cause) {
    super(cause);
  }
}
