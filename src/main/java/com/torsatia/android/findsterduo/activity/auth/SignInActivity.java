/*
 * Runs the account-authenticator sign-in screen: it takes an email and password or a Facebook
 * token, signs in on the server, creates a local account and hands the result back through
 * setAccountAuthenticatorResult before finishing. In onCreate, views are inflated and injected,
 * the email field is prefilled, and a one-shot layout listener starts the logo slide. When that
 * slide ends, the form is revealed and the looping background video starts. A Handler rotates the
 * tagline text between onStart and onStop. Clicks are dispatched by view identity in onClick, and
 * one button serves both login and password reset depending on whether the password field is
 * visible. Sign-up runs in a child activity whose result can trigger an automatic login.
 */
package com.torsatia.android.findsterduo.activity.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import cat.ppicas.customtypeface.CustomTypeface;
import cat.ppicas.customtypeface.CustomTypefaceFactory;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torsatia.android.findsterduo.Constants;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.fragment.dialog.NoInternetDialog;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.ui.ProgressDialog;
import com.torsatia.android.findsterduo.ui.widget.LinkedTextView;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.ValidatorUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rey.material.widget.Button;
import com.vincan.medialoader.DownloadManager;
import com.vincan.medialoader.MediaLoader;

import java.util.ArrayList;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.task.SimpleAsyncTask;

/**
 * Acts as the click listener for the injected buttons and as the text watcher for both input
 * fields, so a single onClick and a single onTextChanged handle every view.
 */
