package briletix.framework.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Each bean of this type adds one package to the briletix entity manager's scan.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityManagerConfiguration {

  private String packageToScan;

  public String getPackageToScan() {
    return packageToScan;
  }

  public void setPackageToScan(String packageToScan) {
    this.packageToScan = packageToScan;
  }
}
