/*
 * The backend is asked once per onCreate to verify the assignment. Only when it reports no missing
 * image does the screen load the backend's report page and enable sending. Sending does not call
 * the backend directly: it queues a SendAssignmentReportMutation through the ModelSyncManager and
 * closes the screen. The assignment is observed only to read its recipients.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.UUID;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;
import no.melmeren.apps.jtr.oppdrag.sync.SendAssignmentReportMutation;

/**
 * Checks with the backend that every image of the assignment has reached it, shows the report
 * page the backend makes of it, then sends the report to the assignment's recipients.
 */
public class PreviewActivity extends BaseActivity {

    private Assignment assignment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        final JtrApplication application = (JtrApplication) getApplication();
        final String assignmentUuid = getIntent().getStringExtra("assignmentUuid");
        final TextView statusView = findViewById(R.id.preview_status);
        final View sendButton = findViewById(R.id.preview_send_button);
        final View spinner = findViewById(R.id.spinner);
        final WebView reportView = findViewById(R.id.preview_webview);
        // Disabled until the check passes, so a report whose images have not all reached the
        // backend cannot be sent from here.
        sendButton.setEnabled(false);

        // Keeps the field current. It may still be null when the verification answer arrives; the
        // recipient text is then empty.
        application.getModelSyncManager().getAssignmentObservable(assignmentUuid)
                .compose(bindToLifecycle())
                .subscribe(a -> assignment = a);

        // subscribeOn is needed because the synchronous call adapter runs the request on the
        // subscribing thread.
        application.getApi().verifyAssignmentForPreview(assignmentUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(response -> {
                    spinner.setVisibility(View.GONE);
                    // A null or empty list both mean that nothing is missing.
                    if (response.missingImageSha1s == null || response.missingImageSha1s.isEmpty()) {
                        StringBuilder recipients = new StringBuilder();
                        if (assignment != null && assignment.recipients != null) {
                            for (Recipient recipient : assignment.recipients) {
                                recipients.append("\n").append(recipient.email);
                            }
                        }
                        statusView.setText("Rapporten er klar til sending til:" + recipients);
                        // Built from the same app_backend base URL that Retrofit uses, with
                        // "report/" and the uuid appended.
                        reportView.loadUrl(getString(R.string.app_backend) + "report/" + assignmentUuid);
                        sendButton.setEnabled(true);
                    } else {
                        // For example, two missing images give "2 bildefil(er) ...". The button
                        // stays disabled, and there is no retry until the screen is opened again.
                        statusView.setText(response.missingImageSha1s.size()
                                + " bildefil(er) er ikke lastet opp ennå. Vent til synkroniseringen er ferdig og prøv igjen.");
                    }
                }, throwable -> {
                    spinner.setVisibility(View.GONE);
                    statusView.setText("Kunne ikke kontakte serveren. Prøv igjen senere.");
                });

        RxView.clicks(sendButton)
                .compose(bindToLifecycle())
                .subscribe(clicked -> {
                    application.getModelSyncManager().applyMutation(new SendAssignmentReportMutation(
                            assignmentUuid, assignment.recipients, UUID.randomUUID().toString()));
                    Toast.makeText(this, "Rapporten sendes", Toast.LENGTH_LONG).show();
                    finish();
                });
    }
}
