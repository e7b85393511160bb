/*
 * Callback receiving a name string when a dialog closes.
 */
package com.inqbarna.citypass.interfaces;

public interface OnDialogCloseListener {
  public void onDialogClosed(String newName);
}
