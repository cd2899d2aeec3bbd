package com.eldanix.service.portrait;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * A frontal face detector over a photograph of a single tile, with a two-level strategy.
 *
 * <p><b>Remote detector.</b> When the face detection endpoint is configured
 * ({@link FaceDetectClient}), the tile is sent to it as a JPEG and the answer, with its eye
 * landmarks, is taken over as is.
 *
 * <p><b>Home-made Haar cascade.</b> Otherwise faces are searched for with our own cascade
 * implementation ({@link CascadeDetector}) and the {@code haarcascade_frontalface_alt2.xml}
 * cascade loaded as a classpath resource.
 *
 * <p><b>Eye landmarks.</b> Faces that come without eyes get them from a separate eye cascade
 * ({@code haarcascade_eye.xml}) run over the upper part of the face: the candidate left of the
 * middle is the right eye, the one right of it the left eye. A mouth cascade
 * ({@code haarcascade_smile.xml}) looks for a smile in the lower part of a face.
 */
@Slf4j
@Component
public class FaceFinder {

    /** The longest side a tile is scaled down to before the face cascade runs. */
    private static final int DETECT_MAX_SIDE = 480;

    /** The multiplier from one scale step to the next. */
    private static final double SCALE_STEP = 1.15;

    /** The minimum number of neighbouring windows for a face. */
    private static final int MIN_FACE_NEIGHBOURS = 4;

    /** The minimum number of neighbouring windows for an eye. */
    private static final int MIN_EYE_NEIGHBOURS = 3;

    /** The minimum number of neighbouring windows for a smile. */
    private static final int MIN_SMILE_NEIGHBOURS = 6;

    private final FaceDetectClient remote;

    /**
     * The smallest face side searched for, as a share of the tile height (never below 0.05).
     */
    @Value("${meeting.portraits.min-face-share:0.20}")
    private double minFaceShare;

    private volatile HaarCascade faceCascade;
    private volatile HaarCascade eyeCascade;
    private volatile HaarCascade smileCascade;
    /** Whether loading was tried, so that an unreadable file is not read again for every tile. */
    private volatile boolean cascadesTried;

    /**
     * A face in the tile's coordinates (top-left origin, pixels).
     *
     * @param box        the box (position and size)
     * @param confidence the detector's confidence 0..1 (for the home-made one derived from the
     *                   number of neighbouring windows, capped at 1)
     * @param rightEye   the right eye (on the viewer's left)
     * @param leftEye    the left eye (on the viewer's right)
     * @param nose       the tip of the nose; null when unknown
     */
    public record Face(Rectangle box, double confidence, double[] rightEye, double[] leftEye,
            double[] nose) {
        public boolean hasEyes() {
            return rightEye != null && leftEye != null;
        }

        public double centreX() {
            // Division by 2.0 keeps half pixels: x 10 and width 5 give 12.5.
            return box.x + box.width / 2.0;
        }

        public double centreY() {
            return box.y + box.height / 2.0;
        }
    }

    public FaceFinder(FaceDetectClient remote) {
        this.remote = remote;
    }

    /** Searches for faces in the tile. Missing and too small tiles give an empty result. */
    public List<Face> facesIn(BufferedImage tile) {
        // Tiles under 16 pixels on either side are skipped before either detector runs.
        if (tile == null || tile.getWidth() < 16 || tile.getHeight() < 16) {
            return List.of();
        }
        // Once an address is configured the cascade is never used here, even when the remote call
        // fails or finds nothing.
        List<Face> faces = remote.isConfigured() ? fromRemote(tile) : fromCascade(tile);
        // Faces without eye landmarks get them from the eye cascade where possible.
        List<Face> withEyes = new ArrayList<>(faces.size());
        for (Face f : faces) {
            withEyes.add(f.hasEyes() ? f : withEyes(tile, f));
        }
        return withEyes;
    }

