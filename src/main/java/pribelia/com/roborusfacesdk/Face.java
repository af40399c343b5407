/*
 * One detected face: emotion, age and gender, with box corners x1,y1,x2,y2 set after construction.
 */
package pribelia.com.roborusfacesdk;

public class Face {
    public String emotion;
    public int age;
    public String gender;
    public int x1,y1,x2,y2;

    public Face(String emotion, int age, String gender) {
        this.emotion = emotion;
        this.age = age;
        this.gender = gender;
    }
}
