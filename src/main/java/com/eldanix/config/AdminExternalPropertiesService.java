/*
 * Persists one key/value pair into an external properties file by loading the existing file,
 * setting the key and rewriting the file. It then reloads that file into the Spring environment.
 * Calls are synchronized, so updates within one instance do not interleave their
 * read-modify-write.
 */
package com.eldanix.config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Service;

@Service
public class AdminExternalPropertiesService {

  /**
   * If the setting is absent, the file sits under the file.storage.location directory.
   */
  @Value("${app.config.external-properties-path:${file.storage.location}/application-external.properties}")
  private String externalPropertiesPath;

  @Autowired
  private ConfigurableEnvironment environment;

  public synchronized void update(String key, String value) {
    Path path = Path.of(externalPropertiesPath);
    try {
      var parentDir = path.getParent();
      // A failure to create the directory is ignored here; the write below then fails and throws
      // instead.
      if (parentDir != null) {
        Files.createDirectories(parentDir);
      }
    } catch (IOException ignored) {
    }

    var properties = new Properties();

    if (Files.exists(path)) {
      try {
        ExternalPropertiesStore.loadInto(properties, path);
      } catch (IOException e) {
        // If reading fails, stop rather than overwrite the existing settings.
        throw new RuntimeException("Failed to read configuration file", e);
      }
    }

    // Properties rejects null, so a null key or value throws NullPointerException before the file
    // is touched.
    properties.setProperty(key, value);

    // Truncates and rewrites the whole file from the merged map, so comments and key order of the
    // previous file are not kept.
    try (OutputStream out = new FileOutputStream(externalPropertiesPath, false)) {
      properties.store(out, "Layers configuration \u2014 managed by Godmode admin panel");
    } catch (IOException e) {
      throw new RuntimeException("Failed to update configuration file", e);
    }
    // The environment reads the file again, so a context refresh after this write binds the new value.
    ExternalPropertiesInitializer.load(environment, path);
  }
}
