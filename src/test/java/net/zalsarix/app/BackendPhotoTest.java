/*
 * Tests BackendPhoto against a MockWebServer. Each test queues one canned reply, calls the
 * backend, waits on the callback's reply queue and then parses the recorded multipart request to
 * check field and file parts. The tests check resizing of large photos, pass-through of small
 * ones, upload names and how bad replies and HTTP errors reach onError. The upload counter is
 * reset before each test, so every expected name starts at Upload1.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendPhotoTest {

    /**
     * Gives each test fresh files, deleted after it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serves queued replies in order, one per request, and records each request for takeRequest.
     */
    private final MockWebServer server = new MockWebServer();

    // "result: ..." or "error: ..." as the callback got it
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    /**
     * Turns both callback paths into strings so a test can compare them with one assertEquals.
     */
    private final BackendCallback callback = new BackendCallback() {
        @Override
        public void onResult(Object result) { replies.add("result: " + result); }

        @Override
        public void onError(String message) { replies.add("error: " + message); }
    };

    @Before
    public void start() throws Exception {
        server.start();
        // Fixes the counter so the first upload name is predictable.
        BackendPhoto.resetUploadNumber(1);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Writes a black JPEG of the given size into the temporary folder.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Sends one upload with field album=7 and the file as part "photo". It waits up to 10 seconds
     * for the callback; on a timeout poll gives null, so the assertion fails instead of hanging.
     */
    private String upload(BackendPhoto backend, File file, String reply) throws Exception {
        server.enqueue(new MockResponse().setBody(reply));
        Multimap<String, String> form = ArrayListMultimap.create();
        form.put("album", "7");
        HashMap<String, File> files = new HashMap<>();
        files.put("photo", file);
        backend.call(server.url("/upload").toString(), "Test", form, files, callback);
        return replies.poll(10, TimeUnit.SECONDS);
    }

    // the parts of the recorded multipart request
    private MultipartReader parts(RecordedRequest request) throws Exception {
        // The boundary is whatever follows "boundary=" in the request's Content-Type header.
        return new MultipartReader(request.getBody(), request.getHeader("Content-Type").replaceFirst(".*boundary=", ""));
    }

    @Test
    public void largePhotoIsResizedAndUploadedWithFields() throws Exception {
        BackendPhoto backend = new BackendPhoto(App.getAppContext());
        File big = jpeg("big.jpg", 4000, 1500);
        // The file name comes from fileId in the JSON reply, not from the raw body.
        assertEquals("result: Upload1_2021100745.jpg", upload(backend, big, "{\"success\":true,\"fileId\":\"Upload1_2021100745.jpg\"}"));

        MultipartReader reader = parts(server.takeRequest());
        MultipartReader.Part field = reader.nextPart();
        assertEquals("form-data; name=\"album\"", field.headers().get("Content-Disposition"));
        assertEquals("7", field.body().readUtf8());
        MultipartReader.Part photo = reader.nextPart();
        assertEquals("form-data; name=\"photo\"; filename=\"Upload1_2021100745.jpg\"", photo.headers().get("Content-Disposition"));
        assertEquals("image/jpeg", photo.headers().get("Content-Type"));
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photo.body().readByteArray()));
        // 4000 x 1500 scaled by 2048/4000 = 0.512 gives 2048 x 768, keeping the aspect ratio.
        assertEquals(2048, sent.getWidth());
        assertEquals(768, sent.getHeight());

        // The resized copy goes to the cache dir with a resized_ prefix, while the original stays;
        // cleanCachedFiles then deletes the copy.
        File[] resized = App.getAppContext().getCacheDir().listFiles((dir, name) -> name.startsWith("resized_"));
        assertEquals(1, resized.length);
        assertTrue(big.isFile());
        backend.cleanCachedFiles();
        assertFalse(resized[0].exists());
    }

    @Test
    public void largePhotosWithOneNameInTwoFoldersAreBothUploaded() throws Exception {
        File wide = jpeg("big.jpg", 4000, 1500);
        File square = new File(folder.newFolder("other"), "big.jpg");
        ImageIO.write(new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", square);
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"fileId\":\"1\"}"));
        new BackendPhoto(App.getAppContext()).call(server.url("/upload").toString(), "Test", null, new HashMap<>(Map.of("wide", wide, "square", square)), callback);
        assertEquals("result: 1", replies.poll(10, TimeUnit.SECONDS));

        MultipartReader reader = parts(server.takeRequest());
        int heights = 0;
        // Part order follows HashMap order, so the test sums heights: 768 from the 4000 x 1500
        // image plus 2048 from the 3000 x 3000 one.
        for (int n = 0; n < 2; n++) heights += ImageIO.read(new ByteArrayInputStream(reader.nextPart().body().readByteArray())).getHeight();
        assertEquals(768 + 2048, heights);
    }

    @Test
    public void smallPhotoIsUploadedAsItIs() throws Exception {
        File small = jpeg("small.jpg", 640, 480);
        assertEquals("result: 42", upload(new BackendPhoto(App.getAppContext()), small, "{\"success\":true,\"fileId\":\"42\"}"));

        MultipartReader reader = parts(server.takeRequest());
        reader.nextPart();
        MultipartReader.Part photo = reader.nextPart();
        assertTrue(photo.headers().get("Content-Disposition").endsWith("filename=\"Upload1_2021100745.jpg\""));
        // A photo within the bounds is sent byte for byte, under the same upload name.
        assertArrayEquals(Files.readAllBytes(small.toPath()), photo.body().readByteArray());
    }

    @Test
    public void badRepliesReachCallbackAsErrors() throws Exception {
        BackendPhoto backend = new BackendPhoto(App.getAppContext());
        File small = jpeg("small.jpg", 10, 10);
        // Each reply shape gets its own error text from parsing, and reaches onError through
        // Backend's catch.
        assertEquals("error: Empty json {}", upload(backend, small, "{}"));
        assertEquals("error: No success status", upload(backend, small, "{\"fileId\":\"1\"}"));
        assertEquals("error: Success == false", upload(backend, small, "{\"success\":false}"));
        assertEquals("error: No fileId", upload(backend, small, "{\"success\":true}"));

        // A good JSON body still fails, because the status is checked before parsing.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"success\":true,\"fileId\":\"1\"}"));
        backend.call(server.url("/upload").toString(), "Test", null, new HashMap<>(Map.of("photo", small)), callback);
        assertEquals("error: HTTP 500", replies.poll(10, TimeUnit.SECONDS));
    }
}
