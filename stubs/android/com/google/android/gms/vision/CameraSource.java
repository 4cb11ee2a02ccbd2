// Stand-in for Google Play services' vision CameraSource (play-services-vision) and the phone's
// camera: neither is here. Once started on a preview surface, the camera takes a frame every 50 ms
// on its own thread and hands it to the detector. The QR code held up to it is given with
// showQrCode (a test's own call): the next frame sees it, and then the phone is taken away again,
// so the code is detected once; other frames show no code.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private static volatile String qrCodeInView;

    /** Holds a QR code with this text up to the camera for its next frame; null takes it away. */
    public static synchronized void showQrCode(String text) {
        qrCodeInView = text;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;
    private Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The surface is ignored and nothing here can fail; the real start opens the camera and throws
     * IOException when it cannot.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (frames == null) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (frames == Thread.currentThread()) {
                        try {
                            String seen;
                            synchronized (CameraSource.class) {
                                seen = qrCodeInView;
                                qrCodeInView = null;
                            }
                            detector.receiveFrame(seen);
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "CameraSource frames");
            thread.setDaemon(true);
            frames = thread;
            thread.start();
        }
        return this;
    }

    public synchronized void stop() {
        if (frames != null) {
            frames.interrupt();
            frames = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }
}
