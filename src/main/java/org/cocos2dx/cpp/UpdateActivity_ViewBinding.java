/*
 * Links UpdateActivity's tipText and downloadProgress fields to the views qrCodeText and
 * progressBar, searching the window's decor view unless another root view is given. unbind sets
 * both fields back to null and can succeed only once.
 */
package org.cocos2dx.cpp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.roland.rdec.R;

public class UpdateActivity_ViewBinding implements Unbinder {
  private UpdateActivity target;

  @UiThread
  public UpdateActivity_ViewBinding(UpdateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpdateActivity_ViewBinding(UpdateActivity target, View source) {
    this.target = target;

    // The lookup throws if the view is missing or is not of the requested type, naming the field
    // in the message.
    target.tipText = Utils.findRequiredViewAsType(source, R.id.qrCodeText, "field 'tipText'", TextView.class);
    target.downloadProgress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'downloadProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateActivity target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tipText = null;
    target.downloadProgress = null;
  }
}
