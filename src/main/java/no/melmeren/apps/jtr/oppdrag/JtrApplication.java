/*
 * Restores the session from private preferences in onCreate, then builds the shared Gson, an
 * OkHttp client that adds the tenant header and bearer token to every request, and a Retrofit Api
 * over that client. login, setTenantId, setCapabilities and logout each change the session fields,
 * persist them with saveSession (logout clears the preferences instead), push a new LoginState,
 * clear or resync the ModelSyncManager and start or stop location tracking. Tenants pass through a
 * BehaviorSubject that is replaced on each login and logout. The class also roots the image,
 * attachment, video and camera folders, and reports uncaught exceptions to the backend before the
 * default handler runs.
 */
package no.melmeren.apps.jtr.oppdrag;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.comm.Api;
import no.melmeren.apps.jtr.oppdrag.comm.ErrorReport;
import no.melmeren.apps.jtr.oppdrag.comm.LoginResponse;
import no.melmeren.apps.jtr.oppdrag.comm.LoginState;
import no.melmeren.apps.jtr.oppdrag.comm.UserCapabilitiesResponse;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;
import no.melmeren.apps.jtr.oppdrag.util.AndroidEnvironmentUtil;
import no.melmeren.apps.jtr.oppdrag.util.BooleanDeserializer;
import no.melmeren.apps.jtr.oppdrag.util.LocationTrackingService;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the session (token, login, chosen tenant and its capabilities, kept in SharedPreferences
 * across restarts), the Api and the one ModelSyncManager of the process.
 */
public class JtrApplication extends Application {

    /**
     * succeeded is true only when a login response arrived; networkError can be true only when
     * succeeded is false.
     */
    public interface LoginCallback {
        void onLoginResult(boolean succeeded, boolean networkError);
    }

    /**
     * Keys of the private preferences file; logout clears all of them except the push token.
     */
    private static final String PREFERENCES = "jtr_session";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_LOGIN = "login";
    private static final String PREF_TENANT_ID = "tenant_id";
    private static final String PREF_CAPABILITIES = "capabilities";
    private static final String PREF_PUSH_TOKEN = "push_token";

    private final Locale locale = new Locale("nb", "NO");
    private Gson gson;
    private Api api;
    private ModelSyncManager modelSyncManager;
    private SharedPreferences preferences;

    /**
     * Null means logged out. isLoggedIn, currentLoginState, sendPushToken, updateLocationLogging
     * and the sync's own gate all read it.
     */
    private String token;
    /**
     * The token that logout ends. It is kept after token is nulled so the interceptor can still
     * authorize the logout request.
     */
    private String logoutToken;
    private LoginResponse loginResponse;
    /**
     * 0 means no tenant is chosen. It is still sent as X-Tenant-Id on every request, so a request
     * before a tenant is chosen carries "0".
     */
    private int tenantId;
    /**
     * Null when no tenant is chosen, or when the chosen tenant is not in the tenant list, until
     * the sync calls setCapabilities.
     */
    private UserCapabilitiesResponse capabilities;
    /**
     * Kept in memory only; it is not persisted and does not survive a restart.
     */
    private Location lastLocation;

    /**
     * Final and shared for the whole process, so subscribers keep receiving states across logins
     * and logouts.
     */
    private final BehaviorSubject<LoginState> loginStateSubject = BehaviorSubject.create();
    /**
     * Replaced on login and logout so a previous session's tenants are never replayed. A caller
     * that still holds an old subject sees no later lists.
     */
    private BehaviorSubject<List<Tenant>> tenantsSubject = BehaviorSubject.create();

