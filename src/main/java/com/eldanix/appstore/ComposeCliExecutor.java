/*
 * Runs `docker compose` commands for single apps and reports their results. The up, down, start
 * and stop methods go through lifecycle into run. run builds the command line for the shared
 * project and root file, merges environment variables from the contributors, and starts the
 * process. It then drains stdout and stderr on virtual threads, waits with a timeout, and returns
 * the exit code plus a bounded stderr tail. While a lifecycle command runs, its Process sits in
 * inflight under the app id, so cancel can kill it. ps reads the stopRequested set that stop
 * fills. lastProbeError caches a `docker compose version` check.
 */
package com.eldanix.appstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Runs the {@code docker compose} CLI against the managed root {@code compose.apps.yml}
 * (project {@value #PROJECT}), one service per app. Output lines go to the caller's sink; the
 * process environment gets the variables of every {@link ComposeEnvContributor}. At most one
 * lifecycle command runs per app at a time as far as {@link #isInflight} and {@link #cancel}
 * are concerned.
 */
@Component
public class ComposeCliExecutor {

    private static final Logger log = LoggerFactory.getLogger(ComposeCliExecutor.class);

    /**
     * Passed as `-p`, so every app is a service of this one compose project.
     */
    static final String PROJECT = "layers-apps";
    /**
     * Lifecycle commands get 30 minutes before their process tree is killed; ps gets 20 seconds.
     */
    private static final long LIFECYCLE_TIMEOUT_MINUTES = 30;
    private static final long PS_TIMEOUT_SECONDS = 20;
    /**
     * Minimum gap between two `docker compose version` probes in lastProbeError.
     */
    private static final long PROBE_EVERY_MS = 60_000;
    /**
     * Upper bound on the stderr deque in pump, so ExecResult carries at most the last 40 lines.
     */
    private static final int STDERR_TAIL_LINES = 40;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ComposeFileManager composeFiles;
    private final ObjectProvider<ComposeEnvContributor> contributors;
    /**
     * Filled and emptied by run, only for lifecycle calls; a second command for the same app
     * replaces the entry, and run's two-argument remove drops only its own process.
     */
    private final Map<String, Process> inflight = new ConcurrentHashMap<>();
    /** Apps stopped through {@link #stop}: their exited container reads as STOPPED, not EXITED. */
    private final Set<String> stopRequested = ConcurrentHashMap.newKeySet();

    /**
     * Starts at 0, so the first lastProbeError call always probes.
     */
    private volatile long lastProbeAt;
    private volatile String lastProbeError = "compose CLI not probed yet";

    public ComposeCliExecutor(ComposeFileManager composeFiles, ObjectProvider<ComposeEnvContributor> contributors) {
        this.composeFiles = composeFiles;
        this.contributors = contributors;
    }

    /** Outcome of one compose command; {@code tailStderr} is its last stderr lines. */
    public record ExecResult(int exitCode, String tailStderr) {
        /**
         * run reports -1 when the process could not be started or was still alive after the kill,
         * so those count as failures too.
         */
        public boolean ok() {
            return exitCode == 0;
        }
    }

    /** One app's container as {@code compose ps} reports it; {@code state} is Docker's state word or {@code absent}. */
    public record ServiceState(String containerId, String state, Integer exitCode, boolean stopRequested) {
        public DockerAppManager.ContainerState toContainerState() {
            // A null state is read as absent, and the word is lowercased before matching.
            return switch (state == null ? "absent" : state.toLowerCase()) {
                case "running" -> DockerAppManager.ContainerState.RUNNING;
                // Only an exited or dead container is split by stopRequested: after a successful
                // stop it reads STOPPED, otherwise EXITED.
                case "exited", "dead" -> stopRequested
                        ? DockerAppManager.ContainerState.STOPPED
                        : DockerAppManager.ContainerState.EXITED;
                case "absent" -> DockerAppManager.ContainerState.ABSENT;
                default -> DockerAppManager.ContainerState.STOPPED; // created, paused, restarting, removing
            };
        }
    }

    public ExecResult up(String appId, Consumer<String> sink) throws InterruptedException {
        // Clears any earlier stop mark, so a later exit of the new container reads as EXITED.
        stopRequested.remove(appId);
        return lifecycle(appId, sink, "up", "-d", appId);
    }

    /** Stops and removes the app's container (other apps of the project stay up). */
    public ExecResult down(String appId, Consumer<String> sink) throws InterruptedException {
        stopRequested.remove(appId);
        // `rm --stop --force` names only this service, stops it and removes it without a prompt.
        return lifecycle(appId, sink, "rm", "--stop", "--force", appId);
    }

    public ExecResult start(String appId, Consumer<String> sink) throws InterruptedException {
        stopRequested.remove(appId);
        return lifecycle(appId, sink, "start", appId);
    }

    public ExecResult stop(String appId, Consumer<String> sink) throws InterruptedException {
        // The app is marked only after a zero exit, so a failed stop leaves an exited container
        // reading as EXITED.
        ExecResult result = lifecycle(appId, sink, "stop", appId);
        if (result.ok()) stopRequested.add(appId);
        return result;
    }

    /** Live state of the app's container, or null when compose could not be asked. */
    public ServiceState ps(String appId) {
        List<String> out = new ArrayList<>();
        ExecResult res;
        try {
            // trackAs is null, so ps never shows in isInflight and cancel cannot reach it; stderr
            // lines are dropped, stdout is collected for parsing.
            res = run(null, out::add, line -> { }, PS_TIMEOUT_SECONDS, TimeUnit.SECONDS, "ps", "-a", "--format", "json", appId);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; null means compose could not be asked.
            Thread.currentThread().interrupt();
            return null;
        }
        if (!res.ok()) {
            log.debug("compose ps {} failed: {}", appId, res.tailStderr());
            return null;
        }
        try {
            boolean stopped = stopRequested.contains(appId);
            for (String line : out) {
                String text = line.trim();
                if (text.isEmpty()) continue;
                // Each non-blank output line is parsed on its own, and a line may hold either one
                // object or an array of objects.
                JsonNode node = JSON.readTree(text);
                for (JsonNode c : node.isArray() ? node : List.of(node)) {
                    if (!c.isObject()) continue;
                    // Entries naming another service are skipped; an entry without a Service field
                    // is accepted.
                    if (c.hasNonNull("Service") && !appId.equals(c.path("Service").asText())) continue;
                    // The first accepted entry wins; a missing ID gives null, a missing State
                    // gives "absent", a missing ExitCode gives null.
                    return new ServiceState(
                            c.path("ID").asText(null),
                            c.path("State").asText("absent"),
                            c.hasNonNull("ExitCode") ? c.path("ExitCode").asInt() : null,
                            stopped);
                }
            }
            // A readable but empty answer, or one with no matching entry, means no container, not
            // "unknown".
            return new ServiceState(null, "absent", null, stopped);
        } catch (IOException e) {
            log.debug("compose ps {} answered unreadable JSON: {}", appId, e.getMessage());
            return null;
        }
    }

    public boolean isInflight(String appId) {
        return inflight.containsKey(appId);
    }

    /** Kills the app's running compose command, if any. */
    public void cancel(String appId) {
        Process p = inflight.get(appId);
        if (p != null) {
            // Child processes are destroyed first, then the compose process; run's waitFor then
            // returns and its finally drops the map entry.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }

    /** Why {@code docker compose} is unusable, or null when it answers (re-probed at most once a minute). */
    public String lastProbeError() {
        // The timestamp is set before probing, so calls in the next minute return the cached text.
        if (System.currentTimeMillis() - lastProbeAt > PROBE_EVERY_MS) {
            lastProbeAt = System.currentTimeMillis();
            try {
                // stderr is merged into stdout, so the error text of a failing probe ends up in
                // buf.
                ProcessBuilder pb = new ProcessBuilder("docker", "compose", "version").redirectErrorStream(true);
                Process p = pb.start();
                // StringBuffer because the reader thread appends while this thread later reads it.
                StringBuffer buf = new StringBuffer();
                Thread reader = Thread.ofVirtual().start(() -> pump(p.getInputStream(), line -> buf.append(line).append('\n'), null));
                if (!p.waitFor(15, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    lastProbeError = "docker compose version timed out";
                } else {
                    // After the process ends, waits up to 5 s for the reader to drain the
                    // remaining output before buf is read.
                    reader.join(5_000);
                    String out = buf.toString().trim();
                    // null signals a usable CLI; otherwise the exit code and the output form the
                    // message.
                    lastProbeError = p.exitValue() == 0 ? null : "docker compose version exit=" + p.exitValue() + ": " + out;
                }
            } catch (IOException e) {
                // pb.start throws IOException when the docker executable cannot be launched.
                lastProbeError = "docker compose CLI not available: " + e.getMessage();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                lastProbeError = "docker compose probe interrupted";
            }
        }
        return lastProbeError;
    }

    private ExecResult lifecycle(String appId, Consumer<String> sink, String... args) throws InterruptedException {
        // The same sink gets stdout and stderr lines, and the process is tracked under appId.
        return run(appId, sink, sink, LIFECYCLE_TIMEOUT_MINUTES, TimeUnit.MINUTES, args);
    }

    private ExecResult run(String trackAs, Consumer<String> sink, Consumer<String> errSink, long timeout, TimeUnit unit, String... args)
            throws InterruptedException {
        // `--ansi never` and `--progress plain` keep the output as plain text lines; the project
        // directory is the root file's parent.
        List<String> cmd = new ArrayList<>(List.of("docker", "compose", "--ansi", "never", "--progress", "plain",
                "-p", PROJECT, "--project-directory", composeFiles.rootFile().getParent().toString(),
                "-f", composeFiles.rootFile().toString()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Every caller passes the app id as the last argument, so it is taken from there for the
        // contributors.
        String app = args[args.length - 1];
        // Contributors are applied in order, so a later one overwrites an earlier one's keys; a
        // failing contributor is logged and skipped.
        contributors.orderedStream().forEach(c -> {
            try {
                pb.environment().putAll(c.composeEnv(app));
            } catch (Exception e) {
                log.warn("compose env contributor {} failed: {}", c.getClass().getSimpleName(), e.getMessage());
            }
        });
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            String msg = "docker compose could not be started: " + e.getMessage();
            errSink.accept(msg);
            // The process is not tracked when it cannot start; the message goes to the sink and
            // into the result.
            return new ExecResult(-1, msg);
        }
        if (trackAs != null) inflight.put(trackAs, process);
        // Shared with the stderr pump thread, so every access synchronizes on the deque itself.
        Deque<String> stderrTail = new ArrayDeque<>();
        try {
            // Both pipes are drained at once on virtual threads so the child never blocks on a
            // full pipe.
            Thread out = Thread.ofVirtual().start(() -> pump(process.getInputStream(), sink, null));
            Thread err = Thread.ofVirtual().start(() -> pump(process.getErrorStream(), errSink, stderrTail));
            // On timeout the whole process tree is killed and a note such as "timed out after 30
            // minutes" closes the tail.
            if (!process.waitFor(timeout, unit)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                synchronized (stderrTail) {
                    stderrTail.addLast("timed out after " + timeout + " " + unit.name().toLowerCase());
                }
            }
            // The joins are bounded at 5 s each, so a stuck reader cannot hold the caller.
            out.join(5_000);
            err.join(5_000);
            // A process that is still alive after the kill reports -1 instead of throwing from
            // exitValue.
            int exit = process.isAlive() ? -1 : process.exitValue();
            synchronized (stderrTail) {
                return new ExecResult(exit, String.join("\n", stderrTail));
            }
        } catch (InterruptedException e) {
            // When interrupted, the tree is killed forcibly and the interrupt is rethrown; finally
            // still untracks the process.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            throw e;
        } finally {
            if (trackAs != null) inflight.remove(trackAs, process);
        }
    }

    /**
     * Reads UTF-8 lines until the stream ends; tail is null for stdout. A failing sink is logged
     * and reading continues, so the pipe keeps draining.
     */
    private static void pump(InputStream in, Consumer<String> sink, Deque<String> tail) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (tail != null) {
                    synchronized (tail) {
                        tail.addLast(line);
                        while (tail.size() > STDERR_TAIL_LINES) tail.removeFirst();
                    }
                }
                try {
                    sink.accept(line);
                } catch (RuntimeException e) {
                    log.debug("compose output sink failed: {}", e.getMessage());
                }
            }
        } catch (IOException ignored) {
            // Stream closed when the process ended or was killed.
        }
    }
}
