// Stand-in for the car-wash platform's image service (part of its servers, see Backend), which
// Picasso fetches by itself: a Picasso RequestHandler that answers the barcode and QR code paths
// (hosts are ignored) with a bitmap that ZXing encodes from the request's own value.
// lib/barcode/barcode.php: "text" in the "codetype" named, "size" pixels high, each bar
// "sizefactor" pixels wide; lib/qrcode/getqrcode.php: "code"; ws/mobile/getqrcode.php: the QR code
// of the account that the backend's state holds for "email". An unknown codetype, a missing
// value or an unknown account answers an error, so Picasso shows the placeholder.
package com.syvator.SyvaTor.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ImageService extends RequestHandler {

    private static final Map<String, BarcodeFormat> CODE_TYPES = new HashMap<>();

    static {
        CODE_TYPES.put("code39", BarcodeFormat.CODE_39);
        CODE_TYPES.put("upca", BarcodeFormat.UPC_A);
        CODE_TYPES.put("qrcode", BarcodeFormat.QR_CODE);
    }

    private final Backend backend;

    public ImageService(Backend backend) {
        this.backend = backend;
    }

    /**
     * Picasso keeps one instance a process, which Picasso.with hands out: each start and test puts
     * in its own, made with its context and answering from its backend, and takes it out at its end.
     */
    public static void install(Context context, Backend backend) {
        Picasso.setSingletonInstance(new Picasso.Builder(context).addRequestHandler(new ImageService(backend)).build());
    }

    public static void uninstall() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }

    @Override
    public boolean canHandleRequest(Request request) {
        String path = request.uri.getPath();
        return request.uri.getScheme() != null && request.uri.getScheme().startsWith("http") && path != null
                && (path.endsWith("/lib/barcode/barcode.php") || path.endsWith("/lib/qrcode/getqrcode.php") || path.endsWith("/ws/mobile/getqrcode.php"));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        try {
            if (uri.getPath().endsWith("/lib/barcode/barcode.php")) {
                BarcodeFormat format = CODE_TYPES.get(String.valueOf(uri.getQueryParameter("codetype")));
                int height = Integer.parseInt(uri.getQueryParameter("size"));
                int barWidth = Integer.parseInt(uri.getQueryParameter("sizefactor"));
                if (format == null) {
                    throw new IOException("unknown codetype " + uri.getQueryParameter("codetype"));
                }
                return draw(value(uri.getQueryParameter("text")), format, height, barWidth);
            }
            String code;
            if (uri.getPath().endsWith("/lib/qrcode/getqrcode.php")) {
                code = uri.getQueryParameter("code");
            } else {
                JSONObject account;
                synchronized (backend) {
                    account = backend.accountFor(new Backend.Call("getqrcode", uri, null, null));
                }
                code = account == null ? null : account.optString("email");
            }
            return draw(value(code), BarcodeFormat.QR_CODE, 0, 8);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String value(String value) throws IOException {
        if (value == null || value.isEmpty()) {
            throw new IOException("no value to encode");
        }
        return value;
    }

    /** The code drawn black on white: each module "scale" pixels wide (and high, for a QR code). */
    private static Result draw(String value, BarcodeFormat format, int height, int scale) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(value, format, 0, height);
        int rowScale = format == BarcodeFormat.QR_CODE ? scale : 1;
        int width = matrix.getWidth() * scale;
        int[] pixels = new int[width * matrix.getHeight() * rowScale];
        for (int y = 0; y < matrix.getHeight() * rowScale; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x / scale, y / rowScale) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, matrix.getHeight() * rowScale, Bitmap.Config.ARGB_8888);
        return new Result(bitmap, Picasso.LoadedFrom.NETWORK);
    }
}
