/*
 * Callback that gets each received payload as a spaceless hex string.
 */
package com.garmetra.asreaderdesktoplite.asreaderdesktoplitelib;

public interface IAsReaderListener{

     void onDataReceived(String data);
}
