/*
 * Builds frames with the message classes and parses them back through Packet.Companion, comparing
 * class, addresses and payload. Packet.allowedTypes is static and decides which types parse
 * accepts, so tests widen or narrow it, and restore() puts back the set captured at construction
 * after each test. Other tests cover readHeader, which reports type, addresses and a flag without
 * further checks. They also cover the checksum and length exceptions, the cipher and mask
 * constructors, and VemAddress equality and ordering.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.message.abonent.TokenResendMessage;
import app.message.abonent.TokenResendResponseMessage;
import app.message.abonent.VemHashMessage;
import app.message.abonent.VemInitMessage;
import app.message.account.GroupAccountUpdateRequest;
import app.message.account.GroupAccountUpdateResponse;
import app.message.account.VemAccountUpdateRequest;
import app.message.account.VemAccountUpdateResponse;
import app.net.message.AdminHashMessage;
import app.net.message.LicenseCheckRequestMessage;
import app.net.message.ReadDbRequestMessage;
import app.protocol.message.AbonentCall;
import app.protocol.vem.LoadResponse;
import app.protocol.vem.VemRndMessage;
import app.util.AndroidVersionUtils;
import app.vem.admin.message.AdminVemBootloaderRequest;
import camera.credentials.CameraCredentials;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.Triple;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;

/** Frames built by the message classes parse back through Packet.Companion as the same class. */
public class PacketTest {
    /**
     * The panel has abonent 0 and suffix 0; the client below differs in abonent (4) and suffix
     * (1).
     */
    private final VemAddress panel = new VemAddress((short) 1, (short) 2, (short) 3, (short) 0, (byte) 0);
    private final VemAddress client = new VemAddress((short) 1, (short) 2, (short) 3, (short) 4, (byte) 1);
    /**
     * Captured when the instance is created, before any test method changes the static set.
     */
    private final Set<? extends MessageType> saved = Packet.allowedTypes;

    @After
    public void restore() {
        Packet.allowedTypes = saved;
    }

    @Test
    public void everyPlainFrameClassParsesBackToItself() throws Exception {
        // Every type is allowed here; the next test shows that parse returns null for a type
        // outside the set.
        Packet.allowedTypes = EnumSet.allOf(MessageType.class);
        Packet[] frames = {
                new VemInitMessage(client, panel, Packet.DeviceType.ANDROID),
                new VemHashMessage(client, panel, Packet.DeviceType.NONE, new byte[32]),
                new TokenResendMessage(client, panel, Packet.DeviceType.ANDROID, (byte) 3, (byte) 2, (byte) 1, (short) 150, new byte[]{1, 2, 3}),
                new TokenResendResponseMessage(panel, client, Packet.DeviceType.ANDROID, (byte) 3, (byte) 2, (short) 150, (byte) 1),
                new VemRndMessage(panel, client, 77),
                new AdminHashMessage(client, panel, new byte[32]),
                new ReadDbRequestMessage(client, panel, (short) 9),
                new LicenseCheckRequestMessage(client, panel, "ABCDEFGH"),
                new LoadResponse((byte) 2, client, 5),
                new AdminVemBootloaderRequest(client, panel, new byte[]{7, 7}),
        };
        for (Packet frame : frames) {
            // A null cipher is passed because all of these classes build unencrypted frames.
            Packet parsed = Packet.Companion.parse(frame.frame, null);
            // The type name is the assertion message, so a failure names the frame that parsed as
            // the wrong class.
            assertSame(frame.magicNumber.name(), frame.getClass(), parsed.getClass());
            assertEquals(frame.sender, parsed.sender);
            assertEquals(frame.receiver, parsed.receiver);
        }
        TokenResendResponseMessage response = (TokenResendResponseMessage) Packet.Companion.parse(frames[3].frame, null);
        // frames[3] is the response; parsing it back keeps the status 1 it was built with.
        assertEquals(1, response.status);
    }

    @Test
    public void headerIsReadWithoutChecksAndDisallowedTypesAreNotParsed() throws Exception {
        byte[] frame = new VemInitMessage(client, panel, Packet.DeviceType.ANDROID).frame;
        // With only ABONENT_RESULT allowed, readHeader still reports the init frame's type and
        // both addresses, while parse returns null.
        Packet.allowedTypes = EnumSet.of(MessageType.ABONENT_RESULT);
        Triple<MessageType, Pair<VemAddress, VemAddress>, Boolean> header = Packet.Companion.readHeader(frame);
        assertEquals(MessageType.ABONENT_VEM_INIT, header.getFirst());
        assertEquals(client, header.getSecond().getFirst());
        assertEquals(panel, header.getSecond().getSecond());
        assertEquals(false, header.getThird());
        assertNull(Packet.Companion.parse(frame, null));

        // Overwriting the two type bytes with 0 and 1 gives a code that no MessageType matches.
        // readHeader then reports a null type and parse returns null.
        frame[0] = 0;
        frame[1] = 1;
        assertNull(Packet.Companion.readHeader(frame).getFirst());
        assertNull(Packet.Companion.parse(frame, null));
    }