@SuppressWarnings("deprecation")
public class SignInActivity extends AccountAuthenticatorActivity
        implements View.OnClickListener, TextWatcher {
    private final String TAG = getClass().getSimpleName();

    /**
     * Index 1 is shown by the log-in segue button and after a successful sign-up. The back button
     * returns to index 0.
     */
    @InjectView(id = R.id.sign_in_viewflipper) ViewFlipper mViewFlipper;
    @InjectView(id = R.id.sign_in_logo_3) ImageView mSignInLogo;
    @InjectView(id = R.id.sign_in_text) TextSwitcher mCircularTextView;
    /**
     * Injected collaborator whose createAccount is called once a server login succeeds.
     */
    @InjectDependency AccountManager mAccountManager;
    @InjectView(id = R.id.sign_in_email_edittext) TextInputEditText mEmailEditText;
    @InjectView(id = R.id.sign_in_email_layout) TextInputLayout mLayoutEmail;
    @InjectView(id = R.id.sign_in_password_edittext) TextInputEditText mPasswordEditText;
    @InjectView(id = R.id.sign_in_password_layout) TextInputLayout mLayoutPassword;
    @InjectView(id = R.id.sign_in_logo) ImageView mImageView;
    @InjectView(id = R.id.placeholder_dog) ImageView mPlaceHolder;

    /**
     * These views are injected with click = true and are compared by reference in onClick to
     * decide which action runs.
     */
    @InjectView(id = R.id.sign_in_login_facebook_button, click = true) LinearLayout mLoginFacebookButton;
    @InjectView(id = R.id.sign_in_login_button, click = true) com.rey.material.widget.Button mLoginButton;
    @InjectView(id = R.id.sign_in_create_account_segue, click = true) com.rey.material.widget.Button mCreateAccountSegueButton;
    @InjectView(id = R.id.sign_in_forgot_password_button, click = true) TextView mForgotTextView;
    @InjectView(id = R.id.sign_in_log_in_segue, click = true) com.rey.material.widget.Button mLoginSegueButton;

    /**
     * Both values come from the launching intent, with defaults set in onCreate. They are passed
     * to createAccount, put into the authenticator result, and forwarded to the sign-up activity.
     */
    private String mAuthTokenType;
    private String mAccountType;

    private CallbackManager mCallbackManager;
    /**
     * Set in onPause so that onResume restarts the video only on a return to the screen; the first
     * start comes from the end of the logo animation.
     */
    private boolean pausedBefore = false;
    private Handler mChangeTextHandler;
    /**
     * Created lazily in showProgress and reused for every request.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code for the sign-up activity, checked in onActivityResult.
     */
    public static final int SIGN_UP_RESULT = 1;

    /**
     * Index of the next tagline to show. The runnable wraps it back to zero.
     */
    private int message_index = 0;

    /**
     * Shows one tagline and reschedules itself every 5000 ms, wrapping the index. With three
     * messages it shows 0, 1, 2, then sees index 3 and resets to 0. onStop removes all pending
     * posts, which ends the cycle.
     */
    private Runnable mChangeTextRunnable = new Runnable() {
        @Override
        public void run() {
            // The array is read again on every run, so the wrap check always uses its current
            // length.
            String[] messages = ResourceUtils.getStringArray(R.array.sign_in_messages);
            if (message_index >= messages.length)
                message_index = 0;

            mCircularTextView.setText(messages[message_index]);
            message_index++;
            mChangeTextHandler.postDelayed(mChangeTextRunnable, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply custom typefaces to inflated views
        CustomTypefaceFactory factory = new CustomTypefaceFactory(this, CustomTypeface.getInstance());
        // The factory has to be in place before super.onCreate and setContentView so that every
        // inflated view gets the custom typeface. A LayoutInflater accepts only one factory.
        getLayoutInflater().setFactory(factory);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.authenticator);
        // Injection must follow setContentView, because the @InjectView fields are looked up in
        // the inflated layout.
        Injector.inject(this);

        AnalyticsTrackers.getInstance().notifyActivityCreated(this);
        AnalyticsTrackers.getInstance().trackScreenView(screenName());

        // Disable suggestions when SwiftKey is the default keyboard
        String defaultKeyboardID = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // When the default input method ID contains the given substring, removeSuggestions strips
        // the input flags from the form's text fields.
        if (defaultKeyboardID.contains("swiftkey"))
            removeSuggestions();

        mAuthTokenType = getIntent().getStringExtra("AUTH_TYPE");
        mAccountType = getIntent().getStringExtra("ACCOUNT_TYPE");
        // Fallback token type used when the caller supplied none.
        if (mAuthTokenType == null)
            mAuthTokenType = "com.torsatia.android.findsterduo.auth.full_access";
        if (mAccountType == null)
            mAccountType = ResourceUtils.getString(R.string.account_type);

        // Fill email with email used in the add account flow
        String email = getIntent().getStringExtra("ACCOUNT_EMAIL");
        if (ValidatorUtil.isValidEmail(email)) {
            mEmailEditText.setText(email);
        }

        // Fill email with email used in the last session
        String lastEmail = new AuthPreferences().getUser();
        // This runs after the intent email, so a valid last-session email replaces one passed in
        // the intent.
        if (ValidatorUtil.isValidEmail(lastEmail))
            mEmailEditText.setText(lastEmail);

        // The same two Animation instances are shared by the flipper and the text switcher.
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(out);

        mCircularTextView.setInAnimation(in);
        mCircularTextView.setOutAnimation(out);

        // Enabling errors up front keeps the error space reserved, so later setError calls do not
        // shift the layout.
        mLayoutEmail.setErrorEnabled(true);
        mLayoutPassword.setErrorEnabled(true);

        // ViewSwitcher calls this factory for both of its children, so each tagline view gets the
        // same gravity, size, colour and typeface.
        mCircularTextView.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView t = new TextView(getApplicationContext());
                t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                t.setTextSize(18);
                t.setTextColor(ResourceUtils.getColor(R.color.white));
                t.setTypeface(CustomTypeface.getInstance().getTypeface("avenir_next"));
                return t;
            }
        });

        // Both fields share one watcher. onTextChanged uses focus to decide which field's error to
        // clear.
        mEmailEditText.addTextChangedListener(this);
        mPasswordEditText.addTextChangedListener(this);

        mChangeTextHandler = new Handler();

        // Animate views when layouts were set up
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startAnim();
                mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Registers the Facebook callback now, so the CallbackManager exists before
        // onActivityResult forwards anything to it.
        initFB();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.registerAnnotatedReceiver(this);
        // The first tagline appears 500 ms after start and then every 5 s. It is posted here and
        // cleared in onStop, so each visible period has a single chain.
        mChangeTextHandler.postDelayed(mChangeTextRunnable, 500);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped on the first resume after creation; that first video start comes from startAnim.
        if (pausedBefore) {
            pausedBefore = false;
            showVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedBefore = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with registration in onStart, so logout events arrive only
        // while the screen is started.
        EventBus.unregisterAnnotatedReceiver(this);

        mChangeTextHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both field texts are saved under "email" and "password" and written back in
        // onRestoreInstanceState.
        outState.putString("email", mEmailEditText.getText().toString());
        outState.putString("password", mPasswordEditText.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mEmailEditText.setText(savedInstanceState.getString("email"));
        mPasswordEditText.setText(savedInstanceState.getString("password"));
    }

    /*******************************************************
     * Activity Override
     *******************************************************/

    @Override
    public void onClick(View view) {
        // Any click made while the flipper is not on index 1 hides the small sign-in logo.
        if (mViewFlipper.getDisplayedChild() != 1)
            mSignInLogo.setVisibility(View.INVISIBLE);

        if (view == mLoginButton) {
            // A visible password field means login mode; an invisible one means the button acts as
            // "Reset Password".
            if (mLayoutPassword.getVisibility() == View.VISIBLE) {
                if (validateSignInData())
                    login(null);
            } else {
                resetPassword();
            }
        } else if (view == mLoginFacebookButton) {
            // The outcome comes back through onActivityResult to mCallbackManager, and then to the
            // callback registered in initFB.
            LoginManager.getInstance().logInWithReadPermissions(this, Constants.FB_PERMISSION);
        } else if (view == mForgotTextView) {
            // Toggles between login and reset modes. The button and link labels are swapped only
            // when the 300 ms fade ends.
            if (mLayoutPassword.getVisibility() == View.INVISIBLE) {
                // Fade in password field
                mLayoutPassword.setVisibility(View.VISIBLE);
                mLayoutPassword.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mForgotTextView.setText("Forgot your Password?");
                        mLoginButton.setText("Log in");
                    }
                });
            } else {
                // Fade out password field
                mLayoutPassword.setVisibility(View.INVISIBLE);
                mLayoutPassword.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Leaving login mode clears any typed password.
                        mPasswordEditText.setText("");
                        mForgotTextView.setText("Log in");
                        mLoginButton.setText("Reset Password");
                    }
                });
            }

            // Offset between the password field and the login button
            float move = mLayoutPassword.getY() - mLoginButton.getY();

            // Move the login button and the forgot text by that offset
            mLoginButton.animate().translationY(move).setDuration(300);
            mForgotTextView.animate().translationY(move).setDuration(300);
        } else if (view == mLoginSegueButton) {
            mViewFlipper.setDisplayedChild(1);
        } else if (view == mCreateAccountSegueButton) {
            // false is sent as IS_ADDING_ACCOUNT to the sign-up activity.
            signUpSegue(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A sign-up result is handled here. Every other request code, including Facebook's, goes
        // to the else branch.
        if (requestCode == SIGN_UP_RESULT) {
            // The sign up activity returned that the user has successfully created an account
            if (resultCode == RESULT_OK) {
                // Shows index 1, fills in whatever email and password came back, and logs in at
                // once if they pass validation.
                mViewFlipper.setDisplayedChild(1);
                String email = data.getStringExtra("ACCOUNT_EMAIL");
                if (!TextUtils.isEmpty(email))
                    mEmailEditText.setText(email);

                String password = data.getStringExtra("ACCOUNT_PASSWORD");
                if (!TextUtils.isEmpty(password))
                    mPasswordEditText.setText(password);

                if (validateSignInData())
                    login(null);

                // After a sign-up the CareAsSeen preference is set back to false.
                new Preferences().setCareAsSeen(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwarding lets the Facebook SDK complete its login and call the callback registered
            // in initFB.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first returns the flipper to index 0; only from index 0 does it finish the
        // activity.
        if (mViewFlipper.getDisplayedChild() != 0) {
            mViewFlipper.setDisplayedChild(0);
            mSignInLogo.setVisibility(View.INVISIBLE);
        } else
            finish();
    }

    /*******************************************************
     * Methods
     *******************************************************/

    private void showVideo() {
        // Playback goes through the MediaLoader proxy URL. It starts only when the device is
        // online or that URL is already cached.
        String url = MediaLoader.getInstance(this).getProxyUrl(getString(R.string.login_video_url));
        if (ConnectivityUtils.isInternetConnected(this) || DownloadManager.getInstance(this).isCached(url)) {
            VideoView videoView = findViewById(R.id.videoLayout);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG,"Error playing video: " + what);
                    // Returning true marks the error as handled, so VideoView does not show its
                    // own error dialog and the placeholder image stays visible.
                    return true;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Loops the clip and hides the placeholder image only once the media is
                    // prepared.
                    mp.setLooping(true);
                    mPlaceHolder.setVisibility(View.GONE);
                }
            });

            videoView.setVideoPath(url);
            videoView.start();
        }
    }

    /**
     * Only direct children of the authenticator layout are checked. Matching views get plain
     * TYPE_CLASS_TEXT, which carries no auto-correct or suggestion flags.
     */
    private void removeSuggestions() {
        ArrayList<EditText> textViews = new ArrayList<>();
        RelativeLayout layout = findViewById(R.id.authenticator_layout);

        for (int i=0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof TextView || layout.getChildAt(i) instanceof TextInputEditText
                    || layout.getChildAt(i) instanceof LinkedTextView || layout.getChildAt(i) instanceof TextSwitcher)
                textViews.add((EditText) layout.getChildAt(i));

        for (TextView tv : textViews)
            tv.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * A null token means an email/password login; a non-null token means a Facebook login. Both
     * paths share the same success handling: create the account, return the authenticator result
     * and finish.
     */
    private void login(final String facebook_access_token) {
        showProgress();

        new SimpleAsyncTask<RemoteUser>(this, null) {
            // These fields are initialised when the task is constructed on the UI thread, so the
            // trimmed text is read before onExecute runs in the background.
            String accountEmail = mEmailEditText.getText().toString().trim();
            String accountPassword = mPasswordEditText.getText().toString().trim();

            @Override
            protected RemoteUser onExecute() throws Exception {
                if (facebook_access_token == null) {
                    Log.d(TAG, "Try to login user " + accountEmail);
                    return AccountManager.sServerAuthenticate.userSignIn(accountEmail, accountPassword);
                } else {
                    Log.d(TAG, "Try to login via facebook");
                    return AccountManager.sServerAuthenticate.userSignInWithFacebook(facebook_access_token);
                }
            }

            @Override
            protected void onPostExecuteFailure(Exception e) {
                Log.d(TAG, "Login error: " + e.getMessage());

                hideProgress();
                // Analytics
                AnalyticsTrackers.getInstance().newLogin(false, facebook_access_token == null ? "normal" : "facebook", e.getMessage(), accountEmail);

                // When the device is offline the no-internet dialog is shown; otherwise the
                // server's exception message appears in an OK dialog.
                if (!ConnectivityUtils.isInternetConnected(getContext()))
                    new NoInternetDialog().show(SignInActivity.this.getFragmentManager());
                else
                    showPopUp("Login Error", e.getMessage());

                Log.e(TAG, e);
            }

            @Override
            protected void onPostExecuteSuccess(RemoteUser user) {
                hideProgress();

                AnalyticsTrackers.getInstance().newLogin(true, facebook_access_token == null ? "normal" : "facebook", null, accountEmail);

                // The local account is created before the result bundle is built, so it already
                // exists when the caller receives the result.
                mAccountManager.createAccount(user, mAuthTokenType, mAccountType);

                new Preferences().setDidSignIn(true);

                Bundle result = new Bundle();
                // These keys are the values of the platform AccountManager constants
                // KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE and KEY_AUTHTOKEN.
                result.putString("authAccount", user.getEmail());
                result.putString("accountType", mAccountType);
                result.putString("authtoken", user.api_access_token);

                // AccountAuthenticatorActivity delivers this bundle to the waiting account request
                // when finish() runs below.
                setAccountAuthenticatorResult(result);
                setResult(RESULT_OK);

                finish();
            }
        }.execute();
    }

    /**
     * Receives both logout and session-expiry events and only clears them as sticky events, so
     * they are not delivered again to a later receiver.
     */
    @ReceiveEvents(name = {"trigger.event.logout", "trigger.event.session_expired"})
    protected void logOut(final String event) {
        // Clear the sticky logout events
        EventBus.clearStickyEvents("trigger.event.logout", "trigger.event.session_expired");
    }

    private void initFB() {
        mCallbackManager = CallbackManager.Factory.create();

        // A successful Facebook login passes its token to login. Cancellation does nothing, and
        // errors are only logged.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String accessToken = loginResult.getAccessToken().getToken();
                        login(accessToken);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, e);
                    }
                });
    }

    /**
     * Requires a valid trimmed email and marks the field otherwise. On success it shows a mailbox
     * notice and calls onClick(mForgotTextView), which fades the password field back in and
     * restores login mode.
     */
    private void resetPassword() {
        final String accountEmail = mEmailEditText.getText().toString().trim();

        if (!ValidatorUtil.isValidEmail(accountEmail)) {
            mLayoutEmail.setError("Invalid Email");
            return;
        } else {
            mLayoutEmail.setError(null);
        }

        showProgress();

        new SimpleAsyncTask<Void>(this, null) {
            @Override
            protected Void onExecute() throws Exception {
                AccountManager.sServerAuthenticate.resetPassword(accountEmail);
                return null;
            }

            @Override
            protected void onPostExecuteFailure(Exception e) {
                Log.e(TAG,e);

                // Analytics
                AnalyticsTrackers.getInstance().trackEvent("forgot_password","failure");

                hideProgress();
                // Every failure shows the no-internet dialog, whatever the exception was.
                new NoInternetDialog().show(SignInActivity.this.getFragmentManager());
            }

            @Override
            protected void onPostExecuteSuccess(Void ignore) {
                // Analytics
                AnalyticsTrackers.getInstance().trackEvent("forgot_password","success");

                hideProgress();
                showPopUp("Reset Password", "Check your mailbox to choose a new Password.");
                onClick(mForgotTextView);
            }
        }.execute();
    }

    /**
     * Clears both errors and then checks the email first, so at most one field shows an error. The
     * password text is checked with ValidatorUtil.validateName. It returns true only when both
     * checks pass.
     */
    private boolean validateSignInData() {
        mLayoutEmail.setError(null);
        mLayoutPassword.setError(null);
        String accountEmail = mEmailEditText.getText().toString();

        if (!ValidatorUtil.isValidEmail(accountEmail)) {
            mLayoutEmail.setError("Invalid Email");
        } else if (!ValidatorUtil.validateName(mPasswordEditText.getText().toString())) {
            mLayoutPassword.setError("Invalid Password");
        } else {
            return true;
        }

        return false;
    }

    private void showPopUp(String title, String message) {
        ShowDialogUtil.showOkDialog(this, title, message);
    }

    /**
     * Passes the token type, account type and flag on to the sign-up activity. Its result returns
     * under SIGN_UP_RESULT.
     */
    private void signUpSegue(boolean isAddingNewAccount) {
        Bundle bundle = new Bundle();
        bundle.putString("AUTH_TYPE", mAuthTokenType);
        bundle.putString("ACCOUNT_TYPE", mAccountType);
        bundle.putBoolean("IS_ADDING_ACCOUNT", isAddingNewAccount);

        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, SIGN_UP_RESULT);
    }

    private void startAnim() {
        ImageView end = findViewById(R.id.sign_in_logo1);

        // Moves the logo by the vertical gap to the sign_in_logo1 view. For example, with start_y
        // 600 and end_y 200 it travels -400, i.e. 400 px up, over 1 s.
        final float start_y = mImageView.getY();
        final float end_y = end.getY();
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, end_y - start_y);

        anim.setDuration(1000);
        // fillAfter keeps the logo drawn at its end position; a TranslateAnimation changes only
        // where the view is drawn, not its layout position.
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The form stays hidden until the logo reaches its place, and the video starts
                // only at that point.
                LinearLayout content_layout = findViewById(R.id.sign_in_content_layout);
                content_layout.setVisibility(View.VISIBLE);
                showVideo();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mImageView.startAnimation(anim);
    }

    private void showProgress() {
        // Created once and not cancelable, so the user cannot dismiss it while a request is
        // running. The isShowing check prevents a second show.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SignInActivity.this);
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        // Skips cancel while the activity is finishing, for example after a successful login has
        // called finish().
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
            progressDialog.cancel();
    }

    /*******************************************************
     * Event Override
     *******************************************************/

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing clears the error only on whichever field has focus.
        if (mEmailEditText.hasFocus())
            mLayoutEmail.setError(null);
        else if (mPasswordEditText.hasFocus())
            mLayoutPassword.setError(null);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void afterTextChanged(Editable s) { }

    /*******************************************************
     * Analytics
     *******************************************************/

    public String screenName() {
        // The screen name that onCreate reports to analytics.
        return "Sign In";
    }
}
