package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.MeetingShort;
import com.eldanix.repository.MeetingShortRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Builds a meeting short: one MP4 that plays the meeting's recap, beat by beat.
 *
 * <p>The short is a second asset on the page; it never replaces the recording.
 *
 * <h2>Every failure degrades to silence</h2>
 * Any failure here leaves the page as it was: no short, no error to the user.
 */
@Slf4j
@Service
public class MeetingShortService {
    private static final ObjectMapper CONTRACT_JSON = new ObjectMapper();

    private static final long TIMEOUT_SECONDS = 60;

    @Value("${video.subtitles.transcription.audio.ffmpeg:ffmpeg}")
    private String ffmpegBinary;

    @Value("${meeting.short.enabled:true}")
    private boolean enabled = true;

    /** The recap — the script and its shots. Optional: without it no short is built. */
    @Autowired(required = false)
    private MeetingRecapComposer composer;

    /** Optional: without it the render contract is not stored. */
    @Autowired(required = false)
    private MeetingShortRepository shortRepository;
    /** The bytes may come from anywhere; this stays an interface so the build is testable. */
    public interface MediaSourceAccess {
        /** A stream over the attachment's content; empty when unavailable. */
        Optional<InputStream> open(UUID attachmentId);
    }

    private final AttachmentService attachmentService;
    private final ObjectProvider<MediaSourceAccess> mediaSource;

    public MeetingShortService(AttachmentService attachmentService,
                               ObjectProvider<MediaSourceAccess> mediaSource) {
        this.attachmentService = attachmentService;
        this.mediaSource = mediaSource;
    }


    /** The short that was attached, plus the client-render contract. */
    public record Short(UUID attachmentId, String url,
                        Map<String, Object> renderContract) {}

