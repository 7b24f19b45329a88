/*
 * Drives the StorageManagerImpl that Registry.storageManager holds, with Robolectric's
 * SharedPreferences and a Room database. The manager writes in the background, so each test makes
 * a call and then polls with waitUntil. Flows are read once each through first(). The tests cover
 * server profiles and their stored keys, messages and bookmarks, visitors and their photo files,
 * preference flags, upgrading a hand-built version-1 database, and fetching and caching skin
 * images from a MockWebServer.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import app.data.settings.Message;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.SettingsStore;
import app.data.settings.Visitor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage jobs of issue 5, through the StorageManagerImpl that Application puts into
 * Registry.storageManager, with real SharedPreferences and Room.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerImplTest {
    private SettingsStore store;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = Registry.storageManager;
        // The casts to StorageManagerImpl in later tests rely on this check.
        assertTrue(store instanceof StorageManagerImpl);
    }

    /**
     * Checks the condition up to 400 times with 25 ms sleeps, about ten seconds, then fails with
     * the given description.
     */
    private static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for: " + what);
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(Flow<T> flow) {
        try {
            return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> FlowKt.first(flow, continuation));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void serverProfileIsSavedEnabledKeyedAndRemoved() {
        store.addServer(new ServerProfile(0, "Home", "127.0.0.1", "", 5000, "1-2-3-4-5", "secret12",
                "+79001234567", true, (short) 0));
        // addServer completes later, so the profile is read only once getServer(0) stops returning
        // null.
        waitUntil("profile 0 stored", () -> store.getServer(0) != null);
        ServerProfile stored = store.getServer(0);
        assertEquals("Home", stored.alias);
        assertEquals("127.0.0.1", stored.hostname);
        assertEquals(5000, stored.port);
        assertEquals("1-2-3-4-5", stored.login);
        assertEquals("secret12", stored.password);
        assertEquals("+79001234567", stored.phone);
        // A saved profile starts disabled until it is enabled.
        assertFalse(stored.enabled);
        assertEquals(1, store.getServers().size());
        // A profile id that was never saved gives null from getServer.
        assertNull(store.getServer(1));
        // Saving tells the network manager that the credentials changed.
        waitUntil("network manager knows profile 0",
                () -> Registry.networkManager.getProfiles().stream().anyMatch(p -> p.id == 0));

        store.enableServer(0);
        waitUntil("profile 0 enabled", () -> store.getServer(0).enabled);
        store.disableServer(0);
        waitUntil("profile 0 disabled", () -> !store.getServer(0).enabled);

        // The key is stored per profile id; a profile with no key reads back 0.
        store.setServerKey(0, 48879);
        waitUntil("panel random stored", () -> store.getServerKey(0) == 48879);
        assertEquals(0, store.getServerKey(1));

        store.removeServer(0);
        waitUntil("profile 0 removed", () -> store.getServer(0) == null);
        assertTrue(store.getServers().isEmpty());
        // Removing the profile also resets its key to 0.
        assertEquals(0, store.getServerKey(0));
        waitUntil("network manager dropped profile 0",
                () -> Registry.networkManager.getProfiles().stream().noneMatch(p -> p.id == 0));
    }

    @Test
    public void messagesAreListedNewestFirstBookmarkedAndDeleted() {
        store.saveMessage(new Message(1, "Door 1", "2026.12.16 19:00", "Zmlyc3Q", Message.MessageType.Text, false));
        // Waiting for each save before the next one fixes their order, so the second message is
        // listed first below.
        waitUntil("first message", () -> first(store.getMessages()).size() == 1);
        store.saveMessage(new Message(2, "Door 2", "2026.12.16 19:01", "c2Vjb25k", Message.MessageType.Text, false));
        waitUntil("second message", () -> first(store.getMessages()).size() == 2);

        List<Message> all = first(store.getMessages());
        assertEquals("c2Vjb25k", all.get(0).text);
        assertEquals("Zmlyc3Q", all.get(1).text);
        assertEquals("Door 2", all.get(0).address);
        assertEquals(Message.MessageType.Text, all.get(0).type);
        assertTrue(first(store.getBookmarkedMessages()).isEmpty());

        // Ids are taken from the stored list and not from the 1 and 2 passed in, so later calls
        // use whatever ids storage assigned.
        Message older = all.get(1);
        store.setBookmarked(older.id, true);
        waitUntil("bookmark", () -> first(store.getBookmarkedMessages()).size() == 1);
        Message bookmarked = first(store.getBookmarkedMessages()).get(0);
        assertEquals(older.id, bookmarked.id);
        // The bookmarked flow holds only that message, with its flag set.
        assertTrue(bookmarked.bookmarked);
        store.setBookmarked(older.id, false);
        waitUntil("unbookmark", () -> first(store.getBookmarkedMessages()).isEmpty());

        store.deleteMessage(all.get(0).id);
        waitUntil("delete one", () -> first(store.getMessages()).size() == 1);
        // Deleting the newest message leaves only the older one.
        assertEquals(older.id, first(store.getMessages()).get(0).id);

        store.clearMessages();
        waitUntil("delete all", () -> first(store.getMessages()).isEmpty());
    }

    @Test
    public void visitorIsSavedWithItsPhotoNewestFirst() {
        // A few bytes given as the photo; the same bytes must come back from storage.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        store.saveVisitor(new Visitor(0, "10.0.0.5", "2026.12.16 19:00", Visitor.Outcome.Accepted, "Unknown", photo));
        waitUntil("visitor stored", () -> first(store.observeRecords()).size() == 1);
        // The photo is written to the app's files directory under a name built from the visitor's
        // address and date.
        File photoFile = new File(context.getFilesDir(), "visitor_10.0.0.5_2026.12.16 19:00.png");
        assertTrue(photoFile.exists());

        Visitor visitor = first(store.observeRecords()).get(0);
        assertEquals("10.0.0.5", visitor.getAddress());
        assertEquals(Visitor.Outcome.Accepted, visitor.getType());
        assertArrayEquals(photo, visitor.getPhoto());

        // Two saves launched at once have no order between them (newest first means highest id).
        store.saveVisitor(new Visitor(0, "10.0.0.7", "2026.12.16 19:06", Visitor.Outcome.Dismissed, "Unknown", null));
        waitUntil("two visitors", () -> first(store.observeRecords()).size() == 2);
        List<Visitor> two = first(store.observeRecords());
        assertEquals(Visitor.Outcome.Dismissed, two.get(0).getType());
        assertEquals(Visitor.Outcome.Accepted, two.get(1).getType());
        // A visitor saved without a photo reads back with a null photo.
        assertNull(two.get(0).getPhoto());
        store.clearVisitors();
        waitUntil("all visitors deleted", () -> first(store.observeRecords()).isEmpty());
    }

    @Test
    public void versionAndWhFlagKeepKeysOfTheirOwn() {
        // Application.onCreate hands the version to setVersion, which writes it on the IO scope.
        waitUntil("version stored", () -> !AppPreferences.preferences.getString("VERSION", "").isEmpty());
        assertEquals("1.0.1-dev10", AppPreferences.preferences.getString("VERSION", ""));
        // No token has been set in this test, so the stored token reads as an empty string.
        assertEquals("", store.getFcmToken());

        // The W/H checkbox and the notifications flag are separate keys.
        store.setNotificationsEnabled(false);
        // Each flag is written in the background, so both are awaited together before one of them
        // is changed back.
        store.setWHRelationChangeAllowed(true);
        waitUntil("flags written", () -> store.isWHRelationChangeAllowed() && !store.isNotificationsEnabled());
        store.setWHRelationChangeAllowed(false);
        waitUntil("W/H flag cleared", () -> !store.isWHRelationChangeAllowed());
        // Clearing the W/H flag leaves the notifications flag false.
        assertFalse(store.isNotificationsEnabled());
    }

    @Test
    public void migrationFromVersionOneKeepsMessagesAndAddsMsgId() throws Exception {
        StorageManagerImpl impl = (StorageManagerImpl) store;
        // The database file is written by hand below, before the manager's first access, so that
        // access finds a version-1 file.
        assertFalse("the app must not have opened its database yet", impl.getDatabase().isOpen());
        File file = context.getDatabasePath(impl.getDatabaseName());
        file.getParentFile().mkdirs();
        // The version-1 schema: Message has no msgId column and Visitor has no photo column.
        // Room's master table holds an identity hash.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, `text` TEXT NOT NULL, `type` INTEGER NOT NULL, `bookmarked` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        v1.execSQL("CREATE TABLE IF NOT EXISTS `Visitor` (`address` TEXT NOT NULL, `date` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        v1.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        v1.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(?, ?)", new Object[]{42, "version-1"});
        v1.execSQL("INSERT INTO Message (address, date, text, type, bookmarked) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"Door 1", "2025.01.01 10:00", "b2xk", 0, 1});
        // user_version is set to 1, so Room's next open has to upgrade from version 1.
        v1.setVersion(1);
        v1.close();

        // This first read opens the database and upgrades it. The one row survives with its text,
        // and its stored 1 reads back as bookmarked.
        List<Message> migrated = first(store.getMessages());
        assertEquals(1, migrated.size());
        assertEquals("b2xk", migrated.get(0).text);
        assertTrue(migrated.get(0).bookmarked);
        // After the upgrade the open database reports version 2.
        assertEquals(2, impl.getDatabase().getOpenHelper().getReadableDatabase().getVersion());

        // A save after the upgrade still works and the list grows to two.
        store.saveMessage(new Message(9, "Door 2", "2025.01.02 10:00", "bmV3", Message.MessageType.Text, false));
        waitUntil("message saved after migration", () -> first(store.getMessages()).size() == 2);
    }

    @Test
    public void skinImageIsDownloadedOnceThenServedFromCache() throws Exception {
        MockWebServer server = new MockWebServer();
        byte[] image = {1, 2, 3, 4, 5};
        // Three answers are served in this order: 404, the image, then 404 again. The last one
        // serves the second lookup's .jpg request.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            StorageManagerImpl impl = (StorageManagerImpl) store;
            // Image URLs are resolved against the mock server's /skin/ path.
            impl.setImageBaseUrl(server.url("/skin/").toString());
            List<Uri> results = new CopyOnWriteArrayList<>();
            store.getImage(0, uri -> {
                // A null answer is recorded as Uri.EMPTY.
                results.add(uri == null ? Uri.EMPTY : uri);
                return kotlin.Unit.INSTANCE;
            });
            waitUntil("image downloaded", () -> results.size() == 1);
            // The missing .jpg is passed over, then the .jpeg is fetched, cached and reported alone.
            File cached = new File(results.get(0).getPath());
            assertEquals("0.jpeg", cached.getName());
            assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
            // takeRequest returns requests in arrival order: .jpg first, then .jpeg.
            assertEquals("/skin/0.jpg", server.takeRequest().getPath());
            assertEquals("/skin/0.jpeg", server.takeRequest().getPath());

            store.getImage(0, uri -> {
                results.add(uri);
                return kotlin.Unit.INSTANCE;
            });
            // The second lookup answers with the same cached file path.
            waitUntil("image from cache", () -> results.size() == 2);
            assertEquals(cached.getPath(), results.get(1).getPath());
            // The second lookup asks only for the missing .jpg; the cached .jpeg is not fetched again.
            assertEquals("/skin/0.jpg", server.takeRequest().getPath());
            // Two requests from the first lookup plus one from the second make three in all.
            assertEquals(3, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void skinImageLookupAnswersNullOnceWhenNoFormatCanBeHad() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 3; i++) {
            // Three 404s, one for each format the lookup tries.
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        server.start();
        ((StorageManagerImpl) store).setImageBaseUrl(server.url("/skin/").toString());
        // Each answer records how many formats had been asked for when it came; -1 for a non-null one.
        List<Integer> answers = new CopyOnWriteArrayList<>();
        kotlin.jvm.functions.Function1<Uri, kotlin.Unit> onResult = uri -> {
            // A null answer records the server's request count at that moment, so a single answer
            // of 3 shows all three formats were tried before null came back.
            answers.add(uri == null ? server.getRequestCount() : -1);
            return kotlin.Unit.INSTANCE;
        };
        store.getImage(0, onResult);
        waitUntil("answer", () -> !answers.isEmpty());
        assertEquals(3, (int) answers.get(0));

        // With the server gone the lookup fails at once and still answers null.
        server.shutdown();
        // With the server shut down, its request count stays at 3, which is what this second null
        // answer records.
        store.getImage(0, onResult);
        waitUntil("answer without a server", () -> answers.size() == 2);
        // Exactly two answers in total, one null per lookup.
        assertEquals(List.of(3, 3), answers);
    }
}
