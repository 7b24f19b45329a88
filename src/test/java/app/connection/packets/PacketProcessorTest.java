/*
 * Feeds frames that a panel would send into the packet processor of a connection handler, then
 * reads the answers from that handler's outgoing queue. attach() registers one resolved server on
 * the handler as active, pending and Connecting. Most tests first run connect(), which sends the
 * random, drains the hash answer and sends a result, leaving the server Idle. Frames and answers
 * are encrypted with AES-CBC without padding. initCipher gets the password written twice (16
 * bytes) and an IV built from the panel's random, so tests can build frames and decrypt answers
 * with that cipher. Storage side effects are read by polling the registry's flows.
 */
package app.connection.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.connection.packets.ServerModel.ConnectionState;
import app.data.settings.Message;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.Visitor;
import app.message.abonent.KeepAliveMessage;
import app.message.abonent.ReconnectRequestMessage;
import app.message.abonent.ResultMessage;
import app.message.abonent.TokenResendResponseMessage;
import app.message.abonent.VemHashMessage;
import app.message.abonent.VemInitMessage;
import app.message.abonent.VemRandomMessage;
import app.net.message.AbonentAdminRndRequestMessage;
import app.network.fcm.FcmConnectionHandler;
import app.network.server.ConnectionHandler;
import app.network.udp.handler.UdpConnectionHandler;
import app.protocol.MessageType;
import app.protocol.Packet;
import app.protocol.VemAddress;
import app.protocol.abonent.AbonentMessageRequest;
import app.protocol.message.AbonentCall;
import app.protocol.message.GoogleAbonentCall;
import app.protocol.message.SnapshotRequest;
import app.protocol.message.SoundMessage;
import app.util.AndroidVersionUtils;
import camera.credentials.CameraCredentials;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import javax.crypto.Cipher;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnorix.vdv.Application;

