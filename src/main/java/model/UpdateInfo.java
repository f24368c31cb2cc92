/*
 * Holds an update's version label, its download URL and its release note text.
 */
package model;

public class UpdateInfo {
    public final String version;
    public final String url;
    public final String note;

    public UpdateInfo(String version, String url, String note) {
        this.version = version;
        this.url = url;
        this.note = note;
    }
}
