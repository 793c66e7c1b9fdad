package briletix.framework.core.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of library metadata, such as the instance id, keyed by its ID.
 */
@Entity
@Table(name = "BRILETIX_METADATA")
@Getter
@Setter
public class BriletixMetadata {

  @Id
  @Column(name = "ID")
  private String id;

  @Column(name = "VALUE")
  private String value;
}