    /**
     * The one Gson setup of the app, the sync and the backend: the type adapters the model defines,
     * and nulls written, so a value set to null in a mutation reaches the device model and the server.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Mutation.class, new Mutation.MutationTypeAdapter())
                .registerTypeAdapter(AssignmentPart.class, new AssignmentPart.AssignmentPartTypeAdapter())
                .registerTypeAdapter(ImageAnnotated.ImageAnnotation.class, new ImageAnnotated.ImageAnnotationGsonSerializer())
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(boolean.class, new BooleanDeserializer())
                .create();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gson must exist before the preferences are read, because the login and capabilities are
        // stored as JSON. Gson returns null for a null string, so a fresh install leaves both
        // fields null.
        gson = createGson();
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        token = preferences.getString(PREF_TOKEN, null);
        loginResponse = gson.fromJson(preferences.getString(PREF_LOGIN, null), LoginResponse.class);
        tenantId = preferences.getInt(PREF_TENANT_ID, 0);
        capabilities = gson.fromJson(preferences.getString(PREF_CAPABILITIES, null), UserCapabilitiesResponse.class);
        // Tenants are replayed at start only when the stored login carried them; otherwise
        // getTenantsObservable fetches them on demand.
        if (loginResponse != null && loginResponse.tenants != null) {
            tenantsSubject.onNext(loginResponse.tenants);
        }

        // The interceptor reads tenantId and token when each request is made, so login and
        // setTenantId take effect on the next request without rebuilding the client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder()
                            .header("X-Tenant-Id", String.valueOf(tenantId));
                    // The logout call runs after the session is cleared, with the token it ends
                    String bearer = token != null || !chain.request().url().encodedPath().endsWith("/api/app/logout") ? token : logoutToken;
                    // With token null and a path ending in /api/app/logout, logoutToken is used.
                    // With token null and any other path, bearer stays null and the request goes
                    // out without an Authorization header.
                    if (bearer != null) {
                        request.header("Authorization", "Bearer " + bearer);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        // The synchronous adapter runs each call on the thread that subscribes, so every caller
        // picks its thread with subscribeOn. The blockingFirst calls in ModelSyncManager run on
        // its io thread.
        api = new Retrofit.Builder()
                .baseUrl(getString(R.string.app_backend))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .build()
                .create(Api.class);

        // Captured before replacing it, so the platform's usual crash handling still runs once the
        // report has been attempted.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The process is about to end: wait a little for the report before handing on
            postException(throwable, null)
                    .subscribeOn(Schedulers.io())
                    .timeout(5, TimeUnit.SECONDS)
                    .blockingSubscribe(s -> { }, e -> { });
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });

        // Created after gson and api because the sync manager's constructor reads getGson() and
        // loads its stored state right away.
        modelSyncManager = new ModelSyncManager(this);
        // The first state is emitted only after the restore, so early subscribers see the restored
        // session.
        loginStateSubject.onNext(currentLoginState());
        // synchronize returns at once when there is no token or no tenant, so this is harmless
        // while logged out.
        modelSyncManager.requestSync();
    }

    public ModelSyncManager getModelSyncManager() {
        return modelSyncManager;
    }

    public Gson getGson() {
        return gson;
    }

    public Api getApi() {
        return api;
    }

    public boolean isLoggedIn() {
        return token != null;
    }

    public int getTenantId() {
        return tenantId;
    }

    private LoginState currentLoginState() {
        // The tenant is reported only while a token exists. Logged out, it is always 0, even if
        // tenantId still held a value.
        return new LoginState(token != null, token != null, token != null ? tenantId : 0);
    }

    /**
     * Bad credentials (an HTTP error) give (false, false), a network failure (false, true).
     * The callback runs on the main thread.
     */
    public void login(String email, String password, LoginCallback callback) {
        // Sent with the login as a plain description, for example "<model>, Android <version>,
        // <app version>".
        String device = AndroidEnvironmentUtil.getDeviceModel() + ", Android " + AndroidEnvironmentUtil.getAndroidVersion()
                + ", " + AndroidEnvironmentUtil.getAppVersion(this);
        api.login(email, password, device)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Cleared before the new session's fields are set, so data, queued mutations
                    // and uploads of an earlier session never sync under the new token.
                    modelSyncManager.clear();
                    token = response.token;
                    loginResponse = response;
                    tenantId = response.tenant_id;
                    // When the backend has already chosen a tenant (tenant_id > 0), the login
                    // response itself serves as the capabilities. Otherwise they wait for
                    // setTenantId.
                    capabilities = response.tenant_id > 0 ? response : null;
                    saveSession();
                    // A new subject, left empty when the response names no tenants, so
                    // getTenantsObservable will fetch them.
                    tenantsSubject = BehaviorSubject.create();
                    if (response.tenants != null) {
                        tenantsSubject.onNext(response.tenants);
                    }
                    loginStateSubject.onNext(currentLoginState());
                    modelSyncManager.requestSync();
                    // Runs after the token, tenant and capabilities are set, because the tracking
                    // decision reads all three.
                    updateLocationLogging();
                    // Sends a push token that was stored while the user was logged out.
                    sendPushToken();
                    callback.onLoginResult(true, false);
                }, throwable -> {
                    Log.e("JtrApplication", "Login failed", throwable);
                    // Retrofit reports a network failure as an IOException. An HTTP error status
                    // is not one, so bad credentials give (false, false).
                    callback.onLoginResult(false, throwable instanceof IOException);
                });
    }

    /**
     * Emits the current state on subscribe, then every change.
     */
    public Observable<LoginState> getLoginStateObservable() {
        return loginStateSubject;
    }

    /**
     * The tenants of the login; asked from the backend when the login did not name them.
     */
    public Observable<List<Tenant>> getTenantsObservable() {
        // The fetch happens only while the subject is still empty and a session exists. The caller
        // gets the subject at once, and it emits when the answer arrives.
        if (!tenantsSubject.hasValue() && token != null) {
            api.getTenants()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tenants -> {
                        // Stored into the saved login, so the next start replays the tenants
                        // without a request.
                        if (loginResponse != null) {
                            loginResponse.tenants = tenants;
                            saveSession();
                        }
                        tenantsSubject.onNext(tenants);
                    }, throwable -> Log.e("JtrApplication", "Failed to get tenants", throwable));
        }
        return tenantsSubject;
    }

    public void setTenantId(int tenantId) {
        // Only a real change of tenant clears the synced data. Choosing the same tenant again
        // keeps the queue, though the capabilities are still rebuilt below.
        if (tenantId != this.tenantId) {
            modelSyncManager.clear();
        }
        this.tenantId = tenantId;
        capabilities = null;
        List<Tenant> tenants = tenantsSubject.getValue();
        if (tenants != null) {
            // There is no break, so if ids repeat, the last match wins. With no list, or no match,
            // capabilities stay null until the sync supplies them.
            for (Tenant tenant : tenants) {
                if (tenant.id == tenantId) {
                    capabilities = new UserCapabilitiesResponse(tenant);
                }
            }
        }
        saveSession();
        loginStateSubject.onNext(currentLoginState());
        modelSyncManager.requestSync();
        updateLocationLogging();
    }

    /**
     * Called by the sync with the backend's current capabilities of the user in the tenant.
     */
    public void setCapabilities(UserCapabilitiesResponse capabilities) {
        // Persisted so the flags survive a restart. Location tracking is re-evaluated because
        // user_is_online may have changed.
        this.capabilities = capabilities;
        saveSession();
        updateLocationLogging();
    }

    public UserCapabilitiesResponse getCapabilities() {
        return capabilities;
    }

    public void logout() {
        // Captured before token is nulled below. The request itself runs later on an io thread,
        // when token is already null.
        logoutToken = token;
        api.logout()
                .subscribeOn(Schedulers.io())
                .subscribe(v -> { }, e -> Log.e("JtrApplication", "Logout failed", e));
        token = null;
        loginResponse = null;
        tenantId = 0;
        capabilities = null;
        // The push token stays: Firebase hands on a new one only when it changes
        preferences.edit().clear().putString(PREF_PUSH_TOKEN, preferences.getString(PREF_PUSH_TOKEN, null)).apply();
        modelSyncManager.clear();
        // A fresh, empty tenants subject, so the next login starts without a tenant list.
        tenantsSubject = BehaviorSubject.create();
        loginStateSubject.onNext(currentLoginState());
        updateLocationLogging();
    }

    /**
     * apply() writes in the background. Gson turns a null login or capabilities into the text
     * "null", which reads back as null in onCreate.
     */
    private void saveSession() {
        preferences.edit()
                .putString(PREF_TOKEN, token)
                .putString(PREF_LOGIN, gson.toJson(loginResponse))
                .putInt(PREF_TENANT_ID, tenantId)
                .putString(PREF_CAPABILITIES, gson.toJson(capabilities))
                .apply();
    }

    public int getJtrUserId() {
        // 0 while no login is held.
        return loginResponse != null ? loginResponse.user_id : 0;
    }

    public String getUserName() {
        return loginResponse != null ? loginResponse.user_name : "";
    }

    public boolean getUserAdmin() {
        return capabilities != null && capabilities.user_admin;
    }

    /**
     * The app's own locale: all its text is Norwegian Bokmål.
     */
    public Locale getLocale() {
        return locale;
    }

    public boolean hasModule(String module) {
        // False when there are no capabilities or no module list; otherwise a linear search over
        // the module names.
        return capabilities != null && capabilities.tenant_modules != null
                && Arrays.asList(capabilities.tenant_modules).contains(module);
    }

    public String getConfiguration(String key) {
        // Null when there are no capabilities, no configuration map, or the key is absent.
        return capabilities != null && capabilities.tenant_configuration != null
                ? capabilities.tenant_configuration.get(key) : null;
    }

    /**
     * The root folder is not created here, unlike the video folder; makeFolder creates it through
     * the three-argument overload.
     */
    public File getFileLocationForImages() {
        return new File(getFilesDir(), "images");
    }

    /**
     * images/&lt;assignment&gt;[/&lt;part&gt;[/&lt;observation&gt;]], created when missing.
     */
    public File getFileLocationForImages(String assignmentUuid, String assignmentPartUuid, String observationUuid) {
        // For example, ("A", "P", null) gives and creates images/A/P.
        return makeFolder(getFileLocationForImages(), assignmentUuid, assignmentPartUuid, observationUuid);
    }

    public File getFileLocationForAttachments() {
        return new File(getFilesDir(), "attachments");
    }

    public File getFileLocationForAttachments(String assignmentUuid, String assignmentPartUuid) {
        return makeFolder(getFileLocationForAttachments(), assignmentUuid, assignmentPartUuid, null);
    }

    public File getFileLocationForVideos() {
        File folder = new File(getFilesDir(), "videos");
        // Created on every call, so callers can write into the folder at once.
        folder.mkdirs();
        return folder;
    }

    private static File makeFolder(File folder, String... names) {
        for (String name : names) {
            // Stops at the first null, so ("A", null, "O") gives root/A and "O" is ignored.
            if (name == null) {
                break;
            }
            folder = new File(folder, name);
        }
        // mkdirs also creates the root. Its result is not checked, so the folder is returned
        // either way.
        folder.mkdirs();
        return folder;
    }

    /**
     * File names of images and attachments are kept relative to their root, beginning with the
     * assignment's folder.
     */
    public String getAssignmentUuidFromFilename(String filename) {
        int slash = filename.indexOf('/');
        // For example, "abc/def/x.jpg" gives "abc"; a name with no slash gives null.
        return slash >= 0 ? filename.substring(0, slash) : null;
    }

    /**
     * A camera output file under the files dir (the FileProvider's files-path), on the same file
     * system as the images root so it can be renamed into it. It is not created: AssignmentActivity
     * tells a photo from a gallery pick by whether the camera wrote it.
     */
    public File createTemporaryImageFile() throws IOException {
        File folder = new File(getFilesDir(), "camera");
        folder.mkdirs();
        // A random UUID name, so one capture never overwrites another.
        return new File(folder, "photo_" + UUID.randomUUID() + ".jpg");
    }

    private Observable<String> postException(Throwable throwable, Object customData) {
        ErrorReport report = new ErrorReport();
        // Built on the calling thread. From the crash handler that is the thread that crashed,
        // since subscribeOn only moves the request.
        report.thread_name = Thread.currentThread().getName();
        report.throwable = throwable;
        report.custom_data = customData;
        return api.logUncaughtException(report);
    }

    /**
     * Sends the error to the backend in the background; never throws.
     */
    public void attemptPostExceptionToBackend(Throwable throwable, Object customData) {
        // The try also catches failures thrown while the report or the call is being built, before
        // any subscriber exists.
        try {
            postException(throwable, customData)
                    .subscribeOn(Schedulers.io())
                    .subscribe(s -> { }, e -> Log.e("JtrApplication", "Failed to post exception", e));
        } catch (Throwable t) {
            Log.e("JtrApplication", "Failed to post exception", t);
        }
    }

    /**
     * Kept, and sent to the backend while logged in (else after the next login).
     */
    public void updatePushToken(String pushToken) {
        // Stored first, so a token that arrives while logged out is sent by the next login's
        // sendPushToken.
        preferences.edit().putString(PREF_PUSH_TOKEN, pushToken).apply();
        sendPushToken();
    }

    private void sendPushToken() {
        String pushToken = preferences.getString(PREF_PUSH_TOKEN, null);
        if (token != null && pushToken != null) {
            api.updatePushToken(pushToken)
                    .subscribeOn(Schedulers.io())
                    .subscribe(r -> { }, e -> Log.e("JtrApplication", "Failed to send push token", e));
        }
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Location logging runs while the user is logged in to a tenant, online, and has granted a
     * location permission.
     */
    public void updateLocationLogging() {
        // Either the fine or the coarse location permission is enough.
        boolean permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(this, LocationTrackingService.class);
        try {
            // Every condition must hold, for example a logged-in user in tenant 7 who is online
            // and has a location permission. Any missing condition stops the service.
            if (token != null && tenantId > 0 && capabilities != null && capabilities.user_is_online && permitted) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                stopService(intent);
            }
        } catch (RuntimeException e) {
            Log.e("JtrApplication", "Failed to update location logging", e);
            attemptPostExceptionToBackend(e, null);
        }
    }
}
