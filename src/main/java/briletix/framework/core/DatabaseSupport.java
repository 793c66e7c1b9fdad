/*
 * Maps a DataSource to Spring Boot's DatabaseDriver by reading the product name from JDBC metadata
 * and normalizing it with JdbcUtils.commonDatabaseName, which folds variants such as DB2 product
 * names into one name.
 */
package briletix.framework.core;

import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

@Slf4j
public final class DatabaseSupport {

  private DatabaseSupport() {

  }

  public static DatabaseDriver getDatabaseDriver(DataSource dataSource) {
    try {
      String databaseProductName = JdbcUtils.extractDatabaseMetaData(dataSource,
          DatabaseMetaData::getDatabaseProductName);
      String commonDatabaseName = JdbcUtils.commonDatabaseName(databaseProductName);

      // fromProductName gives UNKNOWN for unrecognized names, so callers see UNKNOWN both for an
      // unknown product and for a metadata failure.
      return DatabaseDriver.fromProductName(commonDatabaseName);
    } catch (MetaDataAccessException e) {
      log.error("Error detecting driver delegate class", e);
    }

    return DatabaseDriver.UNKNOWN;
  }
}
