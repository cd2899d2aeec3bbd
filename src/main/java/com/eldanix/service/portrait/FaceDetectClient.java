package com.eldanix.service.portrait;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * A client for an optional side service that finds faces in an image. When it is not configured,
 * {@link FaceFinder} uses its own Haar cascade instead.
 *
 * <p>The exchange, as a simple HTTP request:
 * <pre>
 *   POST {url}         multipart: file=frame.jpg
 *   200                {"faces": [{"x": 412.0, "y": 188.0, "width": 96.0, "height": 96.0,
 *                                  "confidence": 0.98,
 *                                  "landmarks": [[x1,y1],[x2,y2],[x3,y3]],
 *                                  "sharpness": 0.7}, ...]}
 * </pre>
 * The {@code landmarks} field is optional.
 *
 * <p>Any failure gives an <b>empty list</b> rather than an exception.
 */
@Slf4j
@Component
public class FaceDetectClient {

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Address of the face detection endpoint. Empty means "not configured". */
    @Value("${meeting.portraits.face-detect.url:}")
    private String url;

    /**
     * Spring uses this constructor; both timeouts are in milliseconds and go to the request
     * factory before the template is built.
     */
    @Autowired
    public FaceDetectClient(
            @Value("${meeting.portraits.face-detect.connect-timeout-ms:3000}") int connectTimeoutMs,
            @Value("${meeting.portraits.face-detect.read-timeout-ms:20000}") int readTimeoutMs) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(connectTimeoutMs);
        factory.setReadTimeout(readTimeoutMs);
        this.restTemplate = new RestTemplate(factory);
    }

    public boolean isConfigured() {
        // A blank address counts as not configured, and blank is the property's default.
        return url != null && !url.isBlank();
    }

    /** Takes a ready HTTP template and endpoint address. */
    FaceDetectClient(RestTemplate restTemplate, String url) {
        this.restTemplate = restTemplate;
        this.url = url;
    }

    /**
     * Finds faces in an image. Never throws: a failure is reported through the empty list. When no
     * address is configured, or the image is empty, the network is not touched.
     */
    public List<DetectedFace> detect(byte[] jpeg, String filename) {
        if (!isConfigured() || jpeg == null || jpeg.length == 0) {
            return List.of();
        }
        try {
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            ByteArrayResource file = new ByteArrayResource(jpeg) {
                @Override
                public String getFilename() {
                    // ByteArrayResource has no filename of its own; this override makes the form
                    // send the bytes as a named file part.
                    return filename == null ? "frame.jpg" : filename;
                }
            };
            form.add("file", file);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            String body = restTemplate.postForObject(url, new HttpEntity<>(form, headers), String.class);
            return parse(body);
        } catch (Exception e) {
            log.warn("Face detection request failed. errorType={} error={}",
                    e.getClass().getSimpleName(), e.getMessage());
            return List.of();
        }
    }

    /** Parses the response. Empty or broken JSON gives an empty list. */
    List<DetectedFace> parse(String body) {
        if (body == null || body.isBlank()) {
            return List.of();
        }
        try {
            JsonNode root = objectMapper.readTree(body);
            JsonNode faces = root.path("faces");
            // A body without a faces array, such as an object lacking the key, gives no faces.
            if (!faces.isArray()) {
                return List.of();
            }
            List<DetectedFace> result = new ArrayList<>();
            for (JsonNode face : faces) {
                // Each landmark is an [x, y] pair; a missing coordinate becomes NaN.
                JsonNode mark = face.path("landmarks");
                // A missing or non-array landmarks field gives a zero-length array, never null, so
                // callers can tell "no points" from the length alone.
                double[][] points = new double[mark.isArray() ? mark.size() : 0][];
                for (int i = 0; i < points.length; i++) {
                    // A pair that is not an array yields NaN for both coordinates; a pair with one
                    // number, such as [3], gives [3, NaN].
                    JsonNode pair = mark.get(i);
                    points[i] = new double[] {pair.path(0).asDouble(Double.NaN),
                            pair.path(1).asDouble(Double.NaN)};
                }
                // Missing or non-numeric fields read as 0.0, so a face sent without sharpness
                // reports 0.
                result.add(new DetectedFace(
                        face.path("x").asDouble(),
                        face.path("y").asDouble(),
                        face.path("width").asDouble(),
                        face.path("height").asDouble(),
                        face.path("confidence").asDouble(),
                        points,
                        face.path("sharpness").asDouble()));
            }
            return result;
        } catch (Exception e) {
            log.warn("Face detection response was not understood. error={}", e.getMessage());
            return List.of();
        }
    }
}
