/*
 * Announces an available update by launching an OS-specific command: osascript on macOS,
 * notify-send on Linux and a PowerShell message box on Windows. The OS comes from the os.name
 * property, the text is quoted for each script language, and the child process gets ten seconds.
 * Every outcome is logged and reduced to a boolean, with any exception caught rather than thrown
 * to the caller.
 */
package com.eldanix.desktop.update;

import com.eldanix.log.LoggingService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopNativeUpdateNotifier implements DesktopUpdateNotifier {

    private final LoggingService loggingService;

    @Override
    public boolean notifyUpdateAvailable(DesktopUpdateStatusDTO status) {
        // With no release there is nothing to announce, so this returns false without logging.
        if (status == null || status.getRelease() == null) {
            return false;
        }
        String title = "Layers update available";
        String targetVersion = status.getRelease().getVersion();
        String currentVersion = status.getCurrentVersion() == null ? "unknown" : status.getCurrentVersion();
        String message = "Version " + targetVersion + " is available. Current version: " + currentVersion;
        try {
            boolean shown = switch (osFamily()) {
                case "macos" -> run(List.of("osascript", "-e", macNotificationScript(title, message)));
                case "linux" -> run(List.of("notify-send", title, message));
                // The message box is modal and blocks until dismissed, so one left open past ten
                // seconds is killed by run and counts as not shown.
                case "windows" -> run(List.of("powershell", "-NoProfile", "-Command",
                        windowsMessageBoxScript(title, message)));
                // Unrecognised platforms skip the notification, which is still logged as skipped.
                default -> false;
            };
            loggingService.logInfo("Desktop update notification " + (shown ? "shown" : "skipped")
                    + " targetVersion=" + targetVersion
                    + " serverUrl=" + status.getServerUrl());
            return shown;
        } catch (Exception ex) {
            loggingService.logInfo("Desktop update notification failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return false;
        }
    }

    private String osFamily() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("mac")) return "macos";
        if (osName.contains("win")) return "windows";
        if (osName.contains("nux") || osName.contains("linux")) return "linux";
        return "unknown";
    }

    private String macNotificationScript(String title, String message) {
        return "display notification " + appleString(message) + " with title " + appleString(title);
    }

    private String windowsMessageBoxScript(String title, String message) {
        return "Add-Type -AssemblyName PresentationFramework; [System.Windows.MessageBox]::Show("
                + powershellString(message) + "," + powershellString(title) + ") | Out-Null";
    }

    private String appleString(String value) {
        // Backslashes are escaped before quotes; the reverse order would double the backslash
        // added for each quote, so a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String powershellString(String value) {
        // PowerShell single-quoted strings allow no escapes except a doubled quote, so it's
        // becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    // Runs the command and reports success only if it exits with 0 within 10 seconds.
    private boolean run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
        boolean finished = process.waitFor(10, TimeUnit.SECONDS);
        if (!finished) {
            // Kills a command still running after the timeout so it does not outlive this call.
            process.destroyForcibly();
            return false;
        }
        return process.exitValue() == 0;
    }
}
