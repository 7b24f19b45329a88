/*
 * Stand-in for the intercom server and its door panels (not part of the app; see the README).
 * It plays their side of the app's UDP protocol on a loopback port, so that the app's own network
 * code runs in tests. Written as its own code from what the app sends and expects:
 * frames are checked byte by byte (checksum, length, addresses), so a fault in the app's frames
 * shows as a dropped frame with a message on stderr.
 */
package intercom.standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frame: type (2 bytes, big-endian), sender kind, receiver kind, sender and receiver address
 * (9 bytes each: four big-endian shorts and a byte), body, XOR of all bytes before it. Encrypted
 * bodies are AES/CBC/NoPadding, zero-padded to 16 bytes, key = password twice, IV = a 4-byte
 * random repeated four times (the handshake's random; for admin frames the admin random).
 */
public final class IntercomStandIn implements Closeable {

    /** Frame types; {@code body} is the body length the app must send (-1: variable or never sent). */
    public enum Type {
        ABONENT_VEM_INIT(0x2121, 1), ABONENT_VEM_RND(0x1212, -1), ABONENT_VEM_HASH(0x4234, 33),
        ABONENT_RESULT(0x3234, -1), ABONENT_KEEP_ALIVE(0x2222, 0), ABONENT_TOKEN_RESEND(0xBA33, 134),
        TOKEN_RESEND_RESPONSE(0xBB44, -1), ABONENT_CALL(0x4444, 48),
        SNAPSHOT_REQUEST(0x5F3A, -1), SNAPSHOT_RESPONSE(0xA3F4, -1), SOUND(0x5555, 144),
        ABONENT_ADMIN_RND_REQUEST(0xFDDC, -1), ABONENT_ADMIN_RND_RESULT(0xC7CF, 4),
        ABONENT_MESSAGE_REQUEST(0x7777, -1), ABONENT_MESSAGE_RESPONSE(0x7788, 16);

        final int code;
        final int body;

        Type(int code, int body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Node kinds in bytes 2 (sender) and 3 (receiver). */
    static final int SERVER = 1, PANEL = 2, ABONENT = 3, ADMIN = 4;
    /** Image bytes per snapshot part. */
    public static final int SNAPSHOT_PART = 192;
    /** Audio bytes per SOUND frame: 64 samples, 16-bit little-endian PCM, 8 kHz mono. */
    public static final int SOUND_BYTES = 128;
    static final long RING_INTERVAL_MS = 1000, RING_TIMEOUT_MS = 60000;

    /** One frame from the app, its body decrypted where the protocol encrypts it. */
    public static final class Frame {
        public final Type type;
        public final int fromKind, toKind;
        public final byte[] body;

        Frame(Type type, int fromKind, int toKind, byte[] body) {
            this.type = type;
            this.fromKind = fromKind;
            this.toKind = toKind;
            this.body = body;
        }

        /** Body byte {@code i}, unsigned. */
        public int u(int i) {
            return body[i] & 255;
        }
    }

    private final DatagramSocket socket;
    private final Map<String, Panel> panels = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-timer");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    private IntercomStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receiver = new Thread(this::receiveLoop, "standin-receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one (see {@link #port()}). */
    public static IntercomStandIn start(int port) throws IOException {
        return new IntercomStandIn(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Adds a panel for the abonent {@code login} ("a-b-c-d-e") with its 8-character password. */
    public Panel addPanel(String login, String password) {
        Panel panel = new Panel(login, password);
        panels.put(login, panel);
        return panel;
    }

    public Panel panel(String login) {
        return panels.get(login);
    }

    @Override
    public void close() {
        timer.shutdownNow();
        socket.close();
    }

    /** Polls {@code condition} every 20 ms until it holds or {@code timeoutMs} passes. */
    public static boolean waitFor(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** 1 kHz tone, amplitude 8000: frame {@code n} of the tone the panels send. */
    public static byte[] tone(int n) {
        byte[] pcm = new byte[SOUND_BYTES];
        for (int i = 0; i < SOUND_BYTES / 2; i++) {
            short s = (short) Math.round(8000 * Math.sin(2 * Math.PI * 1000 * (n * 64 + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed()) fault("receive: " + e);
            }
        }
    }

    private void handle(byte[] f, SocketAddress from) throws Exception {
        if (f.length < 23) {
            fault("short frame of " + f.length + " bytes");
            return;
        }
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        if (x != f[f.length - 1]) {
            fault("bad checksum " + hex(f));
            return;
        }
        int code = (f[0] & 255) << 8 | f[1] & 255;
        Type type = null;
        for (Type t : Type.values()) if (t.code == code) type = t;
        byte[] src = Arrays.copyOfRange(f, 4, 13), dst = Arrays.copyOfRange(f, 13, 22);
        byte[] body = Arrays.copyOfRange(f, 22, f.length - 1);
        if (type == null || f[2] != ABONENT || type.body >= 0 && type.body != body.length) {
            fault("unexpected frame " + hex(f));
            return;
        }
        Panel panel = null;
        for (Panel p : panels.values()) if (Arrays.equals(p.abonent, src)) panel = p;
        if (panel == null) {
            if (type == Type.ABONENT_VEM_INIT) {
                // Login not in the database: result 2.
                send(from, Type.ABONENT_RESULT, PANEL, ABONENT, dst, src, new byte[]{body[0], 2});
            }
            return;
        }
        if (!Arrays.equals(dst, panel.panel) && !Arrays.equals(dst, panel.admin)) {
            fault("frame for a wrong receiver " + hex(f));
            return;
        }
        panel.onFrame(type, f[2], f[3], body, from);
    }

    private void send(SocketAddress to, Type type, int fromKind, int toKind, byte[] src, byte[] dst, byte[] body) {
        byte[] f = new byte[23 + body.length];
        f[0] = (byte) (type.code >> 8);
        f[1] = (byte) type.code;
        f[2] = (byte) fromKind;
        f[3] = (byte) toKind;
        System.arraycopy(src, 0, f, 4, 9);
        System.arraycopy(dst, 0, f, 13, 9);
        System.arraycopy(body, 0, f, 22, body.length);
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = x;
        try {
            socket.send(new DatagramPacket(f, f.length, to));
        } catch (IOException e) {
            fault("send " + type + ": " + e);
        }
    }

    private static void fault(String message) {
        System.err.println("IntercomStandIn: " + message);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 255));
        return s.toString();
    }

    static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] all = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /** Nine address bytes of "a-b-c-d-e" with the last {@code zeroed} parts set to 0. */
    static byte[] address(String login, int zeroed) {
        String[] parts = login.split("-");
        if (parts.length != 5) throw new IllegalArgumentException("login must be a-b-c-d-e: " + login);
        byte[] a = new byte[9];
        for (int i = 0; i < 5; i++) {
            int v = i >= 5 - zeroed ? 0 : Integer.parseInt(parts[i]);
            if (v < 0 || v > (i < 4 ? 65535 : 255)) throw new IllegalArgumentException("login part out of range: " + login);
            if (i < 4) {
                a[2 * i] = (byte) (v >> 8);
                a[2 * i + 1] = (byte) v;
            } else {
                a[8] = (byte) v;
            }
        }
        return a;
    }

    /** One door panel (with the server and the admin node above it) for one abonent login. */
    public final class Panel {
        public final String login;
        final byte[] password, abonent, panel, admin;
        private final Map<Type, BlockingQueue<Frame>> received = new ConcurrentHashMap<>();
        private volatile SocketAddress app;
        // Randoms handed out and not yet answered (the app may send several inits in a row).
        private final Deque<Integer> randoms = new ArrayDeque<>();
        private Integer adminRnd;
        private byte device;
        private byte[] iv, adminIv, snapshot;
        private boolean doorRequested;
        private volatile boolean authenticated, ringing, doorOpened;
        private volatile int lastResult = -1;
        private volatile Integer snapshotResult;
        private volatile String token;
        private final Map<Integer, byte[]> chunks = new TreeMap<>();
        private ScheduledFuture<?> ringer;
        private long ringStarted;
        private short sessionId;
        private int soundSeq, keyId;
        private String pendingText;

        Panel(String login, String password) {
            this.login = login;
            this.password = password.getBytes(StandardCharsets.UTF_8);
            if (this.password.length != 8) throw new IllegalArgumentException("password must be 8 characters");
            abonent = address(login, 0);
            panel = address(login, 2);
            admin = address(login, 3);
        }

        // ---- what the app sent

        /** The next frame of {@code type} the app sent to this panel, or null after {@code timeoutMs}. */
        public Frame next(Type type, long timeoutMs) throws InterruptedException {
            return queue(type).poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /** True after a right hash, until a wrong one. */
        public boolean isAuthenticated() {
            return authenticated;
        }

        /** The last ABONENT_RESULT sent: 0 ok, 1 wrong hash; -1 before any. */
        public int lastResult() {
            return lastResult;
        }

        /** The FCM token the app uploaded in chunks, once complete. */
        public String token() {
            return token;
        }

        public boolean isRinging() {
            return ringing;
        }

        /** True once the app asked to open the door (call flag 2 / sound bit 4) and the panel confirmed. */
        public boolean isDoorOpened() {
            return doorOpened;
        }

        /** The app's last answer to a snapshot: 0 complete, -1 aborted; null while pending. */
        public Integer snapshotResult() {
            return snapshotResult;
        }

        // ---- what the panel does on request

        /** Starts ringing: ABONENT_CALL now and every second until answered, hung up or timed out. */
        public synchronized void call() {
            requireSession();
            stopRinging();
            ringing = true;
            doorOpened = false;
            sessionId = (short) random.nextInt();
            ringStarted = System.currentTimeMillis();
            ringer = timer.scheduleAtFixedRate(this::ring, 0, RING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        /** Sends an image as SNAPSHOT_REQUEST parts, leaving out the parts in {@code skip} (the app asks for them). */
        public synchronized void sendSnapshot(byte[] image, int... skip) {
            requireSession();
            snapshot = image;
            snapshotResult = null;
            Set<Integer> left = new HashSet<>();
            for (int i : skip) left.add(i);
            int count = Math.max(1, (image.length + SNAPSHOT_PART - 1) / SNAPSHOT_PART);
            for (int i = 0; i < count; i++) if (!left.contains(i)) sendPart(i, count, false);
        }

        /** Sends {@code frames} SOUND frames of {@link #tone(int)}, one every 8 ms, with the in-call bit. */
        public void sendTone(int frames) throws InterruptedException {
            for (int n = 0; n < frames; n++) {
                synchronized (this) {
                    // Bit 2: in call; bit 4: the door was opened on the app's request.
                    sendSound(doorRequested ? 6 : 2, tone(n));
                    if (doorRequested) doorOpened = true;
                    doorRequested = false;
                }
                Thread.sleep(8);
            }
        }

        /** Stops ringing and sends a SOUND without the in-call bit: the visitor hung up. */
        public synchronized void hangUp() {
            stopRinging();
            sendSound(0, new byte[SOUND_BYTES]);
        }

        /** As the admin node: ABONENT_ADMIN_RND_REQUEST, then (on the app's echo) the text in windows-1251. */
        public synchronized void sendText(String text) {
            byte[] bytes = text.getBytes(Charset.forName("windows-1251"));
            if (bytes.length > 221) throw new IllegalArgumentException("text longer than one frame");
            adminRnd = random.nextInt();
            pendingText = text;
            send(requireApp(), Type.ABONENT_ADMIN_RND_REQUEST, ADMIN, ABONENT, admin, abonent, int32(adminRnd));
        }

        // ---- protocol

        synchronized void onFrame(Type type, int fromKind, int toKind, byte[] body, SocketAddress from) throws Exception {
            app = from;
            switch (type) {
                case ABONENT_VEM_INIT:
                    device = body[0];
                    int rnd = random.nextInt();
                    if (randoms.size() >= 4) randoms.removeFirst();
                    randoms.addLast(rnd);
                    send(from, Type.ABONENT_VEM_RND, PANEL, ABONENT, panel, abonent, cat(new byte[]{device}, int32(rnd)));
                    break;
                case ABONENT_VEM_HASH:
                    Integer matched = null;
                    for (Integer r : randoms) {
                        byte[] expected = MessageDigest.getInstance("SHA-256").digest(cat(password, int32(r)));
                        if (Arrays.equals(expected, Arrays.copyOfRange(body, 1, 33))) matched = r;
                    }
                    authenticated = matched != null;
                    if (authenticated) randoms.remove(matched);
                    if (authenticated) {
                        byte[] r = int32(matched);
                        iv = cat(r, r, r, r);
                    }
                    lastResult = authenticated ? 0 : 1;
                    send(from, Type.ABONENT_RESULT, PANEL, ABONENT, panel, abonent, new byte[]{body[0], (byte) lastResult});
                    break;
                case ABONENT_KEEP_ALIVE:
                    if (authenticated) send(from, Type.ABONENT_KEEP_ALIVE, SERVER, ABONENT, panel, abonent, new byte[0]);
                    break;
                case ABONENT_TOKEN_RESEND:
                    tokenChunk(body, from);
                    break;
                case ABONENT_CALL:
                case SOUND:
                    if (iv == null) {
                        fault(type + " before a handshake");
                        return;
                    }
                    body = decrypt(iv, body);
                    break;
                case ABONENT_ADMIN_RND_RESULT:
                    if (adminRnd != null && adminRnd == ((body[0] & 255) << 24 | (body[1] & 255) << 16 | (body[2] & 255) << 8 | body[3] & 255)
                            && pendingText != null) {
                        byte[] r = int32(adminRnd);
                        adminIv = cat(r, r, r, r);
                        byte[] text = pendingText.getBytes(Charset.forName("windows-1251"));
                        keyId = (keyId + 1) & 255;
                        pendingText = null;
                        send(from, Type.ABONENT_MESSAGE_REQUEST, ADMIN, ABONENT, admin, abonent,
                                encrypt(adminIv, cat(new byte[]{0, (byte) keyId, (byte) text.length}, text)));
                    } else {
                        fault("admin random echo does not match");
                    }
                    break;
                case ABONENT_MESSAGE_RESPONSE:
                    if (adminIv == null) {
                        fault(type + " before an admin random");
                        return;
                    }
                    body = decrypt(adminIv, body);
                    break;
                default:
                    break;
            }
            Frame frame = new Frame(type, fromKind, toKind, body);
            BlockingQueue<Frame> q = queue(type);
            if (q.size() >= 2000) q.poll();
            q.offer(frame);
            if (type == Type.ABONENT_CALL) callReply(frame.u(0));
            if (type == Type.SOUND) {
                // The app talks: ringing is over. Bit 4 asks to open the door.
                stopRinging();
                if ((frame.u(0) & 4) != 0) doorRequested = true;
            }
            if (type == Type.SNAPSHOT_RESPONSE) snapshotAnswer(body);
        }

        private void tokenChunk(byte[] body, SocketAddress from) {
            int count = body[2] & 255, index = body[3] & 255, length = (body[4] & 255) << 8 | body[5] & 255;
            int status;
            if (!authenticated) {
                status = 2;
            } else {
                if (index == 0) chunks.clear();
                chunks.put(index, Arrays.copyOfRange(body, 6, 134));
                boolean complete = count > 0;
                for (int i = 0; i < count; i++) complete &= chunks.containsKey(i);
                if (complete) {
                    byte[] all = new byte[0];
                    for (int i = 0; i < count; i++) all = cat(all, chunks.get(i));
                    token = new String(all, 0, Math.min(length, all.length), StandardCharsets.UTF_8);
                }
                status = complete ? 0 : 1;
            }
            send(from, Type.TOKEN_RESEND_RESPONSE, SERVER, ABONENT, panel, abonent,
                    new byte[]{body[0], (byte) count, (byte) index, body[4], body[5], (byte) status});
        }

        private void callReply(int mode) {
            if (mode == 1 || mode == 4) {
                // Busy (talking elsewhere) or not ready: stop ringing.
                stopRinging();
            } else if ((mode & 2) != 0 && ringing) {
                // The abonent opened the door: confirm with mode bit 2 and stop ringing.
                sendCall(2);
                doorOpened = true;
                stopRinging();
            }
        }

        private void snapshotAnswer(byte[] body) {
            int count = body[0];
            if (count == 0 || count == -1) {
                snapshotResult = count;
            } else if (count > 0 && count <= 20 && body.length == 1 + 2 * count && snapshot != null) {
                int parts = Math.max(1, (snapshot.length + SNAPSHOT_PART - 1) / SNAPSHOT_PART);
                for (int i = 0; i < count; i++) {
                    int part = (body[1 + 2 * i] & 255) << 8 | body[2 + 2 * i] & 255;
                    if (part < parts) sendPart(part, parts, true);
                }
                // The app puts the picture together when the last part comes: that part again.
                sendPart(parts - 1, parts, true);
            } else {
                fault("bad snapshot answer " + hex(body));
            }
        }

        private void ring() {
            synchronized (this) {
                if (!ringing) return;
                if (System.currentTimeMillis() - ringStarted > RING_TIMEOUT_MS) {
                    stopRinging();
                    return;
                }
                sendCall(0);
            }
        }

        private void sendCall(int mode) {
            // mode, VPN address (4), VPN password (8), camera ip/port/login/password (22), session id
            byte[] plain = new byte[37];
            plain[0] = (byte) mode;
            plain[35] = (byte) (sessionId >> 8);
            plain[36] = (byte) sessionId;
            send(app, Type.ABONENT_CALL, PANEL, ABONENT, panel, abonent, encrypt(iv, plain));
        }

        private void sendPart(int index, int count, boolean again) {
            byte[] part = Arrays.copyOfRange(snapshot, Math.min(index * SNAPSHOT_PART, snapshot.length),
                    Math.min((index + 1) * SNAPSHOT_PART, snapshot.length));
            // Part index and count (big-endian), 0 on the first sending (part 0 starts a new image), 1 on a resend.
            byte[] head = {(byte) (index >> 8), (byte) index, (byte) (count >> 8), (byte) count, (byte) (again ? 1 : 0), 0};
            send(app, Type.SNAPSHOT_REQUEST, PANEL, ABONENT, panel, abonent,
                    cat(head, encrypt(iv, Arrays.copyOf(part, SNAPSHOT_PART))));
        }

        private void sendSound(int bits, byte[] pcm) {
            requireSession();
            byte[] plain = cat(new byte[]{(byte) bits, 1, (byte) soundSeq}, pcm);
            soundSeq = (soundSeq + 1) & 255;
            send(app, Type.SOUND, PANEL, ABONENT, panel, abonent, encrypt(iv, plain));
        }

        private synchronized void stopRinging() {
            ringing = false;
            if (ringer != null) ringer.cancel(false);
            ringer = null;
        }

        private SocketAddress requireApp() {
            if (app == null) throw new IllegalStateException(login + ": the app has not been heard yet");
            return app;
        }

        private void requireSession() {
            requireApp();
            if (iv == null) throw new IllegalStateException(login + ": no handshake yet");
        }

        private BlockingQueue<Frame> queue(Type type) {
            return received.computeIfAbsent(type, t -> new LinkedBlockingQueue<>());
        }

        private byte[] encrypt(byte[] iv, byte[] plain) {
            return aes(Cipher.ENCRYPT_MODE, iv, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        }

        private byte[] decrypt(byte[] iv, byte[] data) {
            return aes(Cipher.DECRYPT_MODE, iv, data);
        }

        private byte[] aes(int mode, byte[] iv, byte[] data) {
            try {
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(mode, new SecretKeySpec(cat(password, password), "AES"), new IvParameterSpec(iv));
                return c.doFinal(data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
