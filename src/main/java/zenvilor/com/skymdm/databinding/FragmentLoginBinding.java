/*
 * Holds typed references to every view of the login fragment layout. inflate always inflates the
 * layout unattached, optionally adds it to the parent afterwards, and then hands the root to bind.
 * bind looks up each required child by id in a fixed order and builds the binding only if all of
 * them are present. If any is missing, it throws with that view's resource name. The container
 * field is not looked up; it reuses the root view itself.
 */
package zenvilor.com.skymdm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import zenvilor.com.skymdm.R;

public final class FragmentLoginBinding {
  /**
   * The layout's top-level view, returned by getRoot; bind casts the root to ConstraintLayout for
   * this field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView VersionTextView;

  @NonNull
  public final EditText companyId;

  /**
   * Refers to the same object as rootView, because bind fills both from the root cast.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Button debug1Button;

  @NonNull
  public final Button debug2Button;

  @NonNull
  public final LinearLayout debugPanel;

  @NonNull
  public final LinearLayout emailLoginForm;

  @NonNull
  public final ScrollView loginForm;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final TextView networkInfoTextView;

  @NonNull
  public final TextView policyInfoTextView;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final Button signInButton;

  /**
   * Typed as TextClock, bound from the sign_version_view id.
   */
  @NonNull
  public final TextClock signVersionView;

  @NonNull
  public final EditText userId;

  /**
   * Private, so only bind creates instances, and only after every looked-up view has been found
   * non-null.
   */
  private FragmentLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView VersionTextView,
      @NonNull EditText companyId, @NonNull ConstraintLayout container, @NonNull Button debug1Button,
      @NonNull Button debug2Button, @NonNull LinearLayout debugPanel,
      @NonNull LinearLayout emailLoginForm, @NonNull ScrollView loginForm,
      @NonNull ProgressBar loginProgress, @NonNull TextView networkInfoTextView,
      @NonNull TextView policyInfoTextView, @NonNull TextView progressTextView,
      @NonNull Button signInButton, @NonNull TextClock signVersionView,
      @NonNull EditText userId) {
    this.rootView = rootView;
    this.VersionTextView = VersionTextView;
    this.companyId = companyId;
    this.container = container;
    this.debug1Button = debug1Button;
    this.debug2Button = debug2Button;
    this.debugPanel = debugPanel;
    this.emailLoginForm = emailLoginForm;
    this.loginForm = loginForm;
    this.loginProgress = loginProgress;
    this.networkInfoTextView = networkInfoTextView;
    this.policyInfoTextView = policyInfoTextView;
    this.progressTextView = progressTextView;
    this.signInButton = signInButton;
    this.signVersionView = signVersionView;
    this.userId = userId;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still uses the parent to build the root's layout params;
    // when attachToParent is true the root is added by hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates to bind, so inflated and externally supplied views go through the same checks.
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each lookup stops at the first missing child view and reports its id.
    int id;
    // A break out of this labeled block skips the return and falls through to the error code, with
    // id still holding the last id tried. For example, if companyId is missing, id equals
    // R.id.companyId at the break and the message names that resource.
    missingId: {
      id = R.id.Version_text_view;
      TextView VersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (VersionTextView == null) {
        break missingId;
      }

      id = R.id.companyId;
      EditText companyId = ViewBindings.findChildViewById(rootView, id);
      if (companyId == null) {
        break missingId;
      }

      // Not a child lookup: the root itself serves as the container, and the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.debug1Button;
      Button debug1Button = ViewBindings.findChildViewById(rootView, id);
      if (debug1Button == null) {
        break missingId;
      }

      id = R.id.debug2Button;
      Button debug2Button = ViewBindings.findChildViewById(rootView, id);
      if (debug2Button == null) {
        break missingId;
      }

      id = R.id.debugPanel;
      LinearLayout debugPanel = ViewBindings.findChildViewById(rootView, id);
      if (debugPanel == null) {
        break missingId;
      }

      id = R.id.emailLoginForm;
      LinearLayout emailLoginForm = ViewBindings.findChildViewById(rootView, id);
      if (emailLoginForm == null) {
        break missingId;
      }

      id = R.id.loginForm;
      ScrollView loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.networkInfoTextView;
      TextView networkInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (networkInfoTextView == null) {
        break missingId;
      }

      id = R.id.policyInfoTextView;
      TextView policyInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (policyInfoTextView == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.sign_version_view;
      TextClock signVersionView = ViewBindings.findChildViewById(rootView, id);
      if (signVersionView == null) {
        break missingId;
      }

      id = R.id.userId;
      EditText userId = ViewBindings.findChildViewById(rootView, id);
      if (userId == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new FragmentLoginBinding((ConstraintLayout) rootView, VersionTextView, companyId,
          container, debug1Button, debug2Button, debugPanel, emailLoginForm, loginForm,
          loginProgress, networkInfoTextView, policyInfoTextView, progressTextView, signInButton,
          signVersionView, userId);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // names the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
