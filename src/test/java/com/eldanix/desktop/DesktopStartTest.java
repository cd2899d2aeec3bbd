/*
 * Starts the desktop configuration a second time on the data folder the running desktop program
 * already filled. It copies every property source of that program except desktopDbBootstrap, then
 * reruns DesktopDbBootstrapInitializer, which must choose ddl-auto none.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eldanix.config.DesktopDbBootstrapInitializer;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/** The desktop program starts again on the data folder its first start filled, without rebuilding its schema. */
class DesktopStartTest {

    @Test
    void secondStartOnTheSameDataFolderKeepsTheSchema() throws Exception {
        GenericApplicationContext next = new GenericApplicationContext();
        next.getEnvironment().setActiveProfiles("desktop");
        // Leaving out the first start's desktopDbBootstrap source makes the initializer decide
        // again rather than reuse its earlier answer.
        DesktopProgram.environment().getPropertySources().stream()
                .filter(source -> !"desktopDbBootstrap".equals(source.getName()))
                .forEach(source -> next.getEnvironment().getPropertySources().addLast(source));
        new DesktopDbBootstrapInitializer().initialize(next);
        assertEquals("none", next.getEnvironment().getProperty("spring.jpa.hibernate.ddl-auto"));
    }
}
