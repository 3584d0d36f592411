/*
 * Shows a splash screen while making sure the app holds its location, notification and location
 * foreground-service permissions, then opens either the main or the login screen. onCreate checks
 * every permission in ALL_PERMISSIONS. If all are held, it waits two seconds and calls startApp.
 * Otherwise requirePermissions either shows a rationale message and button, or asks the system for
 * the missing set. onRequestPermissionsResult then starts the app, shows the message and button,
 * or runs another request round. The data URI of a VIEW intent is kept in qrCodeUri and passed on
 * to whichever screen startApp opens.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class SplashActivity extends BaseActivity {

    /**
     * Tags every system request made here, so onRequestPermissionsResult can ignore results that
     * belong to other request codes.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4421;

    /**
     * Built once when the class loads and depends on the running SDK. On API 34 it holds five
     * entries, on API 29 three and on API 28 two. onCreate and allPermissionsGranted both check
     * against it.
     */
    private static final String[] ALL_PERMISSIONS;
    static {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        }
        ALL_PERMISSIONS = permissions.toArray(new String[0]);
    }

    /**
     * Stays null unless the launch intent was a VIEW with data. startApp forwards it as the next
     * intent's data.
     */
    private Uri qrCodeUri = null;
    private JtrApplication application = null;

    @Override
    protected boolean requiresLogin() {
        // This screen chooses between login and main itself in startApp, so it does not require a
        // login.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        application = (JtrApplication)getApplication();
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Uri intentData = intent.getData();
        // Any other action, or a VIEW with no data, leaves qrCodeUri null, so the next screen gets
        // no data.
        if (Intent.ACTION_VIEW.equals(intentAction) && intentData != null) {
            qrCodeUri = intentData;
        }
        if (!hasPermissions(ALL_PERMISSIONS)) {
            requirePermissions();
        } else {
            // The 2000 ms delay only applies when permissions are already held. After a permission
            // round, startApp runs at once from onRequestPermissionsResult.
            Observable.just(true)
                    .delay(2000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(o -> startApp());
        }
        // This button is only made visible after a rationale or a refusal. It recomputes the
        // missing set at click time, so it never asks again for something granted since.
        RxView.clicks(findViewById(R.id.need_access_button))
                .compose(bindToLifecycle())
                .subscribe(o -> systemRequestPermission(getPermissionsToRequest()));
    }

    /**
     * Stops at the first permission that is not granted. A null or empty argument returns true,
     * because there is nothing to check.
     */
    public boolean hasPermissions(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    /**
     * If any missing permission calls for a rationale, it shows the message and button and returns
     * without asking. The button click then makes the request. Otherwise it asks for the whole
     * missing set at once.
     */
    private void requirePermissions() {
        String[] permissions = getPermissionsToRequest();
        for (String permission: permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                findViewById(R.id.need_access_message).setVisibility(View.VISIBLE);
                findViewById(R.id.need_access_button).setVisibility(View.VISIBLE);
                return;
            }
        }
        systemRequestPermission(permissions);
    }

    /**
     * Builds only the permissions still missing. For example, on API 34 with nothing granted it
     * returns coarse, fine, notifications and, if not held, the location foreground-service
     * permission. Background location is left out and appears only in a later round, after coarse
     * and fine are both granted.
     */
    private String[] getPermissionsToRequest() {
        var permissions = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // ACCESS_BACKGROUND_LOCATION is only requested once both coarse and fine
                // location have been granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION);
            }
        }
        return permissions.toArray(new String[0]);
    }

    private void systemRequestPermission(String[] permissions) {
        // Uses PERMISSIONS_REQUEST_CODE, which is the only code onRequestPermissionsResult acts
        // on.
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    private void startApp() {
        // Each login-state emission builds the intent, starts the target screen and finishes the
        // splash, so Back does not return here. A logged-in state opens MainActivity and any other
        // state opens LoginActivity. Either way the intent carries qrCodeUri when one was set.
        application.updateLocationLogging();
        application.getLoginStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(loginState -> {
                    Intent intent = new Intent();
                    if (qrCodeUri != null) {
                        intent.setData(qrCodeUri);
                    }
                    if (loginState.loggedIn) {
                        intent.setClass(this, MainActivity.class);
                    } else {
                        intent.setClass(this, LoginActivity.class);
                    }
                    startActivity(intent);
                    finish();
                });
    }

    /**
     * Gives the same answer as hasPermissions(ALL_PERMISSIONS). It checks the full SDK-dependent
     * list, not only the permissions asked for in the last round.
     */
    public boolean allPermissionsGranted() {
        for (String permission: ALL_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results carrying any other request code are ignored.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults means the request was interrupted, and that starts another
            // requirePermissions round, as does a granted round with permissions still missing:
            // background location is only asked in a later round, so the first grant usually ends
            // up here. A refusal shows the message and button instead, since a refusal with
            // "don't ask again" comes straight back and asking again at once would never end.
            if (grantResults.length > 0 && allPermissionsGranted()) {
                startApp();
            } else if (grantResults.length > 0 && !hasPermissions(permissions)) {
                findViewById(R.id.need_access_message).setVisibility(View.VISIBLE);
                findViewById(R.id.need_access_button).setVisibility(View.VISIBLE);
            } else {
                requirePermissions();
            }
        }
    }

}
