/*
 * Aborts startup in the server profile when spring.jpa.hibernate.ddl-auto is create or
 * create-drop. As a BeanFactoryPostProcessor, it runs after bean definitions load and before beans
 * are built. It reads properties from the Environment that Spring passes to setEnvironment, and a
 * guard property, on by default, can switch the check off.
 */
package com.eldanix.config;

import java.util.Locale;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Profile("server")
@Lazy(false)
public class ServerJpaDdlGuardPostProcessor
  implements BeanFactoryPostProcessor, EnvironmentAware
{

  private static final Set<String> UNSAFE_DDL_VALUES = Set.of(
    "create",
    "create-drop"
  );

  private Environment environment;

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
    throws BeansException {
    // If no environment was supplied, the check is skipped rather than failing.
    if (environment == null){
        return;
    }

    boolean enabled = environment.getProperty(
      "stability.server.jpa-ddl.guard.enabled",
      Boolean.class,
      true
    );
    if (!enabled) {
      return;
    }

    String raw = environment.getProperty("spring.jpa.hibernate.ddl-auto", "");
    // Trimming and lowercasing with Locale.ROOT lets " Create-Drop " match, and an absent property
    // becomes "", which passes.
    String ddlAuto = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);

    if (UNSAFE_DDL_VALUES.contains(ddlAuto)) {
      // Throwing here stops the context refresh, and the message shows the value as it was
      // configured.
      throw new BeanCreationException(
        "Unsafe server setting detected: spring.jpa.hibernate.ddl-auto=" +
          raw +
          ". Use validate/none for stable clustered operation."
      );
    }
  }
}
