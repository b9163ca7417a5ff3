/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no package registry serves.
 * It holds only what GameActivity calls and overrides. The native engine is not in this
 * repository and is not rebuilt: where SDL would start it with getArguments(), this logs that
 * command line under the tag "SDL".
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("SDL", "Engine arguments: " + String.join(" ", getArguments()));
  }

  /** The engine's command line; subclasses add their own arguments. */
  protected String[] getArguments() {
    return new String[0];
  }
}
