/*
 * A plain data holder with public fields and a fixed serialVersionUID for Java serialization.
 */
package com.valvoria.neffex;

import java.io.Serializable;

/**
 * One track of a playlist. path is a bundled asset file name, an http(s) URL or an absolute file
 * path; type is the track type string from the player's track types array.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String path;
    public String type;
}