/**
 * Frames from a panel, made from a known password and random, go through PacketProcessor.processPacket
 * of the app's UDP handler; the answers are read from the handler's outgoing queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketProcessorTest {
    /**
     * Eight ASCII characters, so the doubled form passed to initCipher is 16 bytes; the handshake
     * hash also starts with these bytes.
     */
    private static final String PASSWORD = "12345678";
    /**
     * Its four bytes from intToBytes are repeated to form the IV, and the handshake hash appends
     * the same four bytes to the password.
     */
    private static final int RANDOM = 0x1A2B3C4D;
    /**
     * The source handed to processPacket with every frame; it has the same host and port that the
     * profile and setAddress use.
     */
    private static final String FROM = "127.0.0.1:4000";

    /**
     * These fields are set by attach(), which the FCM test calls a second time to swap handlers;
     * outgoing is always the queue of the current handler.
     */
    private ConnectionHandler handler;
    private Queue<DatagramPacket> outgoing;
    private ResolvedServer resolved;
    private ServerModel server;
    private VemAddress panel;
    private VemAddress client;

    @Before
    public void setUp() {
        // The UDP handler is the default; its outgoingPackets queue is where every answer below is
        // read from.
        UdpConnectionHandler udp = new UdpConnectionHandler();
        attach(udp, udp.outgoingPackets);
    }

    /**
     * Resolves the profile, requires exactly one server and adds it and its resolved entry to the
     * handler's lists. panel and client are taken from that server, so frames built from them
     * carry the addresses it holds.
     */
    private void attach(ConnectionHandler handler, Queue<DatagramPacket> outgoing) {
        this.handler = handler;
        this.outgoing = outgoing;
        resolved = ResolvedServer.resolve(new ServerProfile(0, "Door", "127.0.0.1", "", 4000, "1-2-3-4-1", PASSWORD, "", true, (short) 0));
        assertEquals(1, resolved.servers.size());
        server = resolved.servers.get(0);
        handler.serverModels.add(server);
        handler.resolvedServers.add(resolved);
        // The handshake test later checks that a result frame clears this pending flag and moves
        // the state from Connecting to Idle.
        resolved.setActive(true);
        resolved.setPending(true);
        server.setState(ConnectionState.Connecting);
        server.setAddress(new InetSocketAddress("127.0.0.1", 4000));
        panel = server.localAddress;
        client = server.clientAddress;
    }

    @After
    public void tearDown() throws Exception {
        // The FCM test closes the UDP channel itself before attaching, so in that test this closes
        // the FCM handler's channel.
        handler.channel.close();
    }

    /**
     * Byte i of the IV is r[i % 4], so the four random bytes appear in order four times: r0 r1 r2
     * r3 r0 r1 r2 r3 and so on. The handshake test checks that the server's cipherKey holds
     * exactly this array.
     */
    private static byte[] iv(int random) {
        byte[] r = AndroidVersionUtils.intToBytes(random);
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = r[i % 4];
        return iv;
    }

    /**
     * NoPadding requires input in whole 16-byte blocks. The ranges sealed here are one block (16
     * bytes) or twelve blocks (192 bytes).
     */
    private static Cipher cipher(byte[] iv, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] pw = (PASSWORD + PASSWORD).getBytes(StandardCharsets.UTF_8);
        AndroidVersionUtils.initCipher(cipher, pw, iv, encrypt);
        return cipher;
    }

    /** Encrypts frame[from, to) as the panel does for message types built without a cipher, then re-checksums. */
    private static byte[] seal(Packet packet, int from, int to, byte[] iv) throws Exception {
        // The copy leaves packet.frame unchanged. doFinal returns exactly to - from bytes, which
        // are written back over the same range.
        byte[] frame = packet.frame.clone();
        byte[] enc = cipher(iv, true).doFinal(frame, from, to - from);
        System.arraycopy(enc, 0, frame, from, enc.length);
        // After encryption the last byte is set to the XOR of every other byte. Without this step
        // the frame would carry the checksum of its plaintext, and a frame with a wrong checksum
        // is dropped, as badFramesAreDropped shows.
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum ^= frame[i];
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * An answer may reach the queue after this call returns, so replies are always read through
     * sent() and not polled once.
     */
    private void receive(byte[] frame) {
        handler.getPacketProcessor().processPacket(frame, FROM);
    }

    /**
     * Tries up to 101 polls with 20 ms sleeps in between, about two seconds in all, and fails with
     * "no answer sent". Only getLength() bytes are copied because the datagram's buffer can be
     * longer than the frame.
     */
    private byte[] sent() {
        DatagramPacket packet = outgoing.poll();
        for (int i = 0; packet == null && i < 100; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            packet = outgoing.poll();
        }
        assertNotNull("no answer sent", packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * The hash answer is drained so that a later sent() returns the reply to the test's own frame.
     * A result with status 0 must leave the server Idle.
     */
    private void connect() {
        receive(new VemRandomMessage(panel, client, Packet.DeviceType.NONE, RANDOM).frame);
        sent();
        receive(new ResultMessage(panel, client, (byte) 1, (byte) 3, Packet.DeviceType.NONE, (byte) 0).frame);
        assertEquals(ConnectionState.Idle, server.state);
    }

    /**
     * The call is encrypted under the IV of RANDOM, which is the key the handshake stored, and the
     * reply the handler queues is returned.
     */
    private byte[] call(byte mode) throws Exception {
        receive(new AbonentCall((byte) 2, (byte) 3, panel, client, mode, new byte[4], new byte[8], new CameraCredentials(), (short) 5, cipher(iv(RANDOM), true)).frame);
        return sent();
    }

    @Test
    public void handshakeAnswersHashOfPasswordAndRandomThenResultConnects() throws Exception {
        receive(new VemRandomMessage(panel, client, Packet.DeviceType.NONE, RANDOM).frame);
        byte[] answer = sent();

        byte[] rnd = AndroidVersionUtils.intToBytes(RANDOM);
        // SHA-256 over the 8 password bytes followed by the 4 random bytes yields the 32 bytes
        // expected in the answer.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(concat(PASSWORD.getBytes(StandardCharsets.UTF_8), rnd));
        // Layout the panel reads: type 0x4234, kinds 3 and 2, sender, receiver, device, hash, XOR.
        assertEquals(56, answer.length);
        // 2 type bytes, 2 kind bytes, 9 sender bytes, 9 receiver bytes, 1 device byte, 32 hash
        // bytes and 1 XOR byte add up to 56.
        assertEquals(0x42, answer[0] & 0xff);
        assertEquals(0x34, answer[1] & 0xff);
        assertEquals(3, answer[2]);
        assertEquals(2, answer[3]);
        // The answer goes from client to panel, so the client's address is at bytes 4 to 12 and
        // the panel's at 13 to 21.
        assertArrayEquals(client.bytes, Arrays.copyOfRange(answer, 4, 13));
        assertArrayEquals(panel.bytes, Arrays.copyOfRange(answer, 13, 22));
        assertEquals(Packet.DeviceType.NONE.code, answer[22]);
        assertArrayEquals(hash, Arrays.copyOfRange(answer, 23, 55));
        byte sum = 0;
        for (int i = 0; i < 55; i++) sum ^= answer[i];
        assertEquals(sum, answer[55]);
        assertArrayEquals(new VemHashMessage(client, panel, Packet.DeviceType.NONE, hash).frame, answer);
        // After the handshake, the server's stored key is the repeated random, the same IV the
        // tests use for every later frame.
        assertArrayEquals(iv(RANDOM), server.cipherKey.get());

        receive(new ResultMessage(panel, client, (byte) 1, (byte) 3, Packet.DeviceType.NONE, (byte) 0).frame);
        assertEquals(ConnectionState.Idle, server.state);
        assertFalse(resolved.isPending());
    }

    @Test
    public void tokenUploadStartsAgainWaitsWithACallAndFails() throws Exception {
        StringBuilder token = new StringBuilder();
        // The token is 300 characters, cycling through a to z.
        for (int i = 0; i < 300; i++) token.append((char) ('a' + i % 26));
        Registry.storageManager.setFcmToken(token.toString());
        // setFcmToken completes later, so this loop waits up to four seconds until the token reads
        // back before switching handlers.
        for (int i = 0; i < 200 && !token.toString().equals(Registry.storageManager.getFcmToken()); i++) Thread.sleep(20);
        handler.channel.close();
        // attach() resolves the profile again, so the FCM handler gets a fresh server model in the
        // Connecting state.
        FcmConnectionHandler fcm = new FcmConnectionHandler();
        attach(fcm, fcm.outgoing);

        receive(new VemRandomMessage(panel, client, Packet.DeviceType.NONE, RANDOM).frame);
        sent();
        receive(new ResultMessage(panel, client, (byte) 1, (byte) 3, Packet.DeviceType.NONE, (byte) 0).frame);
        // Under the FCM handler the result is answered with one more frame. It is drained here so
        // the next sent() returns the reply to the status-2 response.
        sent();

        // 2: not registered, start again; 3: failed.
        receive(new TokenResendResponseMessage(panel, client, Packet.DeviceType.NONE, (byte) 3, (byte) 1, (short) 300, (byte) 2).frame);
        // The restart is a VemInit from device ANDROID, whereas the UDP reconnect test expects
        // device NONE.
        assertArrayEquals(new VemInitMessage(client, panel, Packet.DeviceType.ANDROID).frame, sent());
        // A call that arrives before the upload is confirmed waits, and runs once 0 confirms it.
        receive(new AbonentCall((byte) 2, (byte) 3, panel, client, (byte) 0, new byte[4], new byte[8], new CameraCredentials(), (short) 5, cipher(iv(RANDOM), true)).frame);
        // The held call is queued on the server and nothing is sent for it yet.
        assertEquals(1, server.pendingPackets.size());
        // What the manifest's androidx.startup provider does on a device (Robolectric does not run it).
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(Application.context, new Configuration.Builder().build());
        }
        receive(new TokenResendResponseMessage(panel, client, Packet.DeviceType.NONE, (byte) 3, (byte) 1, (short) 300, (byte) 0).frame);
        assertEquals(ConnectionState.Ringing, server.state);
        // The queued call is answered once status 0 arrives, and the decrypted reply has mode 0.
        assertEquals(0, AbonentCall.parse(sent(), cipher(iv(RANDOM), false)).mode);

        receive(new TokenResendResponseMessage(panel, client, Packet.DeviceType.NONE, (byte) 3, (byte) 1, (short) 300, (byte) 3).frame);
        assertEquals(ConnectionState.Disabled, server.state);
        assertFalse(resolved.isPending());
    }

    @Test
    public void keepAliveAndReconnectRequest() {
        connect();
        // Zeroing the field first makes the check below show that the keep-alive set it again.
        server.openedSince = 0;
        receive(new KeepAliveMessage(panel, client, (byte) 1, (byte) 3).frame);
        assertTrue(server.openedSince > 0);

        receive(new ReconnectRequestMessage(panel, client, (byte) 0).frame);
        // The UDP handler answers a reconnect request with a VemInit whose device type is NONE.
        assertArrayEquals(new VemInitMessage(client, panel, Packet.DeviceType.NONE).frame, sent());
    }

    @Test
    public void callRepliesCarryTheDoorBitThenNotReadyAndBusy() throws Exception {
        connect();
        // The first call only puts the server into a call; its reply is discarded.
        call((byte) 0);

        // Open door pressed: the replies carry bit 2 until the panel confirms with its own bit 2.
        server.writeLock().lock();
        server.inCall = true;
        server.writeLock().unlock();
        // Only bit 2 of the mode is checked, so other bits in the reply do not matter here.
        assertEquals(2, AbonentCall.parse(call((byte) 0), cipher(iv(RANDOM), false)).mode & 2);
        receive(new AbonentCall((byte) 2, (byte) 3, panel, client, (byte) 2, new byte[4], new byte[8], new CameraCredentials(), (short) 5, cipher(iv(RANDOM), true)).frame);
        assertEquals(ConnectionState.Dismissed, server.state);
        assertFalse(server.isInCall());
        // poll() is called once without waiting, so this only shows that nothing was queued by the
        // time the panel's call with mode 2 had been processed.
        assertNull(outgoing.poll());

        // Just after a call the app is not ready; while talking it is busy.
        assertEquals(4, AbonentCall.parse(call((byte) 0), cipher(iv(RANDOM), false)).mode);
        server.setState(ConnectionState.Talking);
        assertEquals(1, AbonentCall.parse(call((byte) 0), cipher(iv(RANDOM), false)).mode);
    }

    @Test
    public void googleCallIsAnsweredAndKeepsTheStoredKey() throws Exception {
        connect();
        // Built with a null cipher, so seal() encrypts bytes 23 to 38, exactly one block, under
        // the stored IV.
        GoogleAbonentCall call = new GoogleAbonentCall(panel, client, Packet.DeviceType.ANDROID, (byte) 1, new byte[7], new byte[4], null);
        receive(seal(call, 23, 39, iv(RANDOM)));
        byte[] answer = sent();
        assertEquals(MessageType.GOOGLE_ABONENT_RESPONSE.code, AndroidVersionUtils.bytesToShort(Arrays.copyOfRange(answer, 0, 2)));
        // In the answer the encrypted block starts at byte 22, one byte earlier than in the
        // request. Byte 1 of the decrypted block carries the server's flags.
        byte[] plain = cipher(iv(RANDOM), false).doFinal(answer, 22, 16);
        assertEquals(server.getFlags(), plain[1]);
        assertTrue(server.isAwakeBecauseOfCall());

        // A new random (7) arrives after the Google call, but the stored key is still the IV of
        // RANDOM afterwards.
        receive(new VemRandomMessage(panel, client, Packet.DeviceType.NONE, 7).frame);
        sent();
        assertArrayEquals(iv(RANDOM), server.cipherKey.get());
    }

    @Test
    public void soundIsCountedThenHangUpAndSilenceAfterIt() throws Exception {
        connect();
        server.setState(ConnectionState.Talking);
        // 128 bytes of voice data, each set to 9.
        byte[] voice = new byte[128];
        Arrays.fill(voice, (byte) 9);
        receive(new SoundMessage((byte) 2, (byte) 3, panel, client, (byte) 2, (byte) 1, (byte) 0, voice, cipher(iv(RANDOM), true)).frame);
        // One sound frame while Talking raises the server's sequence to 1 and leaves the state
        // unchanged.
        assertEquals(1, server.sequence);
        assertEquals(ConnectionState.Talking, server.state);

        receive(new SoundMessage((byte) 2, (byte) 3, panel, client, (byte) 0, (byte) 1, (byte) 1, voice, cipher(iv(RANDOM), true)).frame);
        assertEquals(ConnectionState.Dismissed, server.state);
        // The hang-up stores a visitor record under the profile alias "Door" with outcome
        // Accepted. stored() waits because the write happens in the background.
        Visitor visitor = stored(Registry.storageManager.observeRecords()).get(0);
        assertEquals("Door", visitor.getAddress());
        assertEquals(Visitor.Outcome.Accepted, visitor.getType());

        receive(new SoundMessage((byte) 2, (byte) 3, panel, client, (byte) 2, (byte) 1, (byte) 2, voice, cipher(iv(RANDOM), true)).frame);
        // A sound frame after the hang-up is answered with type 0 and 128 zero bytes.
        SoundMessage silence = SoundMessage.parse(sent(), cipher(iv(RANDOM), false));
        assertEquals(0, silence.soundType);
        assertArrayEquals(new byte[128], silence.soundData);
    }

    /**
     * Each part is 192 bytes filled with index + 1, so part 0 is all 1s and part 2 is all 3s.
     * Bytes 28 to 219 are sealed, twelve AES blocks.
     */
    private byte[] part(int index, int count) throws Exception {
        byte[] image = new byte[192];
        Arrays.fill(image, (byte) (index + 1));
        return seal(new SnapshotRequest(panel, client, (short) index, (short) count, (byte) 0, (byte) 0, image, null), 28, 220, iv(RANDOM));
    }

    @Test
    public void snapshotPartsAreReassembledAndMissingOnesAskedFor() throws Exception {
        connect();
        server.setState(ConnectionState.Ringing);
        // Part 0 alone gets no reply; the poll does not wait.
        receive(part(0, 3));
        assertNull(outgoing.poll());
        receive(part(2, 3));
        byte[] ask = sent();
        assertEquals(MessageType.SNAPSHOT_RESPONSE.code, AndroidVersionUtils.bytesToShort(Arrays.copyOfRange(ask, 0, 2)));
        // Part 2 of 3 arrives with part 1 still absent. The reply gives a count of 1, followed by
        // two bytes holding index 1.
        assertEquals(1, ask[22]);
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOfRange(ask, 23, 25));

        receive(part(1, 3));
        // Sending part 2 again after part 1 brings a reply whose byte 22 is 0.
        receive(part(2, 3));
        assertEquals(0, sent()[22]);
        byte[] photo = server.getPhoto();
        // Three parts of 192 bytes make 576. photo[0] = 1, photo[192] = 2 and photo[575] = 3 show
        // the parts joined in index order.
        assertEquals(3 * 192, photo.length);
        assertEquals(1, photo[0]);
        assertEquals(2, photo[192]);
        assertEquals(3, photo[575]);
        // The same photo is handed to the UI manager's snapshot list.
        assertArrayEquals(photo, Registry.uiManager.getSnapshots().get(0));
    }

    @Test
    public void snapshotIsAbortedAfterFiveRequests() throws Exception {
        connect();
        server.setState(ConnectionState.Ringing);
        receive(part(0, 4));
        for (int i = 0; i < 5; i++) {
            // Of four parts only 0 and 3 are present, so each of the first five resends gets a
            // reply with count 2.
            receive(part(3, 4));
            assertEquals(2, sent()[22]);
        }
        receive(part(3, 4));
        // The sixth resend is answered with -1 in byte 22, and the collected parts are discarded.
        assertEquals(-1, sent()[22]);
        assertTrue(server.snapshotParts.isEmpty());
    }

    @Test
    public void adminTextMessageIsAcknowledgedUnderTheAdminKey() throws Exception {
        connect();
        // The admin address and random differ from the panel's, so the message below is sealed
        // with an IV made from adminRandom and not from RANDOM.
        VemAddress admin = new VemAddress((short) 1, (short) 2, (short) 0, (short) 0, (byte) 0);
        int adminRandom = 0x01020304;
        receive(new AbonentAdminRndRequestMessage(admin, client, adminRandom).frame);
        // The admin random request's own answer is discarded. From here on, admin frames use the
        // admin IV.
        sent();

        // The text is encoded in windows-1251 before it is put into the frame.
        byte[] text = "Дверь открыта".getBytes(Charset.forName("windows-1251"));
        AbonentMessageRequest message = new AbonentMessageRequest(admin, client, (byte) 1, (byte) 7, text, null);
        receive(seal(message, 22, 38, iv(adminRandom)));
        byte[] ack = sent();
        assertEquals(MessageType.ABONENT_MESSAGE_RESPONSE.code, AndroidVersionUtils.bytesToShort(Arrays.copyOfRange(ack, 0, 2)));
        // The acknowledgement is encrypted under the admin IV. Its byte 0 is 0 and byte 1 repeats
        // the 7 given to the request.
        byte[] plain = cipher(iv(adminRandom), false).doFinal(ack, 22, 16);
        assertEquals(0, plain[0]);
        assertEquals(7, plain[1]);
        Message saved = stored(Registry.storageManager.getMessages()).get(0);
        assertEquals("Door", saved.address);
        // The stored text is the message as UTF-8, Base64-encoded without padding. Decoding it
        // gives back the original string, so the stored form is not the windows-1251 bytes the
        // frame carried.
        assertEquals("Дверь открыта", new String(android.util.Base64.decode(saved.text, android.util.Base64.NO_PADDING), StandardCharsets.UTF_8));
    }

    @Test
    public void badFramesAreDropped() throws Exception {
        connect();
        byte[] call = new AbonentCall((byte) 2, (byte) 3, panel, client, (byte) 0, new byte[4], new byte[8], new CameraCredentials(), (short) 5, cipher(iv(RANDOM), true)).frame;
        byte[] corrupt = call.clone();
        // Flipping one bit leaves the stored XOR byte wrong for the frame.
        corrupt[30] ^= 1;
        receive(corrupt);
        // Truncated to 40 bytes, shorter than the call frame.
        receive(Arrays.copyOf(call, 40));
        byte[] stranger = call.clone();
        // Byte 21 is the last receiver byte in the layout the handshake test checks. The checksum
        // is not recomputed here either.
        stranger[21] ^= 1;
        receive(stranger);
        // poll() does not wait, and the state is still Idle, so none of the three altered frames
        // produced an answer or a state change.
        assertNull(outgoing.poll());
        assertEquals(ConnectionState.Idle, server.state);
    }

    /** Waits for the storage's background write to show up in its flow. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> stored(Flow<? extends List<T>> flow) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<T> list = (List<T>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> FlowKt.first(flow, cont));
            if (!list.isEmpty()) return list;
            Thread.sleep(50);
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Returns a followed by b in a new array; the handshake test uses it to build the hash input
     * from the password and the random.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
