package briletix.framework.core.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A setting's value with the flag that says whether it is stored encrypted.
 */
@Data
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
public class SecureValue {

  private Boolean secure;

  private String value;
}
