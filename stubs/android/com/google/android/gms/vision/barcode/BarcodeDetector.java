// Stand-in for Google Play services' vision BarcodeDetector (play-services-vision): Google Play
// services is a program on a phone, not here. It finds the QR code the camera has in view (see
// CameraSource) and reports it as one barcode; a frame without one has no detections.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Formats are ignored: any code in view is reported.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    @Override
    protected SparseArray<Barcode> detect(String textInView) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (textInView != null) {
            barcodes.put(0, new Barcode(textInView));
        }
        return barcodes;
    }
}
