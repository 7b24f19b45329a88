package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import camera.credentials.CameraCredentials;

/**
 * The app's own small helpers: big-endian byte conversions of the protocol, the AES cipher set-up,
 * SDK level checks and a few device checks. Library functions are called directly by the callers.
 */
public final class AndroidVersionUtils {

    private AndroidVersionUtils() {
    }

    // Two bytes, high byte first, as VemAddress.AddressDecoder reads the address parts back.
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] toBytes(short value) {
        return shortToBytes(value);
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) (((bytes[0] & 255) << 8) | (bytes[1] & 255));
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
    }

    // Two lower-case hex digits a byte, no separators.
    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return builder.toString();
    }

    // ip (4) + port (2) + login (8) + password (8), the order AbonentCall.parse reads them back in.
    public static byte[] serialize(CameraCredentials credentials) {
        byte[] out = new byte[22];
        System.arraycopy(credentials.getIp(), 0, out, 0, 4);
        System.arraycopy(shortToBytes(credentials.getPort()), 0, out, 4, 2);
        System.arraycopy(credentials.getLogin(), 0, out, 6, 8);
        System.arraycopy(credentials.getPassword(), 0, out, 14, 8);
        return out;
    }

    public static void initCipher(Cipher cipher, byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    // PendingIntent.FLAG_IMMUTABLE, overlay and battery-optimisation settings exist from API 23.
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean needsImmutableFlag() {
        return isMarshmallowOrLater();
    }

    // Notification action titles and the UNPROCESSED audio source need API 24.
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // Notification channels.
    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Whether the app op with this (vendor) code is allowed for the app; the int form of
     * checkOpNoThrow is hidden, so it is reached by reflection. An op that cannot be checked counts
     * as not allowed.
     */
    public static boolean isOpAllowed(Context context, int op) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(manager, op, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static String getPhoneInfo() {
        return "Manufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * A connection may be started on its own after boot or an update only when the app is exempt
     * from battery optimisation (the exemption MainActivity asks for), or below API 23 where
     * there is none.
     */
    public static boolean shouldAutoStart(Context context) {
        if (!isMarshmallowOrLater()) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // Firebase push needs Google Play services; without them the app keeps its own UDP link.
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isValidPort(String port) {
        if (port == null || !port.matches("\\d{1,5}")) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value > 0 && value <= 65535;
    }

    // The login is the client's address: five dash-separated numbers (see ResolvedServer.resolve).
    public static boolean isValidLogin(String login) {
        return login != null && login.matches("\\d+-\\d+-\\d+-\\d+-\\d+");
    }

    // okio internals used by app.bytes.SegmentedByteString (okio's own are not reachable from Java).
    public static int segmentIndex(app.bytes.SegmentedByteString string, int pos) {
        int i = java.util.Arrays.binarySearch(string.directory, 0, string.segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
