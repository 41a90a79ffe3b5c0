/*
 * Holds the entry URLs that PlaylistLoader collects and hands to onResult.
 */
package com.valvoria.neffex;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a remote playlist, in playlist order, as absolute URLs.
 */
public class PlaylistResult {
    public List<String> urls = new ArrayList<String>();
}
