/*
 * Gives typed access to the views of one row in the locale_viewholder layout: three buttons and
 * five text views. inflate builds the row from the layout and hands the root to bind. bind also
 * works on a row that already exists. bind looks up all eight views in a fixed order and builds
 * the binding only when every one is found, so a returned instance never holds a null field.
 * Otherwise it throws with the resource name of the first missing view.
 */
package com.norletor.hwrservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.hwrservice.R;

public final class LocaleViewholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btInstall;

  @NonNull
  public final Button btSetDefautlLocale;

  @NonNull
  public final Button btUninstall;

  @NonNull
  public final TextView localeDefault;

  @NonNull
  public final TextView localeName;

  @NonNull
  public final TextView localeSize;

  @NonNull
  public final TextView localeStatus;

  @NonNull
  public final TextView localeVersion;

  /**
   * Private, so bind is the only way to get an instance, and it runs only after all eight lookups
   * have succeeded.
   */
  private LocaleViewholderBinding(@NonNull LinearLayout rootView, @NonNull Button btInstall,
      @NonNull Button btSetDefautlLocale, @NonNull Button btUninstall,
      @NonNull TextView localeDefault, @NonNull TextView localeName, @NonNull TextView localeSize,
      @NonNull TextView localeStatus, @NonNull TextView localeVersion) {
    this.rootView = rootView;
    this.btInstall = btInstall;
    this.btSetDefautlLocale = btSetDefautlLocale;
    this.btUninstall = btUninstall;
    this.localeDefault = localeDefault;
    this.localeName = localeName;
    this.localeSize = localeSize;
    this.localeStatus = localeStatus;
    this.localeVersion = localeVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocaleViewholderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row gets no layout params from a container, and the caller attaches it
    // where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocaleViewholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. attachToParent only decides whether addView runs
    // afterwards, and setting it to true requires a non-null parent.
    View root = inflater.inflate(R.layout.locale_viewholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocaleViewholderBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup, so when a lookup fails it still holds that view's ID
    // for the error message below.
    int id;
    missingId: {
      // Lookups run in field order, btInstall first and localeVersion last. For example, if
      // btUninstall is absent, the break leaves id equal to R.id.btUninstall. localeDefault
      // through localeVersion are then never searched, and only btUninstall is reported.
      id = R.id.btInstall;
      Button btInstall = ViewBindings.findChildViewById(rootView, id);
      if (btInstall == null) {
        break missingId;
      }

      id = R.id.btSetDefautlLocale;
      Button btSetDefautlLocale = ViewBindings.findChildViewById(rootView, id);
      if (btSetDefautlLocale == null) {
        break missingId;
      }

      id = R.id.btUninstall;
      Button btUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btUninstall == null) {
        break missingId;
      }

      id = R.id.localeDefault;
      TextView localeDefault = ViewBindings.findChildViewById(rootView, id);
      if (localeDefault == null) {
        break missingId;
      }

      id = R.id.localeName;
      TextView localeName = ViewBindings.findChildViewById(rootView, id);
      if (localeName == null) {
        break missingId;
      }

      id = R.id.localeSize;
      TextView localeSize = ViewBindings.findChildViewById(rootView, id);
      if (localeSize == null) {
        break missingId;
      }

      id = R.id.localeStatus;
      TextView localeStatus = ViewBindings.findChildViewById(rootView, id);
      if (localeStatus == null) {
        break missingId;
      }

      id = R.id.localeVersion;
      TextView localeVersion = ViewBindings.findChildViewById(rootView, id);
      if (localeVersion == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other root type makes this cast throw
      // ClassCastException.
      return new LocaleViewholderBinding((LinearLayout) rootView, btInstall, btSetDefautlLocale,
          btUninstall, localeDefault, localeName, localeSize, localeStatus, localeVersion);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry form, so the
    // exception names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
