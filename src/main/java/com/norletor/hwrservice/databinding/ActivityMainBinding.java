/*
 * Gives typed access to the two RecyclerViews of the activity_main layout, localesList and
 * logsList. An instance comes either from inflate, which builds the view tree and passes it to
 * bind, or from bind on an existing tree. bind checks that both lists exist before building the
 * object, so every field of a returned binding is non-null.
 */
package com.norletor.hwrservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.hwrservice.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView localesList;

  @NonNull
  public final RecyclerView logsList;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView localesList, @NonNull RecyclerView logsList) {
    this.rootView = rootView;
    this.localesList = localesList;
    this.logsList = logsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so LayoutInflater can build layout params from it, while
    // attaching is done separately below. attachToParent set to true with a null parent fails on
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the ID being looked up, so after a break it names the first view that was
    // not found.
    int id;
    missingId: {
      id = R.id.localesList;
      RecyclerView localesList = ViewBindings.findChildViewById(rootView, id);
      if (localesList == null) {
        break missingId;
      }

      id = R.id.logsList;
      RecyclerView logsList = ViewBindings.findChildViewById(rootView, id);
      if (logsList == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, localesList, logsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
