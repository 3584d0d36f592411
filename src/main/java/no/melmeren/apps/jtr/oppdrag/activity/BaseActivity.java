/*
 * Shared base activity with four jobs: sending the user to login or tenant selection when the
 * application's login state requires it, binding sync-status views to the model sync manager,
 * resolving MIME type and size for content and file Uris, and copying a Uri to a local file. The
 * copy runs on a worker thread while a non-cancelable dialog shows its progress. Progress, errors
 * and the final SHA-1 hex digest pass from the worker to the main thread through Rx subjects, and
 * each subscription ends when the dialog view detaches. The dialog, the copy thread and the
 * throttle timestamp are held in fields, so starting a second copy before the first ends
 * overwrites them.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;

public class BaseActivity  extends RxAppCompatActivity {
    /**
     * Holds the copy dialog while it is showing; its dismiss listener sets this back to null.
     */
    AlertDialog copyFileDialog = null;
    /**
     * Worker thread of the running copy; its finally block clears this whether the copy succeeds
     * or fails.
     */
    Thread copyThread = null;
    /**
     * Elapsed-realtime milliseconds of the last progress emission. It is set when the dialog
     * opens, read and updated by the worker thread, and reset to 0 on dismiss.
     */
    long copyLastProgressUpdate = 0L;
    /**
     * Non-null exactly while the sync icon is rotating, so the sync subscriber starts or clears
     * the animation only when the state changes.
     */
    protected Animation synchronizingIconAnimation = null;

    /**
     * Subclasses return false to stay open while logged out.
     */
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Subclasses return false to stay open while logged in with tenantId 0.
     */
    protected boolean requiresTenantId() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final JtrApplication application = (JtrApplication) getApplication();

        // When both checks are off, no login-state subscription is made at all.
        if (requiresLogin() || requiresTenantId()) {
            application.getLoginStateObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.bindToLifecycle())
                    .subscribe(loginState -> {
                        // When logged out, only requiresLogin decides and the tenant check is
                        // skipped; finish() keeps this activity off the back stack after
                        // redirecting.
                        if (!loginState.loggedIn) {
                            if (requiresLogin()) {
                                startActivity(new Intent(this, LoginActivity.class));
                                finish();
                            }
                        } else {
                            // A tenantId of 0 sends the user to tenant selection, but only once
                            // login has succeeded.
                            if (loginState.tenantId == 0 && requiresTenantId()) {
                                startActivity(new Intent(this, TenantSelectActivity.class));
                                finish();
                            }
                        }
                    });
        }
    }


    /**
     * Replaces the action bar contents with the inflated layout; setting the display options to
     * DISPLAY_SHOW_CUSTOM alone clears the other display flags. With addReturnListener the layout
     * must contain R.id.back_button, whose clicks act as the back key until the activity's
     * lifecycle ends.
     */
    protected View showCustomActionBar(int customView, boolean addReturnListener) {

        View v = getLayoutInflater().inflate(customView, null);
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        if (addReturnListener) {
            RxView.clicks(v.findViewById(R.id.back_button)).compose(this.bindToLifecycle()).subscribe(o -> {
                onBackPressed();
            });
        }

        return v;
    }


    /**
     * Each of the three views may be null and is then skipped; if all are null, no subscription is
     * made. The two error icons are mutually exclusive: the backend icon shows when
     * lastSyncErrorBackend is set, and the general icon only when lastSyncError is set without it.
     */
    public void setupModelSyncIndicators(View lastSyncErrorIcon, View lastSyncErrorBackendIcon, View synchronizingIndicator) {
        ImageView synchronizingIcon = null;
        if (synchronizingIndicator != null) {
            synchronizingIcon = synchronizingIndicator.findViewById(R.id.synchronizing_indicator_icon);
        }

        // An effectively final copy is needed so the lambda below can capture it.
        final ImageView synchronizingIconFinal = synchronizingIcon;

        if (lastSyncErrorIcon != null || lastSyncErrorBackendIcon != null || synchronizingIndicator != null) {

            JtrApplication application = (JtrApplication) getApplication();
            application.getModelSyncManager().getCurrentlySynchronizingSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle()).subscribe(s -> {
                if (synchronizingIndicator != null) {
                    synchronizingIndicator.setVisibility(s.currentlySynchronizing ? View.VISIBLE : View.GONE);

                    if (synchronizingIconFinal != null) {
                        // Checking the animation field keeps repeated "still synchronizing"
                        // emissions from restarting the rotation.
                        if (s.currentlySynchronizing && synchronizingIconAnimation == null) {
                            synchronizingIconAnimation = AnimationUtils.loadAnimation(this, R.anim.infinite_rotation);
                            synchronizingIconFinal.startAnimation(synchronizingIconAnimation);
                        } else if (!s.currentlySynchronizing && synchronizingIconAnimation != null) {
                            synchronizingIconAnimation = null;
                            synchronizingIconFinal.clearAnimation();
                        }
                    }
                }
                if (lastSyncErrorBackendIcon != null) {
                    lastSyncErrorBackendIcon.setVisibility(s.lastSyncErrorBackend ? View.VISIBLE : View.GONE);
                }
                if (lastSyncErrorIcon != null) {
                    lastSyncErrorIcon.setVisibility(s.lastSyncError && !s.lastSyncErrorBackend ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Content Uris ask the resolver; file Uris look up the lowercased extension taken from the Uri
     * string. Any other scheme, or an unknown extension, yields null.
     */
    public String getMimeTypeFromUri(Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = getContentResolver().getType(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return type;
    }

    /**
     * Returns null for schemes other than content and file, or when the lookup throws; failures
     * are logged, not rethrown. For content Uris, the SIZE column of the first row is read, and a
     * null cursor throws inside the try and is caught.
     */
    protected Long getFileSizeFromUri(Uri uri) {
        Long size = null;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor returnCursor = getContentResolver().query(uri, null, null, null, null)) {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                size = returnCursor.getLong(sizeIndex);
            } catch (Exception e) {
                Log.e("AssignmentActivity", "Failed to get file size for " + uri);
            }

        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            try {
                // File.length() returns 0 for a missing file instead of throwing, so a missing
                // file yields 0, not null.
                size = new File(uri.getPath()).length();
            } catch (Exception e) {
                Log.e("AssignmentActivity", "Failed to get file size for " + uri);
            }
        }
        return size;
    }

    /**
     * Must run on the main thread, because it builds and shows the dialog. On success,
     * onFileCopied gets the lowercase hex SHA-1 of the copied bytes on the main thread, and then
     * the dialog closes. On IOException, dst is deleted, the error group with its close button is
     * shown, and the callback is not called. fileSize only drives the display: null gives an
     * indeterminate bar and hides the total.
     */
    protected void copyFileAsyncWithDialog(final Uri src, final Long fileSize, final File dst, final Consumer<String> onFileCopied) {
        // Seeded with 0 so its subscriber renders zero progress at once. The error and hash
        // subjects are publish subjects, but all three are subscribed before the thread starts, so
        // no emission is missed.
        final BehaviorSubject<Long> progressUpdateSubject = BehaviorSubject.createDefault(0L);
        final PublishSubject<Throwable> errorUpdateSubject = PublishSubject.create();
        final PublishSubject<String> hashVerifiedSubject = PublishSubject.create();

        final View mainView = getLayoutInflater().inflate(R.layout.dialog_copy_file, null);
        final View progressGroup = mainView.findViewById(R.id.copy_progress_group);
        final ProgressBar progressBar = mainView.findViewById(R.id.copy_progress);
        final TextView bytesCopied = mainView.findViewById(R.id.copy_bytes_copied);
        final TextView bytesCopySeparator = mainView.findViewById(R.id.copy_bytes_separator);
        final TextView bytesTotal = mainView.findViewById(R.id.copy_bytes_total);
        progressBar.setIndeterminate(fileSize == null);
        final View errorGroup = mainView.findViewById(R.id.copy_error_group);
        final Button closeButton = mainView.findViewById(R.id.copy_error_close);
        // Seeding the throttle clock here means the first in-loop progress update comes at least
        // 200 ms after the dialog opens.
        copyLastProgressUpdate = SystemClock.elapsedRealtime();

        if (fileSize != null) {
            bytesTotal.setText(String.valueOf(fileSize));
        } else {
            bytesTotal.setVisibility(View.GONE);
            bytesCopySeparator.setVisibility(View.GONE);
        }
        bytesCopied.setText("0");

        // Non-cancelable, so only the close button or a finished hash dismisses it; the dismiss
        // listener resets the shared copy fields.
        copyFileDialog = new AlertDialog.Builder(this)
                .setTitle("Kopierer fil...")
                .setView(mainView)
                .setCancelable(false)
                .setOnDismissListener(dialog -> {
                    copyFileDialog = null;
                    copyLastProgressUpdate = 0L;
                })
                .show();

        progressUpdateSubject.observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(mainView))
                .subscribe(copiedBytes -> {
                    if (fileSize != null && fileSize > 0) {
                        // Converts bytes to a percentage, for example 150 of 400 bytes gives
                        // 15000/400 = 37.5, which rounds to 38. The fileSize > 0 guard prevents
                        // division by zero.
                        progressBar.setProgress(Math.round((float) (copiedBytes * 100) / fileSize));
                    }
                    bytesCopied.setText(String.valueOf(copiedBytes));
                });

        // take(1) handles only the first error, switching the dialog from the progress view to the
        // error view.
        errorUpdateSubject.observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(mainView))
                .take(1)
                .subscribe(t -> {
                    progressGroup.setVisibility(View.GONE);
                    errorGroup.setVisibility(View.VISIBLE);

                    Log.e("AssignmentActivity", "Failed to copy uri to file", t);
                });

        hashVerifiedSubject.observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(mainView))
                .take(1)
                .subscribe(verifiedHash -> {
                    if (onFileCopied != null) {
                        onFileCopied.accept(verifiedHash);
                    }
                    // Dismissing here also triggers the dismiss listener, which nulls
                    // copyFileDialog.
                    copyFileDialog.dismiss();
                });

        // The close button sits in the error group, so it is reachable only after a failure.
        RxView.clicks(closeButton)
                .takeUntil(RxView.detaches(closeButton))
                .take(1)
                .subscribe(o -> copyFileDialog.dismiss());

        copyThread = new Thread(() -> {
            // An IOException from opening, reading or writing lands in the catch below.
            try (InputStream inputStream = getContentResolver().openInputStream(src)) {
                int read;
                final int BUFFER_SIZE = 64 * 1024;
                final byte[] buffer = new byte[BUFFER_SIZE];

                MessageDigest sha1 = null;
                try {
                    sha1 = MessageDigest.getInstance("SHA1");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException("This version of Java does not support MessageDigest SHA1");
                }

                try (OutputStream outputStream = new FileOutputStream(dst)) {
                    long copiedBytes = 0;
                    long now = 0;
                    // Each chunk is hashed and written with the same length, so the digest covers
                    // exactly the bytes in dst. The loop stops when read returns -1 (or 0).
                    while ((read = inputStream.read(buffer)) > 0) {
                        sha1.update(buffer, 0, read);
                        outputStream.write(buffer, 0, read);

                        copiedBytes += read;
                        now = SystemClock.elapsedRealtime();
                        // Throttle progress updates to the UI
                        if (now > copyLastProgressUpdate + 200) {
                            progressUpdateSubject.onNext(copiedBytes);
                            copyLastProgressUpdate = now;
                        }
                    }
                    // An unconditional final emission, so the view shows the full byte count even
                    // if the last chunk fell inside the throttle window.
                    progressUpdateSubject.onNext(copiedBytes);

                    final byte[] fileHashBytes = sha1.digest();
                    StringBuilder sb = new StringBuilder(fileHashBytes.length * 2);

                    for (int i = 0; i < fileHashBytes.length; i++) {
                        // Formatter treats a negative byte as unsigned, so each byte becomes
                        // exactly two lowercase hex digits; a 20-byte SHA-1 gives 40 characters.
                        sb.append(String.format("%02x", fileHashBytes[i]));
                    }

                    hashVerifiedSubject.onNext(sb.toString());
                }
            } catch (IOException e) {
                // Removes the partial file so a failed copy leaves nothing at dst.
                dst.delete();
                errorUpdateSubject.onNext(e);
            } finally {
                copyThread = null;
            }
        });
        copyThread.start();
    }

    /**
     * Returns basename.extension if free, otherwise tries " (2)", " (3)" and so on. For example,
     * with existing {"a.pdf", "a (2).pdf"} it returns "a (3).pdf".
     */
    protected String findNextName(final Set<String> existing, final String basename, final String extension) {
        String candidate = basename + "." + extension;

        int suffix = 2;
        while (existing.contains(candidate)) {
            candidate = basename + " (" + suffix + ")." + extension;
            suffix++;
        }

        return candidate;
    }
}
