/*
 * An immutable index-and-name pair with no getters, so only its field names shape the JSON.
 */
package model;

/** A sound file on the bell, as get_alarm_file_list hands it to Dart: {"index":1,"name":"BELL1.MP3"}. */
public class FileEntry {

    private final int index;
    private final String name;

    public FileEntry(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
