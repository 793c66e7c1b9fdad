/*
 * Starts the application, lets its one CommandLineRunner bean print what the library exposes, and
 * then closes the context so the process ends. The runner prints the instance id and two options
 * it registers with the settings service. It then names the database behind the library's data
 * source, and shows the headers the token manager adds to a GET request for each of two URLs.
 */
package briletix.example;

import briletix.framework.core.BriletixSettingsService;
import briletix.framework.core.BriletixTokenManager;
import briletix.framework.core.DatabaseSupport;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * An application that loads the library, prints what it provides, and ends.
 */
@SpringBootApplication
public class ExampleApplication {

  public static void main(String[] args) {
    // SpringApplication.run calls every CommandLineRunner before it returns, so closing the
    // returned context straight away ends the run after the printing.
    SpringApplication.run(ExampleApplication.class, args).close();
  }

  @Bean
  public CommandLineRunner printLibrary(BriletixSettingsService settings,
      BriletixTokenManager tokenManager, @Qualifier("briletixDataSource") DataSource dataSource) {
    return args -> {
      System.out.println("Instance id: " + settings.getIntanceId());

      settings.addOption("example.greeting", false);
      settings.addOption("example.password", true);
      System.out.println("example.greeting: " + settings.getOption("example.greeting"));
      System.out.println("example.password: " + settings.getOption("example.password"));

      System.out.println("Database: " + DatabaseSupport.getDatabaseDriver(dataSource));

      for (var url : List.of("http://localhost:8081/api/items", "http://localhost:8082/items")) {
        var request = new HttpGet(url);
        tokenManager.process(request);
        System.out.println("Headers for " + url + ": " + Arrays.toString(request.getHeaders()));
      }
    };
  }
}