    @Test
    public void badChecksumAndShortFrameThrow() throws Exception {
        Packet.allowedTypes = EnumSet.allOf(MessageType.class);
        byte[] frame = new VemRndMessage(panel, client, 77).frame;
        // One bit of the payload is flipped without updating the XOR byte, so parse throws
        // ChecksumException with "found" in its message.
        frame[23] ^= 1;
        try {
            Packet.Companion.parse(frame, null);
            fail();
        } catch (Packet.ChecksumException expected) {
            assertTrue(expected.getMessage().contains("found"));
        }
        try {
            // A 25-byte copy of the same frame must throw WrongLengthException.
            Packet.Companion.parse(java.util.Arrays.copyOf(frame, 25), null);
            fail();
        } catch (Packet.WrongLengthException expected) {
        }
    }

    /**
     * A fixed 16-byte key and fixed IV, so the encrypting and decrypting instances built here
     * match each other.
     */
    private static Cipher cipher(boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        AndroidVersionUtils.initCipher(cipher, "1234567812345678".getBytes(), new byte[16], encrypt);
        return cipher;
    }

    @Test
    public void framesBuiltWithACipherParseBackUnderIt() throws Exception {
        byte[] password = {1, 2, 3, 4, 5, 6, 7, 8};
        // The data is the short 9 as {0, 9}, then the 8 password bytes, then the trailing 2: 11
        // bytes in all. The responses carry only {0, 9, 2}.
        assertArrayEquals(new byte[]{0, 9, 1, 2, 3, 4, 5, 6, 7, 8, 2},
                GroupAccountUpdateRequest.parse(new GroupAccountUpdateRequest(client, panel, (short) 9, password, (byte) 2, cipher(true)).frame, cipher(false)).data);
        assertArrayEquals(new byte[]{0, 9, 2},
                GroupAccountUpdateResponse.parse(new GroupAccountUpdateResponse(panel, client, (short) 9, (byte) 2, cipher(true)).frame, cipher(false)).data);
        assertArrayEquals(new byte[]{0, 9, 1, 2, 3, 4, 5, 6, 7, 8, 2},
                VemAccountUpdateRequest.parse(new VemAccountUpdateRequest(client, panel, (short) 9, password, (byte) 2, cipher(true)).frame, cipher(false)).data);
        assertArrayEquals(new byte[]{0, 9, 2},
                VemAccountUpdateResponse.parse(new VemAccountUpdateResponse(panel, client, (short) 9, (byte) 2, cipher(true)).frame, cipher(false)).data);

        // The mask constructors replace only the arguments whose bit is set.
        Packet plain = new Packet(MessageType.ABONENT_CALL, (byte) 3, (byte) 2, client, panel, new byte[16], null) {};
        Packet sealed = new Packet(MessageType.ABONENT_CALL, (byte) 3, (byte) 2, client, panel, new byte[16], cipher(true), 0) {};
        // With mask 0 the 16 data bytes at 22 to 37 are the cipher output for 16 zero bytes.
        assertArrayEquals(cipher(true).doFinal(new byte[16]), Arrays.copyOfRange(sealed.frame, 22, 38));
        // With mask 64 the frame equals the one built with a null cipher, so that bit takes the
        // cipher out of use.
        assertArrayEquals(plain.frame, new Packet(MessageType.ABONENT_CALL, (byte) 3, (byte) 2, client, panel, new byte[16], cipher(true), 64) {}.frame);
        CameraCredentials camera = new CameraCredentials(new byte[]{10, 0, 0, 1}, (short) 554, new byte[8], new byte[8]);
        AbonentCall call = AbonentCall.parse(new AbonentCall((byte) 3, (byte) 2, client, panel, (byte) 1, new byte[]{10, 0, 0, 2},
                password, camera, (short) 7, cipher(true), 0).frame, cipher(false));
        // A call built with mask 0 and parsed under the decrypting cipher yields the same data as
        // a call built with no cipher at all.
        assertArrayEquals(new AbonentCall((byte) 3, (byte) 2, client, panel, (byte) 1, new byte[]{10, 0, 0, 2}, password, camera, (short) 7, null).data, call.data);
    }

    @Test
    public void addressesDifferingInAbonentAndSuffixAreDistinct() {
        // The two addresses differ only in abonent, 1 against 0; the first must compare greater
        // and not be equal.
        VemAddress first = new VemAddress((short) 1, (short) 2, (short) 3, (short) 1, (byte) 2);
        VemAddress second = new VemAddress((short) 1, (short) 2, (short) 3, (short) 0, (byte) 2);
        assertNotEquals(first, second);
        assertTrue(first.compareTo(second) > 0);
    }
}
