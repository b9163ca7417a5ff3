/*
 * Stand-in for the native engine's entry point behind GameActivity.nativeRequestControl, which
 * lives in the engine library that is not in this repository: a Robolectric shadow that logs each
 * requested control under the tag "SDL" instead of throwing UnsatisfiedLinkError.
 */
package com.renlenor.hotd2evolved;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
  @Implementation
  protected static void nativeRequestControl(int control) {
    Log.i("SDL", "Control requested: " + control);
  }
}
