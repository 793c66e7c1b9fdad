/*
 * A Liquibase custom task that stores a random UUID under the metadata id "instance.id" in
 * BRILETIX_METADATA. It first selects any existing row and then issues an INSERT when none is
 * found, or an UPDATE that overwrites the old value. The UUID is fixed when the object is created,
 * so the confirmation message reports the same id that was written.
 */
package briletix.framework.core.changeset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class InitialInstanceId implements CustomTaskChange {

  /**
   * A new UUID is made for each instance, so every run of this change replaces the stored id with
   * a fresh one.
   */
  private final String instanceId = UUID.randomUUID().toString();
  private static final Logger LOGGER = Logger.getLogger(InitialInstanceId.class.getName());

  @Override
  public void execute(Database database) throws CustomChangeException {

    String metadataId = "instance.id";

    // The cast expects a JDBC connection, which gives access to createStatement.
    JdbcConnection conn = JdbcConnection.class.cast(database.getConnection());

    try (final Statement stmt = conn.createStatement();
        final ResultSet rset = stmt.executeQuery(
              String.format("SELECT VALUE FROM BRILETIX_METADATA WHERE ID = '%s'", metadataId))) {

      // INSERT is the default, used when the SELECT returns no row.
      String saveQuery = String.format("INSERT INTO BRILETIX_METADATA (ID, VALUE) VALUES ('%s', '%s')", metadataId, instanceId);

      if (rset.next()) {
        // An existing row is overwritten, never duplicated.
        saveQuery = String.format("UPDATE BRILETIX_METADATA SET VALUE = '%s' WHERE ID = '%s'", instanceId, metadataId);
      }

      // Zero affected rows is only logged, so the change still counts as successful.
      if (stmt.executeUpdate(saveQuery) < 1) {
        LOGGER.log(Level.SEVERE, String.format("Could not save BRILETIX_METADATA: { ID: '%s', VALUE: '%s' }.", metadataId, instanceId));
      }

    } catch (DatabaseException | SQLException e) {
      // Thrown, so Liquibase fails the change and runs it again next time.
      throw new CustomChangeException(String.format("Could not save BRILETIX_METADATA: { ID: '%s', VALUE: '%s' }.", metadataId, instanceId), e);
    }

  }

  @Override
  public String getConfirmationMessage() {
    return "Instance ID: " + instanceId;
  }

  @Override
  public void setUp() throws SetupException {
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
  }

  @Override
  public ValidationErrors validate(Database database) {
    return null;
  }
}
