/*
 * Runs one detect on the file named by the image system property, prints the result's JSON or the
 * error string, and keeps the test thread alive until either callback has set done.
 */
package pribelia.com.roborusfacesdk;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library as an app uses it: detect faces in the image given as -Dimage and print the result.
 * Run with the stand-in server started: mvn -q test -Dtest=DetectExample -Dimage=path/to/photo.png
 */
@RunWith(RobolectricTestRunner.class)
public class DetectExample {

    /**
     * Volatile so that the polling loop sees a write made by whichever thread runs the callback.
     */
    private volatile boolean done;

    @Test
    public void detect() throws Exception {
        PribeliaFaceClient.initWithApiKey(RuntimeEnvironment.getApplication(), "example-key");
        // Without -Dimage the property is null, and constructing the FileInputStream throws
        // NullPointerException before any request is made.
        PribeliaFaceClient.getInstance().detect(new FileInputStream(System.getProperty("image")), true, true, true,
                new PribeliaFaceClient.DetectCallback() {
                    @Override
                    public void onDetect(FaceResult faceResult) {
                        System.out.println(faceResult.toJSON());
                        done = true;
                    }

                    @Override
                    public void onError(String errorString) {
                        System.out.println("error: " + errorString);
                        done = true;
                    }
                });
        // There is no time limit here, unlike the test helper. Robolectric does not run
        // main-looper tasks by itself, so each pass idles the main looper to deliver anything
        // posted there.
        while (!done) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
