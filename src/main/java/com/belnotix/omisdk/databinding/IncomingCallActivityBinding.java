/*
 * Connects the incoming-call screen layout to typed fields: inflate builds the view tree from the
 * layout resource and hands it to bind, which looks up each required child by id and either
 * returns one holder of all of them or throws. The root is a LinearLayoutCompat that also serves
 * as backgroundView, so both refer to the same object. Callers keep the returned instance and
 * reach the views through its public final fields and getRoot.
 */
package com.belnotix.omisdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.belnotix.omisdk.R;

/**
 * Holds references only; it creates no views itself and its fields are final, so one instance
 * stays valid as long as its view tree does.
 */
public final class IncomingCallActivityBinding implements ViewBinding {
  /**
   * The inflated top-level view returned by getRoot; bind casts it to LinearLayoutCompat, so a
   * layout with another root type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatImageView avatarContent;

  @NonNull
  public final CardView avatarWrapper;

  /**
   * Same object as rootView, taken from the root rather than looked up by id.
   */
  @NonNull
  public final LinearLayoutCompat backgroundView;

  @NonNull
  public final AppCompatImageView btnAcceptCall;

  @NonNull
  public final ConstraintLayout btnAcceptCallWrapper;

  @NonNull
  public final AppCompatImageView btnEndCall;

  @NonNull
  public final AppCompatImageView directionIcon;

  @NonNull
  public final FlexboxLayout pannelConfirm;

  @NonNull
  public final TextView remoteDisplayName;

  @NonNull
  public final TextView remoteNumber;

  @NonNull
  public final TextView remoteUuid;

  @NonNull
  public final AppCompatTextView sipNumber;

  @NonNull
  public final AppCompatTextView startAt;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private IncomingCallActivityBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatImageView avatarContent, @NonNull CardView avatarWrapper,
      @NonNull LinearLayoutCompat backgroundView, @NonNull AppCompatImageView btnAcceptCall,
      @NonNull ConstraintLayout btnAcceptCallWrapper, @NonNull AppCompatImageView btnEndCall,
      @NonNull AppCompatImageView directionIcon, @NonNull FlexboxLayout pannelConfirm,
      @NonNull TextView remoteDisplayName, @NonNull TextView remoteNumber,
      @NonNull TextView remoteUuid, @NonNull AppCompatTextView sipNumber,
      @NonNull AppCompatTextView startAt) {
    this.rootView = rootView;
    this.avatarContent = avatarContent;
    this.avatarWrapper = avatarWrapper;
    this.backgroundView = backgroundView;
    this.btnAcceptCall = btnAcceptCall;
    this.btnAcceptCallWrapper = btnAcceptCallWrapper;
    this.btnEndCall = btnEndCall;
    this.directionIcon = directionIcon;
    this.pannelConfirm = pannelConfirm;
    this.remoteDisplayName = remoteDisplayName;
    this.remoteNumber = remoteNumber;
    this.remoteUuid = remoteUuid;
    this.sipNumber = sipNumber;
    this.startAt = startAt;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static IncomingCallActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree; the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncomingCallActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, so parent only supplies layout parameters;
    // the explicit addView below does the attaching, and attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.incoming_call_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncomingCallActivityBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error below.
    int id;
    // The lookups run in a fixed order and the first null breaks out of this labeled block, so
    // only the earliest missing view is reported: if both btnEndCall and startAt are absent, the
    // error names btnEndCall.
    missingId: {
      id = R.id.avatarContent;
      AppCompatImageView avatarContent = ViewBindings.findChildViewById(rootView, id);
      if (avatarContent == null) {
        break missingId;
      }

      id = R.id.avatarWrapper;
      CardView avatarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (avatarWrapper == null) {
        break missingId;
      }

      // No lookup here: the background is the root view itself, so it cannot be missing.
      LinearLayoutCompat backgroundView = (LinearLayoutCompat) rootView;

      id = R.id.btnAcceptCall;
      AppCompatImageView btnAcceptCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptCall == null) {
        break missingId;
      }

      id = R.id.btnAcceptCallWrapper;
      ConstraintLayout btnAcceptCallWrapper = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptCallWrapper == null) {
        break missingId;
      }

      id = R.id.btnEndCall;
      AppCompatImageView btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.directionIcon;
      AppCompatImageView directionIcon = ViewBindings.findChildViewById(rootView, id);
      if (directionIcon == null) {
        break missingId;
      }

      id = R.id.pannelConfirm;
      FlexboxLayout pannelConfirm = ViewBindings.findChildViewById(rootView, id);
      if (pannelConfirm == null) {
        break missingId;
      }

      id = R.id.remoteDisplayName;
      TextView remoteDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (remoteDisplayName == null) {
        break missingId;
      }

      id = R.id.remoteNumber;
      TextView remoteNumber = ViewBindings.findChildViewById(rootView, id);
      if (remoteNumber == null) {
        break missingId;
      }

      id = R.id.remoteUuid;
      TextView remoteUuid = ViewBindings.findChildViewById(rootView, id);
      if (remoteUuid == null) {
        break missingId;
      }

      id = R.id.sipNumber;
      AppCompatTextView sipNumber = ViewBindings.findChildViewById(rootView, id);
      if (sipNumber == null) {
        break missingId;
      }

      id = R.id.startAt;
      AppCompatTextView startAt = ViewBindings.findChildViewById(rootView, id);
      if (startAt == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded.
      return new IncomingCallActivityBinding((LinearLayoutCompat) rootView, avatarContent,
          avatarWrapper, backgroundView, btnAcceptCall, btnAcceptCallWrapper, btnEndCall,
          directionIcon, pannelConfirm, remoteDisplayName, remoteNumber, remoteUuid, sipNumber,
          startAt);
    }
    // Turns the numeric id kept from the failed lookup into its resource name, so the message
    // names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
