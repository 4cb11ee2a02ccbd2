// Stand-in for Google Play services' vision Barcode (play-services-vision): Google Play services is
// a program on a phone, not here. A detected barcode and its text.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
