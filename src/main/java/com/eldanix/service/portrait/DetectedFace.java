package com.eldanix.service.portrait;

/**
 * A face as the face detection service reports it, in image pixels
 * (top-left origin).
 *
 * @param landmarks [x, y] points in the order right eye, left eye, nose; never null
 * @param sharpness the service's sharpness score of the face; 0 when not sent
 */
public record DetectedFace(double x, double y, double width, double height, double confidence,
        double[][] landmarks, double sharpness) {
}
