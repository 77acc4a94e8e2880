/*
 * Robolectric tests that drive the storage API end to end against CosServer, a local HTTP server,
 * after configuring TACApplication before each test. Tests start tasks, then wait through await or
 * idleUntil, which idle the main looper so that queued callbacks reach an Outcome. The server's
 * maps are then checked for stored bytes, headers and received parts. pausedAtPartTwo uses the
 * server's beforePart hook to hold part two back, so that a pause lands in the middle of an
 * upload.
 */
package com.tencent.tac.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, against the server stand-in; example() prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class TACStorageTest {

    private static final String BUCKET = "photos-1250000000";
    private static final String REGION = "ap-guangzhou";

    private CosServer server;
    private TACStorageReference root;
    private File large;

    // What an app does once at its start.
    @Before
    public void start() throws Exception {
        // The server is created once per JVM and its maps persist between tests, which is why
        // pausedAtPartTwo clears partsReceived.
        server = CosServer.shared();
        TACApplication.configure(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("storage", new JSONObject().put("bucket", BUCKET).put("region", REGION))
                .put("enableLogging", true));
        ((TACStorageOptions) TACApplication.options().sub("storage")).setCredentialProvider(
                new QCloudHttpRequest.Builder<String>().scheme("http").host(CosServer.signHost()).path("/sign").build());
        root = TACStorageService.getInstance().rootReference();
    }

    @Test
    public void example() throws Exception {
        TACStorageReference notes = TACStorageService.getInstance().referenceWithPath("/notes");
        TACStorageMetadata metadata = new TACStorageMetadata.Builder().addCustomMetadata("x-cos-meta-album", "trip").build();
        File file = file(100);
        print(notes.child("hello.txt").putData("hello".getBytes(), metadata));
        print(notes.child("small.bin").putFile(Uri.fromFile(file), metadata));
        print(notes.child("stream.txt").putStream(new ByteArrayInputStream("a stream".getBytes()), metadata));
        print(notes.child("large.bin").putFile(Uri.fromFile(file(3 << 20)), metadata));
        print(notes.child("large.bin").downloadToFile(Uri.fromFile(file)));
        print(notes.child("hello.txt").delete());
        // This runs after the delete, so it prints a NoSuchKey failure.
        print(notes.child("hello.txt").downloadToFile(Uri.fromFile(file)));
    }

    @Test
    public void instancesNeedALegalBucketAndARegion() {
        // The values are concatenated so that one assertion checks both the bucket and the region
        // set by configure.
        assertEquals(BUCKET + REGION, root.getBucket() + root.getRegion());
        assertEquals("ap-beijing", TACStorageService.getInstance("other-1250000000", "ap-beijing").getRegion());
        // A bucket without the hyphenated numeric suffix, or a null region, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TACStorageService.getInstance("other", REGION));
        assertThrows(IllegalArgumentException.class, () -> TACStorageService.getInstance("other-1", null));
    }

    @Test
    public void referencesWalkPaths() {
        TACStorageReference cat = root.child("albums/cat.png");
        assertEquals("cat.png", cat.getName());
        assertEquals("/albums", cat.parent().getPath());
        // A relative path's parent is "/", while root() below has the empty path.
        assertEquals("/", TACStorageService.getInstance().referenceWithPath("albums").parent().getPath());
        assertNull(root.parent());
        assertEquals("", cat.root().getPath());
    }

    @Test
    public void putDataFileAndStreamSendTheirBytesWithTheMetadata() throws Exception {
        Outcome outcome = await(root.child("d").putData("data".getBytes(), new TACStorageMetadata.Builder()
                .setCacheControl("no-cache").addCustomMetadata("x-cos-meta-a", "1").addCustomMetadata("x-cos-meta-a", "2").build()));
        // 4 is the length of "data"; the last progress snapshot reports the full total.
        assertEquals(4, last(outcome).getTotalByteCount());
        assertEquals("data", new String(stored("d")));
        assertEquals("no-cache", server.headers.get(BUCKET + "/d").getFirst("Cache-Control"));
        assertEquals(List.of("1", "2"), server.headers.get(BUCKET + "/d").get("x-cos-meta-a"));
        // 2 << 20 is 2,097,152 bytes; the null metadata is accepted.
        File file = file(2 << 20);
        await(root.child("f").putFile(Uri.fromFile(file), null));
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored("f"));
        // A URI that names no existing file throws at once, before any task exists.
        assertThrows(IllegalArgumentException.class, () -> root.putFile(Uri.parse("/none"), null));
        await(root.child("s").putStream(new ByteArrayInputStream("s".getBytes()), null));
        assertEquals("s", new String(stored("s")));
    }

    @Test
    public void downloadWritesTheObjectDeleteRemovesItAndErrorsCarryTheServersCode() throws Exception {
        // The object is seeded directly in the server's map, so the download needs no upload
        // first.
        server.objects.put(BUCKET + "/k", "kept".getBytes());
        File file = File.createTempFile("download", "");
        assertEquals(4, last(await(root.child("k").downloadToFile(Uri.fromFile(file)))).getBytesTransferred());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
        await(root.child("k").delete());
        QCloudServiceException error = error(root.child("k").downloadToFile(Uri.fromFile(file)));
        // The code and message come from the server's XML error body, and a request id is expected
        // as well.
        assertEquals("NoSuchKey No object /k", error.getErrorCode() + " " + error.getErrorMessage());
        assertNotNull(error.getRequestId());
    }

    @Test
    public void removedListenersHearNothingAndACancelledTaskFails() throws Exception {
        Outcome removed = new Outcome();
        TACStorageUploadTask task = root.child("q").putData("q".getBytes(), null).addResultListener(removed);
        // Both listener kinds are added and then removed before the main looper is idled, so no
        // callback may reach removed.
        task.addProgressListener(removed).removeResultListener(removed).removeProgressListener(removed);
        TACStorageUploadTask other = root.child("q").putData("q".getBytes(), null).addResultListener(removed);
        other.removeAllListeners();
        await(task);
        // other has no listener left, so its end is detected through its HTTP task; the extra idle
        // then runs any callbacks still queued.
        idleUntil(() -> other.getHttpTask().getResult() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, removed.results + removed.progress.size());

        // 4 << 20 is 4,194,304 bytes. The cancel comes right after creation, yet the failure must
        // still reach the listener that await adds later.
        TACStorageUploadTask cancelled = root.child("c").putData(new byte[4 << 20], null);
        cancelled.cancel();
        assertTrue(await(cancelled).failure.getError() instanceof QCloudClientException);
    }

    @Test
    public void requestsSignedWithAnAppsOwnKeysMustMatch() throws Exception {
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        // This signs with a permanent key pair given in code, in place of the sign request.
        options.setCredentialProvider(() -> new QCloudCredentials(CosServer.SECRET_ID, CosServer.SECRET_KEY, null));
        assertNull(await(putIn("own-1250000000")).failure);
        options.setCredentialProvider(() -> new QCloudCredentials(CosServer.SECRET_ID, "wrong", null));
        assertEquals("SignatureDoesNotMatch", error(putIn("wrong-1250000000")).getErrorCode());
        // The cast selects the provider overload for null.
        options.setCredentialProvider((QCloudCredentialProvider) null);
        // With no provider the request goes unsigned, and the server answers AccessDenied.
        assertEquals("AccessDenied", error(putIn("unsigned-1250000000")).getErrorCode());
    }

    @Test
    public void aLargeFileGoesUpInPartsAndComesBackWhole() throws Exception {
        // 5 << 19 is 2,621,440 bytes: three parts of at most 1,048,576 bytes.
        File file = file(5 << 19);
        File copy = File.createTempFile("copy", "");
        // The last progress snapshot must count every byte of the file.
        assertEquals(file.length(), last(await(root.child("l").putFile(Uri.fromFile(file), null))).getBytesTransferred());
        await(root.child("l").downloadToFile(Uri.fromFile(copy)));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aPausedUploadResumesWithTheMissingPartsOnly() throws Exception {
        Outcome outcome = new Outcome();
        // On resume, the upload lists what the server holds and sends only the parts still
        // missing.
        pausedAtPartTwo(outcome).resume();
        idleUntil(() -> outcome.results > 0);
        assertEachPartSentOnce(outcome);
    }

    @Test
    public void putFileWithTheUploadIdOfAnUnfinishedUploadCompletesIt() throws Exception {
        Outcome outcome = new Outcome();
        pausedAtPartTwo(outcome);
        // The last progress snapshot carries the id of the unfinished upload.
        String uploadId = last(outcome).getUploadId();
        // A new task given that id finishes the upload, while the paused task is left as it is.
        assertEachPartSentOnce(await(root.child("p").putFile(Uri.fromFile(large), null, uploadId)));
        // Completion removed the upload from the server, so reusing its id fails with
        // NoSuchUpload.
        assertEquals("NoSuchUpload", error(root.child("p").putFile(Uri.fromFile(large), null, uploadId)).getErrorCode());
    }

    // Pauses a three-part upload while the server holds part two back.
    private TACStorageUploadTask pausedAtPartTwo(Outcome outcome) throws Exception {
        Semaphore atPartTwo = new Semaphore(0);
        Semaphore released = new Semaphore(0);
        server.partsReceived.clear();
        // The hook runs on the server's thread before part two's body is read, and blocks there
        // until released.
        server.beforePart = number -> {
            if (number == 2) {
                atPartTwo.release();
                released.acquireUninterruptibly();
            }
        };
        large = file(5 << 19);
        TACStorageUploadTask task = root.child("p").putFile(Uri.fromFile(large), null);
        task.addProgressListener(outcome).addResultListener(outcome);
        // The wait also stops if the upload ends early, so that a failure shows in the assertion
        // below rather than as a ten-second timeout.
        idleUntil(() -> atPartTwo.tryAcquire() || outcome.results > 0);
        task.pause();
        // The hook is reset before the release, so parts sent after a resume are not held.
        server.beforePart = number -> { };
        released.release();
        // This gives the released exchange time to finish before the main looper is idled and
        // checked for a result.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // A paused task must not have reported success or failure.
        assertEquals(0, outcome.results);
        return task;
    }

    private void assertEachPartSentOnce(Outcome outcome) throws Exception {
        assertNull(outcome.failure);
        // Each part must be recorded once and in order: part one is not resent, and the part two
        // cut off by the pause does not count.
        assertEquals(List.of(1, 2, 3), server.partsReceived);
        assertArrayEquals(Files.readAllBytes(large.toPath()), stored("p"));
    }

    private byte[] stored(String name) {
        // Keys are the bucket followed by the object's path, which begins with "/".
        return server.objects.get(BUCKET + "/" + name);
    }

    private TACStorageUploadTask putIn(String bucket) {
        return TACStorageService.getInstance(bucket, REGION).rootReference().child("a").putData("a".getBytes(), null);
    }

    private static QCloudServiceException error(TACStorageTask<?> task) throws Exception {
        // This needs a failed task whose error is a server exception; a success gives
        // NullPointerException, and a client error gives ClassCastException.
        return (QCloudServiceException) await(task).failure.getError();
    }

    private static TACStorageTaskSnapshot last(Outcome outcome) {
        return outcome.progress.get(outcome.progress.size() - 1);
    }

    private static File file(int length) throws Exception {
        byte[] data = new byte[length];
        // The generator is seeded with the length, so files of equal length hold equal bytes.
        new Random(length).nextBytes(data);
        File file = File.createTempFile("upload", "");
        Files.write(file.toPath(), data);
        return file;
    }

    private static void print(TACStorageTask<?> task) throws Exception {
        Outcome outcome = await(task);
        System.out.println(task.getClass().getSimpleName() + " " + task.getReference().getPath() + ": "
                + (outcome.failure == null ? "done" : outcome.failure.getError()));
    }

    // Adds listeners as an app does once it has the task, and idles the main looper for the result.
    private static Outcome await(TACStorageTask<?> task) throws Exception {
        Outcome outcome = new Outcome();
        task.addProgressListener(outcome).addResultListener(outcome);
        // results counts successes and failures alike, so this returns on either.
        idleUntil(() -> outcome.results > 0);
        return outcome;
    }

    private static void idleUntil(BooleanSupplier condition) throws Exception {
        // Polls every 5 ms for up to 10 s, idling the main looper each time so that its queued
        // callbacks run.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static class Outcome implements StorageResultListener<TACStorageTaskSnapshot>,
            StorageProgressListener<TACStorageTaskSnapshot> {
        final List<TACStorageTaskSnapshot> progress = new ArrayList<>();
        /**
         * Holds the latest failure snapshot; it is null until one arrives.
         */
        TACStorageTaskSnapshot failure;
        int results;

        @Override
        public void onSuccess(TACStorageTaskSnapshot result) {
            results++;
        }

        @Override
        public void onFailure(TACStorageTaskSnapshot result) {
            failure = result;
            results++;
        }

        @Override
        public void onProgress(TACStorageTaskSnapshot snapshot) {
            progress.add(snapshot);
        }
    }
}
