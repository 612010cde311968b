/*
 * A mutable one-field holder for the mode, with a setter but no getter.
 */
package model;

/** The bell's mode as spp hands it to Dart: {"mode":3}. */
public class ModeState {

    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
