/*
 * Shows a login form prefilled with the email and password saved in the app's shared preferences,
 * and passes the entered values to API for a login attempt. The sign-up button copies both fields
 * into API's static setters and then calls tryLogin with a SimpleAPIRequestListener, so the
 * credentials are set before each request. StatusMonitor.isLogging is true only while the activity
 * is resumed; it is cleared on pause and again on stop.
 */
package evlalix.idinstock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.ServerResponseListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.StatusMonitor;

public class LogInActivity extends SuperEBActivity {
    private Context mContext;
    private Toolbar mToolbar;
    private EditText iEmail;
    private EditText iPassword;
    private Button mBtnSignUp;
    private Button mBtGoBack;
    private String mEmailValue;
    private String mPasswordValue;
    private ProgressDialog mAuthenticateDialog;
    private SimpleAPIRequestListener mLoginListener;
    private ServerResponseListener mServerResponseListener;
    private String mToken;
    private SharedPreferences mPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        initToolbar();
        mContext = App.getContext();

        mAuthenticateDialog = new ProgressDialog(this);
        mAuthenticateDialog.setTitle("Authentication");
        mAuthenticateDialog.setMessage("Verifying information. Please wait...");
        mAuthenticateDialog.setCancelable(false);
        // If the preferences are missing, both values fall back to empty strings, so the fields
        // start blank.
        mPrefs = ((App) App.getApplication()).getPrefs();
        if (mPrefs != null){
            mEmailValue = mPrefs.getString("email",""); //"" is the default value
            mPasswordValue = mPrefs.getString("password","");
        }else{
            mEmailValue = "";
            mPasswordValue = "";
        }
        mBtnSignUp = (Button)findViewById(R.id.btn_signup);
        iEmail = (EditText)findViewById(R.id.input_email);
        iPassword = (EditText)findViewById(R.id.input_password);
        mBtGoBack = (Button)findViewById(R.id.btn_go_back);
        mBtGoBack.setOnClickListener((view) ->
        {
            finish();
        });

        iEmail.setText(mEmailValue);
        iPassword.setText(mPasswordValue);
        // One listener is created here and reused by every login attempt.
        mLoginListener = new SimpleAPIRequestListener(this);

        // Both fields are read when the button is clicked, so any edits made after the prefill are
        // what get sent.
        mBtnSignUp.setOnClickListener((view) ->
        {
           API.setEmail(iEmail.getText().toString());
           API.setPassword(iPassword.getText().toString());
           API.tryLogin(mLoginListener);
        });
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back goes to the default handling; otherwise the screen simply
        // closes.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        }else{
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so both flags cover exactly the time the screen is in
        // front.
        StatusMonitor.isLogging = true;
        activityVisible =true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatusMonitor.isLogging = false;
        activityVisible =false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        StatusMonitor.isLogging = false;
    }


}