    /**
     * Builds the short and saves it as an attachment on the page.
     *
     * @return the saved short, or empty when no short could be built
     */
    public Optional<Short> build(UUID videoId, UUID sourceAttachmentId,
                                 UUID pageId, UUID ownerId) {
        // Disabled, or any id missing: no work is done and nothing is logged.
        if (!enabled || videoId == null || sourceAttachmentId == null
                || pageId == null || ownerId == null) {
            return Optional.empty();
        }
        // No MediaSourceAccess bean means no short, not a startup failure.
        MediaSourceAccess media = mediaSource.getIfAvailable();
        if (media == null) {
            return Optional.empty();
        }
        if (composer == null) {
            return Optional.empty();
        }
        MeetingRecapComposer.Recap recap = composer.compose(videoId).orElse(null);
        if (recap == null) {
            return Optional.empty();
        }

        // Declared outside the try so the finally block can remove the directory on every path,
        // the early return included.
        Path dir = null;
        try {
            dir = Files.createTempDirectory("meeting-recap-");
            // The recording is fetched only when some beat shows meeting footage,
            // or places a picture over a quoted moment of it.
            Path recording = null;
            // An anchored picture is drawn over the recording at its moment. The recording must be
            // on disk for that as well as for footage beats, and it stays null otherwise.
            boolean needsFootage = recap.shots().stream().anyMatch(s ->
                    s.frame().source() == MeetingRecapImagery.Source.MEETING_FOOTAGE
                            || (s.beat().anchorSec() != null
                            && s.frame().attachmentId() != null));
            if (needsFootage) {
                recording = dir.resolve("source.mp4");
                try (InputStream content = media.open(sourceAttachmentId)
                        .orElseThrow(() -> new IOException("recording is unavailable"))) {
                    Files.copy(content, recording, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // One fragment per beat. A beat with no usable image becomes a card,
            // not a gap.
            List<Path> fragments = new ArrayList<>();
            // Filled from what was actually rendered, fallbacks included, and index-aligned with
            // the shots. The contract then describes the fragments as they came out, not as
            // planned.
            List<MeetingRecapImagery.Frame> frames = new ArrayList<>();
            List<MeetingRecapFraming.Layout> layouts = new ArrayList<>();
            for (int i = 0; i < recap.shots().size(); i++) {
                MeetingRecapComposer.Shot shot = recap.shots().get(i);
                // Names carry the beat index so the list file joins the fragments in beat order.
                Path fragment = dir.resolve("p" + i + ".mp4");
                Rendered rendered = render(media, dir, recording, shot, fragment, i);
                frames.add(rendered.frame());
                layouts.add(rendered.layout());
                fragments.add(fragment);
            }

            Path concatList = dir.resolve("pieces.txt");
            Files.writeString(concatList,
                    MeetingShortRenderer.listFileContents(fragments));
            Path output = dir.resolve("short.mp4");
            run(MeetingShortRenderer.joinCommand(ffmpegBinary, concatList, output));

            byte[] bytes = Files.readAllBytes(output);
            // An empty join result is treated as no short.
            if (bytes.length == 0) {
                return Optional.empty();
            }
            // frames and layouts have one entry per shot, so no slide gets a null frame or layout
            // here.
            List<MeetingRecapStory.Slide> slides = MeetingRecapStory.lay(
                    recap.shots().stream().map(MeetingRecapComposer.Shot::beat).toList(),
                    frames, layouts);
            double seconds = MeetingRecapStory.seconds(slides);

            // Saved before remember so the stored contract can point at the new attachment id.
            Attachment saved = attachmentService.saveAttachmentIncremental(
                    new InMemoryMp4("meeting-short-" + videoId + ".mp4", bytes),
                    pageId, "PAGE", ownerId, null);
            log.info("Meeting recap built. videoId={} beats={} seconds={} bytes={} "
                            + "imagery={} bands={}",
                    videoId, slides.size(),
                    seconds, bytes.length,
                    frames.stream().map(f -> f.source().name()).toList(),
                    layouts.stream().map(l -> l.bands().size()).toList());
            Map<String, Object> contract =
                    MeetingRecapStory.renderContract(slides, seconds);
            remember(videoId, pageId, saved.getId(), seconds, contract);
            return Optional.of(new Short(saved.getId(), "/v1/attachments/" + saved.getId(), contract));
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("Meeting recap was not built; the page is unaffected. videoId={} errorType={}",
                    videoId, e.getClass().getSimpleName());
            return Optional.empty();
        } finally {
            cleanUp(dir);
        }
    }

    /**
     * One beat becomes one fragment of the recap: the real moment when one
     * exists, then a picture, then a lettered card.
     */
    private Rendered render(MediaSourceAccess media, Path dir, Path recording,
                            MeetingRecapComposer.Shot shot, Path fragment, int index)
            throws IOException, InterruptedException {
        // Fallback order: banded footage, whole-frame footage, a picture, then a card. Only a
        // failing card throws, which aborts the whole short.
        MeetingRecapImagery.Frame frame = shot.frame();
        double seconds = shot.beat().seconds();

        // A footage frame without a start time, or with no recording, is tried as a picture when
        // it has an attachment id.
        if (frame.source() == MeetingRecapImagery.Source.MEETING_FOOTAGE
                && recording != null && frame.startSec() != null) {
            MeetingRecapFraming.Layout layout = shot.layout();
            // A banded layout is stacked first; on failure the whole frame is cut.
            if (!layout.isWholeFrame()) {
                try {
                    run(MeetingShortRenderer.bandsCommand(
                            ffmpegBinary, recording, frame.startSec(), seconds,
                            layout.bands(), fragment));
                    return new Rendered(frame, layout);
                } catch (IOException e) {
                    log.warn("A beat could not be stacked; falling back to the whole frame."
                                    + " atSec={} bands={} errorType={}",
                            frame.startSec(), layout.bands().size(), e.getClass().getSimpleName());
                }
            }
            try {
                run(MeetingShortRenderer.cutCommand(
                        ffmpegBinary, recording, frame.startSec(), seconds, fragment));
                // Reported as WHOLE even when the shot asked for bands, because that is what was
                // encoded.
                return new Rendered(frame, MeetingRecapFraming.Layout.WHOLE);
            } catch (IOException cutFailed) {
                log.warn("A beat could not be cut from the recording; falling to a card."
                                + " atSec={} errorType={}",
                        frame.startSec(), cutFailed.getClass().getSimpleName());
            }
        } else if (frame.attachmentId() != null) {
            // Per-index file names keep beats' pictures from overwriting each other.
            Path image = dir.resolve("i" + index + ".img");
            try (InputStream content = media.open(frame.attachmentId())
                    .orElseThrow(() -> new IOException("picture is unavailable"))) {
                Files.copy(content, image, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A picture that cannot be read falls to a card.
                image = null;
                log.warn("A face could not be read for a beat; falling to a card."
                                + " attachmentId={} errorType={}",
                        frame.attachmentId(), e.getClass().getSimpleName());
            }
            if (image != null) {
                try {
                    // Over the recording when the beat is anchored to a moment of it.
                    Double atSec = shot.beat().anchorSec();
                    run(atSec == null
                            ? MeetingShortRenderer.stillCommand(
                            ffmpegBinary, image, seconds, fragment)
                            : MeetingShortRenderer.stillOverRecordingCommand(
                            ffmpegBinary, image, recording, atSec,
                            seconds, fragment));
                    return new Rendered(frame, MeetingRecapFraming.Layout.WHOLE);
                } catch (IOException encodeFailed) {
                    log.warn("A face could not be encoded for a beat; falling to a card."
                                    + " attachmentId={} errorType={}",
                            frame.attachmentId(), encodeFailed.getClass().getSimpleName());
                }
            }
        }

        // A lettered card: the beat still holds its place.
        run(MeetingShortRenderer.cardCommand(ffmpegBinary, seconds, fragment));
        // The card is reported as a PLAIN_CARD frame with a WHOLE layout, whatever the shot
        // planned.
        return new Rendered(new MeetingRecapImagery.Frame(
                MeetingRecapImagery.Source.PLAIN_CARD, null, seconds, null, null),
                MeetingRecapFraming.Layout.WHOLE);
    }

    /** A fragment's frame and the bands it read through, carried together. */
    private record Rendered(MeetingRecapImagery.Frame frame,
                            MeetingRecapFraming.Layout layout) {}

    /**
     * Stores the render contract for the short. Best-effort: a failure is
     * logged and never affects the short.
     */
    private void remember(UUID videoId, UUID pageId, UUID attachmentId,
                          double seconds, Map<String, Object> contract) {
        // Without a repository the short is still returned; only the stored contract is skipped.
        if (shortRepository == null) {
            return;
        }
        try {
            MeetingShort row = new MeetingShort();
            row.setVideoId(videoId);
            row.setPageId(pageId);
            row.setAttachmentId(attachmentId);
            row.setDurationMs((int) Math.round(seconds * 1000));
            row.setContractJson(CONTRACT_JSON.writeValueAsString(contract));
            row.setCreatedAt(new Date());
            shortRepository.save(row);
        } catch (Exception e) {
            log.warn("Could not record the short's captions. videoId={} errorType={}",
                    videoId, e.getClass().getSimpleName());
        }
    }

    private void run(List<String> command) throws IOException, InterruptedException {
        // Merging stderr into stdout and discarding it means ffmpeg never stalls on a full pipe,
        // and nothing has to be read before the wait below.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Each command gets its own 60-second limit. A timeout or a non-zero exit becomes an
        // IOException, which the fallbacks in render catch.
        boolean finished;
        try {
            finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw e;
        }
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("ffmpeg did not finish in " + TIMEOUT_SECONDS + "s");
        }
        if (process.exitValue() != 0) {
            throw new IOException("ffmpeg exited with " + process.exitValue());
        }
    }

    private static void cleanUp(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them; each failure is
            // ignored so the rest still goes.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // Best-effort: a stray temp file never affects the page.
                }
            });
        } catch (IOException ignored) {
            // Best-effort cleanup of a temp directory.
        }
    }

    /**
     * Adapts written bytes to the multipart shape the attachment pipeline expects.
     */
    record InMemoryMp4(String filename, byte[] content) implements MultipartFile {
        @Override public String getName() { return "file"; }
        @Override public String getOriginalFilename() { return filename; }
        @Override public String getContentType() { return "video/mp4"; }
        @Override public boolean isEmpty() { return content.length == 0; }
        @Override public long getSize() { return content.length; }
        /**
         * Returns the held array itself, not a copy.
         */
        @Override public byte[] getBytes() { return content; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(content); }
        @Override public void transferTo(File dest) throws IOException { Files.write(dest.toPath(), content); }
    }
}
