/*
 * Starts the Spring Boot application. When no profile was given through the environment, a system
 * property or a command-line argument, and the java command names a desktop jar, it first sets the
 * desktop profile as a system property. It then builds the application with five context
 * initializers and a classpath banner, and runs it. After startup it reads the external
 * configuration bean and logs a framed summary of it.
 */
package com.eldanix;

import com.eldanix.config.DesktopDbBootstrapInitializer;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ExternalPropertiesInitializer;
import com.eldanix.config.SQLiteDirectoryInitializer;
import com.eldanix.config.ServerSelfHostedDbBootstrapInitializer;
import com.eldanix.config.ServerSelfHostedJwtSecretInitializer;
import com.eldanix.model.ProcessingTask;
import com.eldanix.model.WorkerHeartbeat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ResourceBanner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableJpaRepositories(basePackages = "com.eldanix")
@EntityScan(
        basePackages = "com.eldanix",
        basePackageClasses = {
                WorkerHeartbeat.class,
                ProcessingTask.class
        }
)
@EnableCaching
@EnableScheduling
@EnableAsync
public class LayersApplication {
    private static final Logger log = LoggerFactory.getLogger(LayersApplication.class);
    // The same setting is checked in two forms: the system property and the environment variable.
    private static final String SPRING_ACTIVE_PROFILES = "spring.profiles.active";
    private static final String SPRING_ACTIVE_PROFILES_ENV = "SPRING_PROFILES_ACTIVE";
    private static final String DESKTOP_PROFILE = "desktop";

    public static void main(String[] args) throws UnknownHostException {
        String envActiveProfiles = System.getenv(SPRING_ACTIVE_PROFILES_ENV);
        String sysActiveProfiles = System.getProperty(SPRING_ACTIVE_PROFILES);
        String javaCommand = System.getProperty("sun.java.command", "");

        // The property is set before the SpringApplication is built and run, so the profile it
        // names is already in place when the environment is prepared.
        if (shouldInferDesktopProfile(args, javaCommand, envActiveProfiles, sysActiveProfiles)) {
            System.setProperty(SPRING_ACTIVE_PROFILES, DESKTOP_PROFILE);
            log.info("No explicit profile provided. Inferred desktop profile from runtime command: {}", javaCommand);
        }

        SpringApplication app = new SpringApplication(LayersApplication.class);

        // Each initializer is applied to the context before it is refreshed.
        app.addInitializers(
                new SQLiteDirectoryInitializer(),
                new DesktopDbBootstrapInitializer(),
                new ServerSelfHostedDbBootstrapInitializer(),
                new ServerSelfHostedJwtSecretInitializer(),
                new ExternalPropertiesInitializer()
        );

        app.setBanner(new ResourceBanner(new ClassPathResource("banner.txt")));

        ConfigurableApplicationContext ctx = app.run(args);
        // The carriage return moves back to the line start, and the ANSI codes print a green check
        // mark, then reset the colour.
        log.info("\r\u001B[32m✔ \u001B[0m");

        ExternalConfig cfg = ctx.getBean(ExternalConfig.class);
        prettyStartup(cfg);
    }

    // Precedence: a non-blank environment variable or system property wins, then a profile
    // argument, then the jar name. For example, with neither set, args ["--server.port=8080"] and
    // command "java -jar layers-current.jar", the result is true.
    static boolean shouldInferDesktopProfile(String[] args, String javaCommand, String envActiveProfiles, String sysActiveProfiles) {
        if (hasText(envActiveProfiles) || hasText(sysActiveProfiles)) {
            return false;
        }
        if (hasExplicitProfileArg(args)) {
            return false;
        }
        return looksLikeDesktopJarLaunch(javaCommand);
    }

    static boolean looksLikeDesktopJarLaunch(String javaCommand) {
        if (!hasText(javaCommand)) {
            return false;
        }
        // Lower-casing makes the match case-insensitive, so "Layers-Desktop.jar" matches
        // "-desktop.jar".
        String normalized = javaCommand.toLowerCase(Locale.ROOT);
        return normalized.contains("layers-current.jar") || normalized.contains("-desktop.jar");
    }

    private static boolean hasExplicitProfileArg(String[] args) {
        if (args == null || args.length == 0) {
            return false;
        }
        for (String arg : args) {
            if (arg == null) {
                continue;
            }
            String normalized = arg.toLowerCase(Locale.ROOT).trim();
            // The bare "--spring.profiles.active" form also counts, since its value may follow as
            // the next argument. Lower-casing lets "-Dspring..." match the "-dspring" prefix.
            if (normalized.startsWith("--spring.profiles.active=") || normalized.equals("--spring.profiles.active") || normalized.startsWith("-dspring.profiles.active=")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(String value) {
        // A whitespace-only value counts as absent.
        return value != null && !value.trim().isEmpty();
    }

    private static void prettyStartup(ExternalConfig c) throws UnknownHostException {
        String CY = "\033[96m"; String MA = "\033[95m"; String RS = "\033[0m";

        // A failed host lookup throws UnknownHostException, which propagates out of main after the
        // context has started.
        String host = InetAddress.getLocalHost().getHostName();
        String ver  = (c.getSentryRelease() == null) ? "n/a" : c.getSentryRelease();

        String[][] rows = {
                {"host",   host},
                {"mode",   c.getMode(), "ssl", c.isSslEnabled() ? "ON" : "OFF"},
                {"port",   String.valueOf(c.getServerPort()), "es", c.isElasticsearchEnabled() ? "ON" : "OFF"},
                {"files",  c.getStorageType(), "aws", c.isUseAws() ? "ON" : "OFF"},
                {"domain", c.getLayersDomain(), "ver", ver},
        };

        List<String> lines = new ArrayList<>();
        int innerWidth = 0;
        int KEY = 6, VAL = 23;
        for (String[] r : rows) {
            // Two-element rows give one key/value pair. Four-element rows give two pairs, with the
            // first value padded to 23 characters so the second column lines up.
            String line = (r.length == 2)
                    ? String.format("%s%-6s%s : %s", CY, r[0], RS, r[1])
                    : String.format("%s%-6s%s : %-23s  %s%-6s%s : %s",
                    CY, r[0], RS, r[1],
                    CY, r[2], RS, r[3]);
            lines.add(line);
            // ANSI colour sequences are stripped so that only visible characters count toward the
            // width.
            int visible = line.replaceAll("\u001B\\[[\\d;]*m", "").length();
            innerWidth = Math.max(innerWidth, visible);
        }

        // The 2 extra columns leave slack after the widest line. For example, a widest visible
        // line of 50 gives fullWidth 52.
        int fullWidth = innerWidth + 2;
        String title  = "[ Layers • startup ]";

        // The title is 20 characters, so the dashes fill the rest. The top, body and bottom lines
        // are each fullWidth + 4 characters wide.
        log.info(MA + "╭" + title + "─".repeat(fullWidth - title.length()) + "──╮" + RS);
        for (String l : lines) {
            // The padding is at least 2, because innerWidth is the largest visible length.
            int pad = fullWidth - l.replaceAll("\u001B\\[[\\d;]*m", "").length();
            log.info(MA + "│ " + RS + l + " ".repeat(pad) + MA + " │" + RS);
        }
        log.info(MA + "╰" + "─".repeat(fullWidth) + "──╯" + RS);
    }
}