    /**
     * Whether a smile is found in the lower part of the face box. False when the smile cascade
     * is absent.
     */
    public boolean smiles(BufferedImage tile, Rectangle face) {
        HaarCascade cascade = smile();
        if (cascade == null || face == null) {
            return false;
        }
        // The lower part of the face, where the mouth is.
        Rectangle mouth = clip(new Rectangle(
                face.x, face.y + (int) (face.height * 0.58),
                face.width, (int) (face.height * 0.45)), tile.getWidth(), tile.getHeight());
        // The mouth zone starts at 58% of the face height and is 45% tall, so it reaches 3% below
        // the box before being clipped to the tile. Zones under 24×12 count as no smile.
        if (mouth.width < 24 || mouth.height < 12) {
            return false;
        }
        try {
            BufferedImage region = tile.getSubimage(mouth.x, mouth.y, mouth.width, mouth.height);
            IntegralImage integral = IntegralImage.of(region, cascade.needsTilted());
            // The smallest window is at least half the mouth width.
            int minSize = Math.max(cascade.windowWidth(), (int) (mouth.width * 0.5));
            return !CascadeDetector.detect(cascade, integral, minSize, mouth.width, SCALE_STEP,
                    MIN_SMILE_NEIGHBOURS).isEmpty();
        } catch (RuntimeException e) {
            // Any runtime failure in the smile search counts as no smile.
            return false;
        }
    }

    // --- Remote detector ---

