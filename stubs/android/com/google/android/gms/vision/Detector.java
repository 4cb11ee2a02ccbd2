// Stand-in for Google Play services' vision Detector (play-services-vision): Google Play services
// is a program on a phone, not here. A detector hands each camera frame's detections to the
// processor registered with setProcessor, on the camera's thread, as the real one does.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /** Receives the detections of each frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** What one frame showed. */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        // Always true here; the real detector answers false until its native library has been
        // downloaded.
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** The items this detector finds in a frame showing the given text (null: nothing in view). */
    protected abstract SparseArray<T> detect(String textInView);

    /** One camera frame: its detections go to the processor. */
    void receiveFrame(String textInView) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<T>(detect(textInView)));
        }
    }
}
