/*
 * Opens the launcher as an activity and prints its visible views in layout order. Buttons print
 * with their text and enabled state, other text views as their text, and spinners as their
 * selected item in angle brackets, recursing into groups.
 */
package com.renlenor.hotd2evolved;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens the launcher as Android does and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launcher() {
    DataActivity launcher = Robolectric.buildActivity(DataActivity.class).setup().get();
    print(launcher.getWindow().getDecorView());
  }

  private static void print(View view) {
    // A view that is not visible is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) return;
    // This is checked before TextView because Button extends it, so switches print as buttons too.
    if (view instanceof Button) {
      System.out.println("[" + ((Button) view).getText() + "] "
          + (view.isEnabled() ? "enabled" : "disabled"));
    } else if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof Spinner) {
      System.out.println("< " + ((Spinner) view).getSelectedItem() + " >");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
