/*
 * A login screen that sends the entered email and password to the application's login call and, on
 * success, opens MainActivity and closes itself. If the screen was started by a VIEW intent with
 * data, that URI is forwarded to MainActivity. While a login request runs, the button is swapped
 * for a spinner. On failure the button comes back, with a message for either a network error or
 * invalid credentials. A second button opens the backend's trial request page in another app.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jakewharton.rxbinding4.view.RxView;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class LoginActivity extends BaseActivity {

    private JtrApplication application;

    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Stays null unless a VIEW intent with data started the screen; it is forwarded only after a
     * successful login.
     */
    private Uri qrCodeUri = null;
    private View loginButton;
    private View spinner;
    private View tryZapitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Keep the data URI of a VIEW intent so it can be passed on to MainActivity after login
        if (Intent.ACTION_VIEW.equals(intent.getAction())){
            if (intent.getData() != null){
                qrCodeUri = intent.getData();
            }
        }

        setContentView(R.layout.activity_login);

        application = (JtrApplication) getApplication();

        emailInput = findViewById(R.id.email_input);
        passwordInput = findViewById(R.id.password_input);
        loginButton = findViewById(R.id.login_button);
        spinner = findViewById(R.id.spinner);
        tryZapitButton = findViewById(R.id.try_zapit_button);
    }

    @Override
    protected boolean requiresLogin() {
        // Returns false, so this screen does not itself require a logged-in user.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The click handlers are attached in onResume rather than onCreate, so they are set up
        // again each time the screen resumes.
        RxView.clicks(loginButton)
            .compose(bindToLifecycle())
            .subscribe(__ -> {
                // Hiding the button while the request runs keeps it from being pressed a second
                // time.
                loginButton.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                application.login(
                        emailInput.getText().toString(),
                        passwordInput.getText().toString(),
                        (succeeded, networkError) -> spinner.post(() -> {
                            if (succeeded) {
                                spinner.setVisibility(View.GONE);
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                                if (qrCodeUri != null) {
                                    intent.setData(qrCodeUri);
                                }

                                startActivity(intent);
                                // Finishing removes the login screen from the back stack, so Back
                                // from MainActivity does not return here.
                                finish();
                            } else {
                                // Both failure paths restore the button and hide the spinner; only
                                // the message text differs.
                                if (networkError) {
                                    loginButton.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                    Toast.makeText(LoginActivity.this, "Nettverksfeil", Toast.LENGTH_SHORT).show();
                                } else {
                                    loginButton.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                    Toast.makeText(LoginActivity.this, "Ugyldig brukernavn/passord", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                );
            });

        RxView.clicks(tryZapitButton)
            .compose(bindToLifecycle())
            .subscribe(__ -> {
                // The backend string resource and the path are joined directly with no separator,
                // so the resource value decides whether a slash falls between them.
                String url = getApplicationContext().getString(R.string.app_backend)+"request_trial";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            });
    }
}
