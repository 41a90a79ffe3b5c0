/*
 * Receives the outcome of a FileDeleteTask on the main thread.
 */
package com.valvoria.neffex;

public interface FileDeleteCallback {
    void onDeleted(boolean success);
}
