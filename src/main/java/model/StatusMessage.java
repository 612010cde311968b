/*
 * An immutable code-and-status pair with no getters; its field names become the JSON keys.
 */
package model;

/** A message of the serial link as status_spp hands it to Dart: {"code":1,"status":"connected"}. */
public class StatusMessage {

    private final int code;
    private final String status;

    public StatusMessage(int code, String status) {
        this.code = code;
        this.status = status;
    }
}