    private List<Face> fromRemote(BufferedImage tile) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG is written from an RGB version of the tile. If no writer accepts the image,
            // ImageIO.write returns false and leaves the stream empty; detect then returns no
            // faces without sending anything.
            ImageIO.write(toRgb(tile), "jpg", out);
            List<Face> faces = new ArrayList<>();
            for (DetectedFace face : remote.detect(out.toByteArray(), "tile.jpg")) {
                // Fewer than three points leave the missing ones null, and a face with only one
                // eye point goes through the eye cascade afterwards.
                double[][] points = face.landmarks();
                // Points come in a fixed order: right eye, left eye, nose.
                faces.add(new Face(
                        new Rectangle((int) Math.round(face.x()), (int) Math.round(face.y()),
                                (int) Math.round(face.width()), (int) Math.round(face.height())),
                        face.confidence(),
                        points != null && points.length > 0 ? points[0] : null,
                        points != null && points.length > 1 ? points[1] : null,
                        points != null && points.length > 2 ? points[2] : null));
            }
            return faces;
        } catch (IOException e) {
            log.warn("Плитку не удалось отдать детектору лиц. ошибка={}", e.getMessage());
            return List.of();
        }
    }

    // --- Home-made Haar cascade ---

    private List<Face> fromCascade(BufferedImage tile) {
        HaarCascade cascade = face();
        if (cascade == null) {
            return List.of();
        }
        // Large tiles are scaled down so that the longest side is at most DETECT_MAX_SIDE;
        // the found boxes are scaled back afterwards.
        double ratio = Math.min(1.0, (double) DETECT_MAX_SIDE / Math.max(tile.getWidth(), tile.getHeight()));
        BufferedImage small = ratio < 1.0 ? scaled(tile, ratio) : tile;
        IntegralImage integral = IntegralImage.of(small, cascade.needsTilted());
        // The smallest face side: a share of the tile height, at least 5%.
        int minSide = (int) Math.round(small.getHeight() * Math.max(0.05, minFaceShare));
        List<Face> faces = new ArrayList<>();
        for (CascadeDetector.Found f : CascadeDetector.detect(cascade, integral, minSide,
                small.getHeight(), SCALE_STEP, MIN_FACE_NEIGHBOURS)) {
            Rectangle b = f.box();
            // Boxes are divided by the ratio back into tile pixels, so a 54-pixel box becomes 144.
            // Six neighbours give confidence 0.5.
            faces.add(new Face(new Rectangle(
                    (int) Math.round(b.x / ratio), (int) Math.round(b.y / ratio),
                    (int) Math.round(b.width / ratio), (int) Math.round(b.height / ratio)),
                    // The neighbour count serves as confidence, reaching 1 at twelve neighbours.
                    Math.min(1.0, f.neighbours() / 12.0), null, null, null));
        }
        return faces;
    }

    // --- Eye landmarks ---

    private Face withEyes(BufferedImage tile, Face face) {
        HaarCascade cascade = eye();
        if (cascade == null) {
            return face;
        }
        // Eyes lie in the upper part of the face, below the forehead.
        Rectangle zone = clip(new Rectangle(
                face.box().x, face.box().y + (int) (face.box().height * 0.15),
                face.box().width, (int) (face.box().height * 0.45)), tile.getWidth(), tile.getHeight());
        // The zone spans 15% to 60% of the face height; for a 200-pixel face that is 30 to 120
        // pixels below its top. Zones under 32×16 after clipping are not searched.
        if (zone.width < 32 || zone.height < 16) {
            return face;
        }
        try {
            BufferedImage region = tile.getSubimage(zone.x, zone.y, zone.width, zone.height);
            IntegralImage integral = IntegralImage.of(region, cascade.needsTilted());
            // The smallest window is at least 14% of the zone's width.
            int minSide = Math.max(cascade.windowWidth(), (int) (zone.width * 0.14));
            // Windows run from 14% of the zone width, or the cascade window if larger, up to half
            // the zone width.
            List<CascadeDetector.Found> eyes = CascadeDetector.detect(cascade, integral, minSide,
                    (int) (zone.width * 0.5), SCALE_STEP, MIN_EYE_NEIGHBOURS);
            // More than two candidates may be found; the first on each side of the middle is taken.
            double middle = zone.width / 2.0;
            double[] right = null;
            double[] left = null;
            for (CascadeDetector.Found e : eyes) {
                double ex = e.box().x + e.box().width / 2.0;
                double ey = e.box().y + e.box().height / 2.0;
                double[] absolute = {zone.x + ex, zone.y + ey};
                // Among several candidates on one side, detection order decides. Centres are in
                // zone coordinates and are shifted by the zone origin into tile coordinates.
                if (ex < middle && right == null) {
                    right = absolute;
                } else if (ex >= middle && left == null) {
                    left = absolute;
                }
            }
            // Both eyes or none: a single found eye leaves the face unchanged.
            if (right == null || left == null) {
                return face;
            }
            return new Face(face.box(), face.confidence(), right, left, face.nose());
        } catch (RuntimeException e) {
            return face;
        }
    }

    // --- Cascade loading ---

    private HaarCascade face() {
        loadOnce();
        return faceCascade;
    }

    private HaarCascade eye() {
        loadOnce();
        return eyeCascade;
    }

    private HaarCascade smile() {
        loadOnce();
        return smileCascade;
    }

    /**
     * Every call takes the lock; all three cascades are read together on the first use of any of
     * them.
     */
    private synchronized void loadOnce() {
        if (cascadesTried) {
            return;
        }
        // The flag is set before reading, so a missing or unreadable file is tried once per
        // instance and its cascade then stays null.
        cascadesTried = true;
        faceCascade = read("faces/haarcascade_frontalface_alt2.xml");
        eyeCascade = read("faces/haarcascade_eye.xml");
        smileCascade = read("faces/haarcascade_smile.xml");
    }

    private HaarCascade read(String location) {
        try (InputStream in = new ClassPathResource(location).getInputStream()) {
            HaarCascade cascade = HaarCascade.load(in);
            log.info("Каскад прочитан. файл={} окно={}x{} стадий={} признаков={}",
                    location, cascade.windowWidth(), cascade.windowHeight(), cascade.stageCount(),
                    cascade.featureCount());
            return cascade;
        } catch (Exception e) {
            log.warn("Каскад не прочитан, поиск лиц этим каскадом отключён. файл={} "
                    + "тип={} ошибка={}", location, e.getClass().getSimpleName(), e.getMessage());
            // Null is how callers learn that a cascade is absent.
            return null;
        }
    }

    /** Whether this instance can find faces at all. */
    public boolean isAvailable() {
        // Only the face cascade matters here; the eye and smile cascades are optional.
        return remote.isConfigured() || face() != null;
    }

    // --- Helpers ---

    /** A rectangle clipped to the image. */
    private static Rectangle clip(Rectangle rect, int width, int height) {
        int x = Math.max(0, Math.min(rect.x, width));
        int y = Math.max(0, Math.min(rect.y, height));
        // Width and height shrink to what fits: x 90 and width 30 in a 100-wide image give width
        // 10. A rectangle starting past the edge gets size 0.
        int w = Math.max(0, Math.min(rect.x + rect.width, width) - x);
        int h = Math.max(0, Math.min(rect.y + rect.height, height) - y);
        return new Rectangle(x, y, w, h);
    }

    private static BufferedImage scaled(BufferedImage src, double ratio) {
        // Neither side drops below 16 pixels, the smallest tile facesIn accepts.
        int w = Math.max(16, (int) Math.round(src.getWidth() * ratio));
        int h = Math.max(16, (int) Math.round(src.getHeight() * ratio));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static BufferedImage toRgb(BufferedImage src) {
        // An image that is already INT_RGB is returned as the same instance.
        if (src.getType() == BufferedImage.TYPE_INT_RGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.drawImage(src, 0, 0, null);
        } finally {
            g.dispose();
        }
        return out;
    }
}
