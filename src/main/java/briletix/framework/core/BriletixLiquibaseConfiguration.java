/*
 * Runs Liquibase for the framework. Each BriletixChangeLog bean names an XML data model, and the
 * top-level children of each model are appended into a DOM parsed from empty-db-changes.xml. The
 * merged DOM is written to a temp file, and a BriletixLiquibase over briletixDataSource receives a
 * fixed changelog name and the merged file's URI. coreLiquibaseChangelog puts the core data model
 * into the list that the liquibase bean merges.
 */
package briletix.framework.core;

import briletix.framework.core.liquibase.BriletixChangeLog;
import briletix.framework.core.liquibase.BriletixLiquibase;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;

/**
 * Both properties must be set and not false. CoreEnvironmentPostProcessor forces
 * briletix.liquibase.enabled to false when no data source is configured.
 */
@Configuration
@ConditionalOnProperty({"briletix.data.enabled", "briletix.liquibase.enabled"})
public class BriletixLiquibaseConfiguration {

  // Merges the data models of all BriletixChangeLog beans into a copy of empty-db-changes.xml.
  // Returns null, so no migration runs, when there are no change logs or none has a data model.
  @Bean
  public SpringLiquibase liquibase(List<BriletixChangeLog> changeLogs, ResourceLoader resourceLoader,
      @Qualifier("briletixDataSource") DataSource dataSource) throws Exception {

    if (changeLogs.isEmpty()) {
      return null;
    }

    // hasChanges becomes true only when at least one change log has a non-null data model. Change
    // logs without one are skipped.
    var hasChanges = false;
    var liquibase = new BriletixLiquibase();
    liquibase.setDataSource(dataSource);

    var documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities while merging the changelogs
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    documentBuilderFactory.setExpandEntityReferences(false);
    var documentBuilder = documentBuilderFactory.newDocumentBuilder();
    // The base file is named through the same builder and getter as the contributed models, so it
    // is resolved the same way through the ResourceLoader.
    var baseChangeLog =
        BriletixChangeLog.newBuilder().setDataModel("classpath:empty-db-changes.xml").build();

    var baseResource = resourceLoader.getResource(baseChangeLog.getDataModel());

    try (var baseResourceStream = baseResource.getInputStream()) {
      // The one DocumentBuilder is reused for every parse. This is fine here because the parses
      // run one after another.
      var baseDocument = documentBuilder.parse(baseResourceStream);
      var baseDocumentElement = baseDocument.getDocumentElement();

      for (var changeLog : changeLogs) {
        final var dataModel = changeLog.getDataModel();
        if (dataModel != null) {
          hasChanges = true;
          var resource = resourceLoader.getResource(dataModel);

          try (var resourceStream = resource.getInputStream()) {
            var document = documentBuilder.parse(resourceStream);

            // Only the children of each model's root are copied; the root element and its
            // attributes are dropped. Whitespace text and comment nodes are copied too.
            var childNodes = document.getDocumentElement().getChildNodes();

            // importNode deep-copies each node into the base document, since a node owned by
            // another Document cannot be appended directly. Nodes keep document order, and the
            // models follow list order.
            IntStream.range(0, childNodes.getLength()).mapToObj(childNodes::item)
                .map(node -> baseDocument.importNode(node, true))
                .forEach(baseDocumentElement::appendChild);
          }
        }
      }

      if (!hasChanges) {
        return null;
      }

      var transformerFactory = TransformerFactory.newInstance();
      // A transformer made without a stylesheet is an identity copy, so the merged DOM is
      // serialized unchanged into the UTF-8 writer.
      var transformer = transformerFactory.newTransformer();
      var source = new DOMSource(baseDocument);

      // The file goes to the default temp directory under a unique name built from this prefix and
      // suffix.
      var resultPath = Files.createTempFile("briletix-database-changelog", ".xml");
      try (var fileWriter = new FileWriter(resultPath.toFile(), StandardCharsets.UTF_8)) {
        var result = new StreamResult(fileWriter);

        transformer.transform(source, result);
      }

      liquibase.setChangeLog("application:briletix-framework.xml");
      liquibase.setMergedChangelogPath(resultPath.toUri().toString());

      return liquibase;
    }
  }

  @Bean
  public BriletixChangeLog coreLiquibaseChangelog(Environment environment) {
    // Registers the core data model, so the merge has input whenever this configuration is active.
    return BriletixChangeLog.newBuilder().setDataModel("classpath:core-db-changes.xml").build();
  }
}
