/*
 * Gives typed access to the message and timestamp TextViews of one log_viewholder row. inflate
 * creates the row and passes its root to bind, and bind can also wrap a row that already exists.
 * bind succeeds only if both views are found and the root is a ConstraintLayout.
 */
package com.norletor.hwrservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.hwrservice.R;

public final class LogViewholderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView timestamp;

  private LogViewholderBinding(@NonNull ConstraintLayout rootView, @NonNull TextView message,
      @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.message = message;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogViewholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogViewholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Adding the row to the parent
    // depends on attachToParent, which must not be true when parent is null.
    View root = inflater.inflate(R.layout.log_viewholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogViewholderBinding bind(@NonNull View rootView) {
    // id records the lookup in progress, so the exception after the block names the missing view:
    // message when both are absent, timestamp only when message was found.
    int id;
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      return new LogViewholderBinding((ConstraintLayout) rootView, message, timestamp);
    }
    // The numeric ID is resolved to its resource name for the message. A missing view ends in a
    // NullPointerException rather than a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
