/*
 * Single-column NOTE entity used to test entity packages added by configuration.
 */
package briletix.framework.testapp;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "NOTE")
public class Note {

  @Id
  public String id;
}
