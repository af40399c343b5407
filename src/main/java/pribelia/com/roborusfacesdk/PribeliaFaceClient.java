/*
 * Uploads an image to a fixed HTTP endpoint as a multipart form carrying the stored API key, and
 * turns the JSON reply into a FaceResult for the caller. detect wraps the caller's DetectCallback
 * in a PostCallback and runs a SendPostRequest AsyncTask. Its doInBackground does the network call
 * off the main thread. Its onPostExecute then either reports the recorded error or parses the body
 * and hands it to the PostCallback, which builds the Face objects. initWithApiKey should run
 * before detect, because every request reads the shared static apiKey.
 */
package pribelia.com.roborusfacesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PribeliaFaceClient {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PribeliaFaceClient INSTANCE;
    private static Context context;
    /**
     * Stays null until initWithApiKey runs; string concatenation then writes the text null as the
     * api_key field.
     */
    private static String apiKey;
    private static String ENDPOINT = "http://api.example:8080/upload";

    /**
     * Stores the key in the static field that every later upload reads.
     */
    public static void initWithApiKey(Context context, String key) {
        apiKey = key;
    }

    public static PribeliaFaceClient getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PribeliaFaceClient();
        }
        return INSTANCE;
    }

    private PribeliaFaceClient() {}

    /**
     * Returns at once, and the outcome arrives later through callback.onDetect or callback.onError
     * from onPostExecute. A null callback is logged and no upload starts. The image stream is read
     * to its end in the background but is not closed here.
     */
    public void detect(InputStream image, boolean emotion, boolean age, boolean gender, final DetectCallback callback) {
        if (callback == null) {
            Log.e("Pribelia", "Empty callback");
            return;
        }

        SendPostRequest detectFaceRequest = new SendPostRequest(new PostCallback() {
            @Override
            public void onSuccess(JSONObject resultObj) {
                Log.d("Pribelia", "send post success");
                List<Face> listFace = new ArrayList<Face>();

                try {
                    // A missing key or a wrong type in any face throws JSONException, and the
                    // catch below turns it into callback.onError, so one malformed face drops the
                    // whole result.
                    JSONArray arrFace = resultObj.getJSONArray("faces");
                    for (int i=0; i<arrFace.length(); i++) {
                        JSONObject aObject = arrFace.getJSONObject(i);

                        Face aFace = new Face(
                                aObject.getString("emotion"),
                                aObject.getInt("age"),
                                aObject.getString("gender"));

                        aFace.x1 = aObject.getInt("x1");
                        aFace.y1 = aObject.getInt("y1");
                        aFace.x2 = aObject.getInt("x2");
                        aFace.y2 = aObject.getInt("y2");

                        listFace.add(aFace);
                    }
                    // toString(4) pretty-prints with four-space indentation, and this text is what
                    // FaceResult.toJSON returns.
                    FaceResult faceResult = new FaceResult(resultObj.toString(4));
                    faceResult.width = resultObj.getInt("width");
                    faceResult.height = resultObj.getInt("height");
                    faceResult.faces = listFace;

                    callback.onDetect(faceResult);
                } catch (Exception e) {
                    Log.e("Pribelia", e.toString());
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
        detectFaceRequest.execute(image);
    }

    /**
     * Narrow bridge between the task and detect: the task reports only a parsed JSONObject or an
     * error string.
     */
    private interface PostCallback {
        void onSuccess(JSONObject resultObj);
        void onError(String error);
    }

    /**
     * An AsyncTask executes only once, so detect creates a fresh instance per call. errorString is
     * written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work finishes.
     */
    private class SendPostRequest extends AsyncTask<InputStream, String, String> {

        private boolean mSucceed = true;
        private String errorString;
        private PostCallback callback;

        SendPostRequest(PostCallback cb) {
            callback = cb;
        }

        @Override
        protected String doInBackground(InputStream... images) {

            HttpURLConnection connection = null;
            DataOutputStream request = null;

            // Uses a random UUID so the boundary text is very unlikely to occur inside the image
            // bytes.
            String boundary = UUID.randomUUID().toString();
            String result = null;
            try {
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("charset", "utf-8");

                connection.setDoOutput(true);

                connection.setUseCaches(false);

                // Build the multipart body in memory so its length is known up front
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                request = new DataOutputStream(baos);
                // Body order: an api_key text part, then a file part named image.jpg holding the
                // raw bytes, then the closing boundary marked by its trailing dashes.
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"api_key\"\r\n\r\n");
                request.writeBytes(apiKey + "\r\n");
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n\r\n");
                InputStream is = images[0];
                byte[] buffer= new byte[8192];
                int read;
                // Copies in 8192-byte chunks until read returns -1, so the whole image sits in
                // memory before sending.
                while ((read = is.read(buffer)) != -1) {
                    request.write(buffer, 0, read);
                }
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--\r\n");
                request.flush();

                // size() counts every byte written through request, for example a 100000-byte
                // image plus the part headers. The header has to be set before getOutputStream
                // starts the request.
                connection.setRequestProperty("Content-Length", Integer.toString(request.size()));
                connection.getOutputStream().write(baos.toByteArray());

                //Get Response
                int responseCode = connection.getResponseCode();
                // Only 200 yields a body. 301, 302 and 307 record an error such as "302 error".
                // Any other code leaves result and errorString null, and the parse in
                // onPostExecute then fails into onError.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine strips line endings, so a newline is added back after each
                            // line.
                            sb.append(line + "\n");
                        }
                        br.close();
                        result = sb.toString();
                        break;
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case 307:
                        errorString=responseCode + " error";
                }

            } catch (ConnectException e) {
                Log.e("Pribelia", e.toString());
                errorString=e.toString();
            } catch (Exception e) {
                mSucceed = false;
                errorString=e.toString();
                Log.e("Pribelia", errorString);
            }
            finally {
                // Runs on success and on every caught failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {

            Log.d("Pribelia", "detecting");
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String result) {
            // A recorded error takes priority over the body. Otherwise a null or non-JSON body
            // reaches onError with the parse exception text.
            if (errorString != null && errorString.length() > 0) {
                callback.onError(errorString);
            } else {
                try {
                    JSONObject jObj = new JSONObject(result);
                    callback.onSuccess(jObj);
                } catch (Exception e) {
                    callback.onError(e.toString());
                }
            }
        }
    }

    /**
     * Implemented by callers of detect, and invoked from onPostExecute on the main thread.
     */
    public interface DetectCallback {
        void onDetect(FaceResult faceResult);
        void onError(String errorString);
    }
}
