/*
 * Detection result: image width and height, the parsed faces, and the response JSON text returned
 * by toJSON.
 */
package pribelia.com.roborusfacesdk;

import java.util.List;

public class FaceResult {
    public int width,height;
    public List<Face> faces;
    private String strJSON;

    public String toJSON() {
        return strJSON;
    }

    public FaceResult(String json) {
        this.strJSON = json;
    }
}
