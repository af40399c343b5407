/*
 * Drives PribeliaFaceClient.detect against a local FaceServer started once on port 8080. The
 * detect helper turns the asynchronous callbacks into a return value: a FaceResult, an error
 * String, or null if nothing arrives in time. The png helper builds blank images whose width and
 * height the server reads back. Sizes in a result therefore show whether the uploaded bytes
 * arrived whole, while the face fields come from stubs/faces.json.
 */
package pribelia.com.roborusfacesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.FaceServer;

@RunWith(RobolectricTestRunner.class)
public class PribeliaFaceClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The face assertions below depend on this file holding two faces. The first is happy,
        // aged 31, female, with a box from (12,10) to (52,58). The path is resolved against the
        // working directory.
        FaceServer.main(new String[] {"8080", "stubs/faces.json"});
    }

    /** Detects on the upload as an app does; returns the FaceResult or the error string. */
    private static Object detect(InputStream upload) throws InterruptedException {
        // A one-element array because the anonymous callback cannot assign a local variable; null
        // means no answer yet.
        final Object[] answer = new Object[1];
        PribeliaFaceClient.initWithApiKey(RuntimeEnvironment.getApplication(), "test-key");
        PribeliaFaceClient.getInstance().detect(upload, true, true, true,
                new PribeliaFaceClient.DetectCallback() {
                    @Override
                    public void onDetect(FaceResult faceResult) {
                        answer[0] = faceResult;
                    }

                    @Override
                    public void onError(String errorString) {
                        answer[0] = errorString;
                    }
                });
        // At most 200 rounds of 50 ms, about 10 seconds. On timeout the helper returns null, so a
        // FaceResult cast yields null and the first field access fails, and an instanceof check
        // fails with "got null".
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The pixels are all black; only the encoded width and height matter to the server.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void detectReturnsImageSizeAndFaces() throws Exception {
        // The server measures the decoded upload, so 120 and 80 here can only come from the PNG
        // bytes reaching it intact.
        FaceResult result = (FaceResult) detect(new ByteArrayInputStream(png(120, 80)));

        assertEquals(120, result.width);
        assertEquals(80, result.height);
        assertEquals(2, result.faces.size());
        Face first = result.faces.get(0);
        assertEquals("happy", first.emotion);
        assertEquals(31, first.age);
        assertEquals("female", first.gender);
        assertEquals(12, first.x1);
        assertEquals(10, first.y1);
        assertEquals(52, first.x2);
        assertEquals(58, first.y2);
        assertEquals("male", result.faces.get(1).gender);
        // Serialised output must contain the quoted word neutral, which comes from faces.json
        // rather than from the image.
        assertTrue(result.toJSON().contains("\"neutral\""));
    }

    @Test
    public void uploadThatIsNoImageReachesOnError() throws Exception {
        // ImageIO cannot decode these bytes, so the server answers 400, and the client must report
        // that through onError.
        Object answer = detect(new ByteArrayInputStream("not an image".getBytes("UTF-8")));

        assertTrue("expected an error, got " + answer, answer instanceof String);
    }

    @Test
    public void streamThatReportsLessThanItHoldsIsUploadedWhole() throws Exception {
        byte[] bytes = png(120, 80);

        // SequenceInputStream.available() reports only the current substream, 40 bytes here. An
        // upload sized by available() would send a cut-off PNG that the server cannot read.
        Object answer = detect(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 40),
                new ByteArrayInputStream(bytes, 40, bytes.length - 40)));

        assertEquals(80, ((FaceResult) answer).height);
    }

    @Test
    public void answerWithoutFaceFieldsReachesOnError() throws Exception {
        // This server answers with one face object that has none of its fields, while width and
        // height are still present. The client must treat that as an error rather than fill in
        // defaults.
        Path faces = Files.createTempFile("faces", ".json");
        Files.write(faces, "[{}]".getBytes("UTF-8"));
        FaceServer.main(new String[] {"8081", faces.toString()});
        System.setProperty("http.proxyPort", "8081");
        try {
            Object answer = detect(new ByteArrayInputStream(png(2, 2)));

            assertTrue("expected an error, got " + answer, answer instanceof String);
        } finally {
            // Restores 8080, the port startServer used, even when the assertion fails, so later
            // tests do not stay on the 8081 server.
            System.setProperty("http.proxyPort", "8080");
        }
    }
}
