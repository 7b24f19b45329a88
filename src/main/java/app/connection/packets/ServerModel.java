/*
 * Holds the live connection and call state for one resolved address of a server profile. The
 * scalar fields have locking accessors over stateLock, while cipherKey, nonce, pendingPackets and
 * snapshotParts rely on their own concurrent containers. setState is the main transition: it logs
 * the new state, then under the write lock resets or stamps a fixed set of fields for that state,
 * and records the state last. recordFailure and canRetry together limit reconnect attempts, and
 * createCipher builds an AES cipher from the password and the stored key.
 */
package app.connection.packets;

import kotlin.comparisons.ComparisonsKt;
import app.util.AndroidVersionUtils;
import kotlin.collections.ArraysKt;
import app.data.settings.ServerProfile;
import app.logging.Logger;
import app.protocol.VemAddress;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import javax.crypto.Cipher;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import kotlin.text.Charsets;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ServerModel extends ServerProfile {
    /**
     * Built as ServerModel|<id>|<hostname> in the constructor and used as the log tag in setState.
     */
    public final String label;
    public final ReentrantReadWriteLock stateLock;
    /**
     * Raised through maxOf by Dismissed, Ringing and Talking, and put back to NONE by Disabled,
     * Connecting and Idle.
     */
    public CallState callState;
    public boolean active;
    public byte[] photo;
    public final VemAddress localAddress;
    public final VemAddress clientAddress;
    /**
     * Returned by getWeight, so ResolvedServer.getWeight sees this value; setState never changes
     * it.
     */
    public short protocol;
    public int tokenChunkIndex;
    public InetSocketAddress address;
    public ConnectionState state;
    public long connectingSince;
    public long openedSince;
    public long lastFailureTime;
    public int failureCount;
    public boolean listening;
    /**
     * getFlags builds its result from listening, inCall and encrypted and does not read this
     * field. Every setState case zeroes it.
     */
    public byte flags;
    public boolean encrypted;
    public boolean connected;
    public long lastCallTime;
    /**
     * This queue and snapshotParts are concurrent containers used without stateLock. setState
     * leaves both untouched, so their contents survive any state change.
     */
    public final ConcurrentLinkedQueue<Pair<byte[], String>> pendingPackets;
    public long stateChangedAt;
    public long lastActivityTime;
    public long backoffTime;
    /**
     * Read by createCipher without stateLock. The AtomicReference makes a key set on one thread
     * visible to a later createCipher on another, and setState never clears it.
     */
    public final AtomicReference<byte[]> cipherKey;
    public final ConcurrentHashMap<Integer, byte[]> snapshotParts;
    public final AtomicReference<byte[]> nonce;
    public int snapshotRetries;
    public boolean inCall;
    public boolean available;
    public long lastSeenTime;
    public int sequence;
    // Set once a GOOGLE_ABONENT_CALL arrives: the handshake then keeps the stored cipher key.
    public boolean awakeBecauseOfCall;

    @Override
    public boolean equals(Object other) {
        // Two models are equal when they share id and address string, for example the same address
        // returned for both the host and the reserve host of one profile.
        return other instanceof ServerModel && id == ((ServerModel) other).id && Intrinsics.areEqual(hostname, ((ServerModel) other).hostname);
    }

    @Override
    public int hashCode() {
        // Uses only hostname and id, the same fields as equals, so equal models hash alike.
        return hostname.hashCode() + id * 31;
    }
    
    public final void setCipherKey(byte[] value) {
        cipherKey.set(value);
    }

    public final Cipher createCipher() {
        try {
            byte[] storedKey = cipherKey.get();
            // With no stored key there is no cipher, so callers get null until setCipherKey has
            // run.
            if (storedKey == null) {
                return null;
            } else {
                // NoPadding means every input must be a whole number of 16-byte AES blocks.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                Intrinsics.checkNotNullExpressionValue(cipher, "getInstance(CIPHER_INSTANCE_NAME)");
                Charset charset = Charsets.UTF_8;
                // The UTF-8 password is doubled: an 8-character ASCII password gives 16 bytes, a
                // 12-character one gives 24. A new Cipher is built on each call, so no Cipher
                // instance is returned twice.
                byte[] bytes = password.getBytes(charset);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                AndroidVersionUtils.initCipher(cipher, ArraysKt.plus(bytes, bytes), storedKey, true);
                return cipher;
            }
        } catch (Throwable thrown) {
            // Checked exceptions from getInstance or initCipher leave unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isEnabled() {
        readLock().lock();
        // Reports the locked active flag, which setState sets true for every state except
        // Disabled.
        boolean result = active;

        readLock().unlock();
        return result;
    }

    @Override
    public short getWeight() {
        readLock().lock();
        // The weight is the protocol field; while it is 0, ResolvedServer.getWeight skips this
        // model.
        short result = protocol;

        readLock().unlock();
        return result;
    }


    public final void resetBackoff() {
        writeLock().lock();
        // Both are cleared under one write lock, so a reader never sees one reset without the
        // other.
        inCall = false;
        backoffTime = 0;
        writeLock().unlock();
    }

    // Packs listening, inCall and encrypted into the bits 4, 2 and 1
    public final byte getFlags() {
        readLock().lock();
        // Example: listening and encrypted set with inCall clear gives 4 | 1 = 5; all three set
        // gives 7.
        byte base = 0;
        if (this.listening) {
            base = (byte) 4;
        }

        byte result = base;
        if (this.inCall) {
            result = (byte)(base | 2);
        }

        if (this.encrypted) {
            result = (byte)(result | 1);
        }

        readLock().unlock();
        return result;
    }

    public final CallState getCallState() {
        readLock().lock();
        ServerModel.CallState result = callState;
        readLock().unlock();
        return result;
    }

    public final boolean isAwakeBecauseOfCall() {
        readLock().lock();
        boolean result = awakeBecauseOfCall;
        readLock().unlock();
        return result;
    }

    public final boolean isInCall() {
        readLock().lock();
        boolean result = inCall;
        readLock().unlock();
        return result;
    }

    public final long getLastActivityTime() {
        readLock().lock();
        long result = lastActivityTime;
        readLock().unlock();
        return result;
    }

    public final InetSocketAddress getAddress() {
        readLock().lock();
        InetSocketAddress result = address;
        readLock().unlock();
        return result;
    }

    public final int getTokenChunkIndex() {
        readLock().lock();
        int result = tokenChunkIndex;
        readLock().unlock();
        return result;
    }

    public final ReentrantReadWriteLock.ReadLock readLock() {
        ReentrantReadWriteLock.ReadLock lock = stateLock.readLock();
        Intrinsics.checkNotNullExpressionValue(lock, "stateLock.readLock()");
        return lock;
    }

    public final boolean isConnected() {
        readLock().lock();
        boolean result = connected;
        readLock().unlock();
        return result;
    }

    // After 10 failures, retrying is blocked until an hour has passed since the last failure
    public final boolean canRetry() {
        // Takes the write lock because the expired branch resets failureCount. Example: with 10
        // failures and the last one 30 minutes ago, 1800000 ms is not over the limit, so it
        // returns false. At 61 minutes it resets the count to 0 and returns true.
        writeLock().lock();
        long now = (new Date()).getTime();
        if (failureCount < 10) {
            writeLock().unlock();
            return true;
        } else if (now - lastFailureTime > 3600000) {
            failureCount = 0;
            writeLock().unlock();
            return true;
        } else {
            writeLock().unlock();
            return false;
        }
    }

    public final byte[] getPhoto() {
        readLock().lock();
        byte[] result = photo;
        readLock().unlock();
        return result;
    }

    public final ReentrantReadWriteLock.WriteLock writeLock() {
        ReentrantReadWriteLock.WriteLock lock = stateLock.writeLock();
        Intrinsics.checkNotNullExpressionValue(lock, "stateLock.writeLock()");
        return lock;
    }

    public final void recordFailure() {
        writeLock().lock();
        // Stamps the time canRetry measures from. The tenth call without a reset makes canRetry
        // refuse for the next hour, and every setState case zeroes both fields.
        lastFailureTime = (new Date()).getTime();
        failureCount = failureCount + 1;
        writeLock().unlock();
    }

    public final boolean isAvailable() {
        readLock().lock();
        boolean result = available;
        readLock().unlock();
        return result;
    }

    public final void setAddress(InetSocketAddress value) {
        writeLock().lock();
        address = value;
        writeLock().unlock();
    }

    public final void setTokenChunkIndex(int value) {
        writeLock().lock();
        tokenChunkIndex = value;
        writeLock().unlock();
    }


    public final void setSnapshotRetries(int value) {
        writeLock().lock();
        snapshotRetries = value;
        writeLock().unlock();
    }

    public final void setConnected(boolean value) {
        writeLock().lock();
        connected = value;
        writeLock().unlock();
    }

    public final void setState(ServerModel.ConnectionState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The log line is written before the lock is taken, and now is read once, so all
        // timestamps set below share one value.
        Logger.debugOnly$default(Logger.INSTANCE, label, "Entering state " + value, null, false, 12);
        long now = (new Date()).getTime();
        writeLock().lock();
        // No case touches address, protocol, available, snapshotRetries, sequence,
        // awakeBecauseOfCall, the key, the nonce or the queues, so these carry over across any
        // transition.
        switch (value) {
            case Disabled:
                active = false;
                stateChangedAt = 0;
                lastFailureTime = 0;
                failureCount = 0;
                callState = ServerModel.CallState.NONE;
                photo = null;
                lastCallTime = 0;
                backoffTime = 0;
                connectingSince = 0;
                openedSince = 0;
                lastActivityTime = 0;
                lastSeenTime = 0;
                tokenChunkIndex = 0;
                flags = 0;
                connected = false;
                inCall = false;
                encrypted = false;
                listening = false;
                break;
            // Connecting resets the same fields as Disabled and differs only in setting active
            // true and stamping stateChangedAt with now.
            case Connecting:
                active = true;
                stateChangedAt = now;
                lastFailureTime = 0;
                failureCount = 0;
                callState = ServerModel.CallState.NONE;
                photo = null;
                lastCallTime = 0;
                backoffTime = 0;
                connectingSince = 0;
                openedSince = 0;
                lastActivityTime = 0;
                lastSeenTime = 0;
                tokenChunkIndex = 0;
                flags = 0;
                connected = false;
                inCall = false;
                encrypted = false;
                listening = false;
                break;
            // Dismissed keeps photo, connected, backoffTime and both connect timestamps. callState
            // is derived from its current value and CALLING rather than replaced.
            case Dismissed:
                active = true;
                stateChangedAt = 0;
                lastFailureTime = 0;
                failureCount = 0;
                // maxOf follows the enum order NONE < CALLING < ACCEPTED < OPENED, so NONE becomes
                // CALLING while ACCEPTED or OPENED stays.
                callState = ComparisonsKt.maxOf(callState, ServerModel.CallState.CALLING);
                lastCallTime = now;
                lastActivityTime = now;
                lastSeenTime = now;
                tokenChunkIndex = 0;
                flags = 0;
                inCall = false;
                encrypted = false;
                listening = true;
                break;
            // Idle stamps connectingSince and openedSince with now and drops photo and connected.
            case Idle:
                active = true;
                stateChangedAt = 0;
                lastFailureTime = 0;
                failureCount = 0;
                callState = ServerModel.CallState.NONE;
                photo = null;
                connected = false;
                lastCallTime = 0;
                backoffTime = 0;
                connectingSince = now;
                openedSince = now;
                lastActivityTime = 0;
                lastSeenTime = 0;
                tokenChunkIndex = 0;
                flags = 0;
                inCall = false;
                encrypted = false;
                listening = false;
                break;
            // Ringing leaves photo, connected, inCall and both connect timestamps as they were.
            case Ringing:
                active = true;
                stateChangedAt = 0;
                lastFailureTime = 0;
                failureCount = 0;
                callState = ComparisonsKt.maxOf(callState, ServerModel.CallState.CALLING);
                lastCallTime = 0;
                backoffTime = 0;
                lastActivityTime = now;
                lastSeenTime = 0;
                tokenChunkIndex = 0;
                flags = 0;
                encrypted = false;
                listening = false;
                break;
            // Talking is the only state that sets encrypted, and it raises callState to at least
            // ACCEPTED.
            case Talking:
                active = true;
                stateChangedAt = 0;
                lastFailureTime = 0;
                failureCount = 0;
                callState = ComparisonsKt.maxOf(callState, ServerModel.CallState.ACCEPTED);
                lastCallTime = 0;
                backoffTime = 0;
                lastActivityTime = now;
                lastSeenTime = now;
                tokenChunkIndex = 0;
                flags = 0;
                encrypted = true;
                listening = false;
                break;
            default:
                break;
        }
        // state is written last under the same write lock, so a reader holding the read lock sees
        // it together with the fields set for it.
        state = value;
        writeLock().unlock();
    }

    public ServerModel(
            int id, String alias, String hostname, int port, VemAddress vem, String password, String phone, boolean active) {
        // The reserve hostname is passed as empty, so each model stands for one address only.
        super(id, alias, hostname, "", port, vem.toString(), password, phone, active, (short) 0, 512);
        clientAddress = vem;
        // label and stateLock must be set before the setState call at the end, which logs with
        // label and locks stateLock.
        label = "ServerModel|" + id + "|" + hostname;
        stateLock = new ReentrantReadWriteLock();
        localAddress = new VemAddress(vem.vem, vem.group, vem.device, (short) 0, (byte) 0, 24);
        pendingPackets = new ConcurrentLinkedQueue<>();
        snapshotParts = new ConcurrentHashMap<>();
        // state starts as Disabled so it is never null. setState then runs the full reset for
        // Connecting when active is true, otherwise for Disabled, and overwrites active either
        // way.
        ConnectionState initialState = state = ConnectionState.Disabled;
        this.active = active;
        callState = CallState.NONE;
        cipherKey = new AtomicReference<>(null);
        nonce = new AtomicReference<>(null);
        setState(active ? ConnectionState.Connecting : initialState);
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * setState compares these values with maxOf, so their declaration order sets which states a
     * call can raise callState to.
     */
    public enum CallState {
        NONE, CALLING, ACCEPTED, OPENED
    }

    public enum ConnectionState {
        Disabled, Connecting, Dismissed, Idle, Ringing, Talking
    }
}
