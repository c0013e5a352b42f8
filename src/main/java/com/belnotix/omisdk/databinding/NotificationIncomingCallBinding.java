/*
 * Binds the incoming-call notification layout, a LinearLayout root with answer and decline
 * buttons, an avatar image and two text views, to typed fields. inflate creates the tree from the
 * layout resource and passes it to bind, which checks each id in order and returns a holder only
 * when all five views exist, otherwise throwing with the first missing id.
 */
package com.belnotix.omisdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belnotix.omisdk.R;

public final class NotificationIncomingCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAnswer;

  @NonNull
  public final ImageButton btnDecline;

  @NonNull
  public final ImageView imgAvatar;

  @NonNull
  public final TextView txtCallType;

  @NonNull
  public final TextView txtUserName;

  /**
   * Only bind calls this, so every field is non-null once an instance exists.
   */
  private NotificationIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnAnswer, @NonNull ImageButton btnDecline, @NonNull ImageView imgAvatar,
      @NonNull TextView txtCallType, @NonNull TextView txtUserName) {
    this.rootView = rootView;
    this.btnAnswer = btnAnswer;
    this.btnDecline = btnDecline;
    this.imgAvatar = imgAvatar;
    this.txtCallType = txtCallType;
    this.txtUserName = txtUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; attaching is done by addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.notification_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationIncomingCallBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error below.
    int id;
    // The first null lookup exits this block with id still set to that view's id, so if btn_answer
    // is missing the later ids are never checked.
    missingId: {
      id = R.id.btn_answer;
      ImageButton btnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswer == null) {
        break missingId;
      }

      id = R.id.btn_decline;
      ImageButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.img_avatar;
      ImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.txt_call_type;
      TextView txtCallType = ViewBindings.findChildViewById(rootView, id);
      if (txtCallType == null) {
        break missingId;
      }

      id = R.id.txt_user_name;
      TextView txtUserName = ViewBindings.findChildViewById(rootView, id);
      if (txtUserName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails here with a
      // ClassCastException.
      return new NotificationIncomingCallBinding((LinearLayout) rootView, btnAnswer, btnDecline,
          imgAvatar, txtCallType, txtUserName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
