/*
 * Edits one assignment, identified by the "assignmentUuid" intent extra, and keeps its form in
 * step with the model held by the application's model sync manager. Every emission of the
 * assignment observable replaces the cached snapshot. The first one also wires up all views and
 * subscriptions through initializeActivity, and each one calls updateView to push model values
 * into the widgets. Edits travel the other way as mutations passed to applyMutation, and the
 * per-field CurrentValue caches stop values written by updateView from being echoed back as new
 * mutations. Images, attachments and videos come in through startActivityForResult and are turned
 * into uploads and mutations in onActivityResult. The nested pager adapter gets this activity's
 * lifecycle calls, plus catch-up calls when it is created late.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationRestriction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.ChecklistField;
import no.melmeren.apps.jtr.oppdrag.model.Contact;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.sync.CompleteAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteWasteDisposalMutation;
import no.melmeren.apps.jtr.oppdrag.sync.FileUpload;
import no.melmeren.apps.jtr.oppdrag.sync.SetAssignmentRecipientsMutation;
import no.melmeren.apps.jtr.oppdrag.sync.StartAssignmentMutation;
import no.melmeren.apps.jtr.oppdrag.sync.UpdateAssignmentValuesMutation;
import no.melmeren.apps.jtr.oppdrag.util.AssignmentPartPagerAdapter;
import no.melmeren.apps.jtr.oppdrag.util.BitmapUtil;
import no.melmeren.apps.jtr.oppdrag.util.CustomDigitsKeyListener;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;
import no.melmeren.apps.jtr.oppdrag.util.ImageMaxSizeTransformation;
import no.melmeren.apps.jtr.oppdrag.util.NoFilterArrayAdapter;

/**
 * Implements the date picker callback, which turns the chosen day into a "date" mutation, and a
 * connection-failure listener that only logs.
 */
public class AssignmentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request codes that onActivityResult uses to tell results apart. They must stay distinct from
     * each other and from the two public codes below.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 55;
    private static final int REQUEST_ATTACHMENT_CAPTURE = 111;
    private static final int REQUEST_VIDEO_CAPTURE = 99;
    /**
     * REQUEST_IMAGE_EDIT is the code used when runImageBrowser starts the image browser, so its
     * result comes back here under this value.
     */
    public static final int REQUEST_IMAGE_EDIT = 77;
    public static final int REQUEST_ATTACHMENT_EDIT = 88;
    /**
     * Joins address1 and address2 into the single location field, and the location subscriber
     * splits on its first occurrence only. Example: "X, Y, Z" becomes address1 "X" and address2
     * "Y, Z".
     */
    public final static String ADDRESS_SEPARATOR = ", ";

    /**
     * Bundle keys read back in onCreate. The capture keys let a capture result that arrives after
     * the activity is recreated land on the same part or observation, and let the pager reopen it.
     */
    private static final String STATE_KEY_CURRENT_ASSIGNMENT_PART_UUID = "CURRENT_ASSIGNMENT_PART_UUID";
    private static final String STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID = "CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID";
    private static final String STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID = "CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID";
    private static final String STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID = "CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID";
    private static final String STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE = "CURRENT_TEMPORARY_PHOTO_FILE";

    private JtrApplication application;
    private View contentView;
    private View actionBar;
    private TextView actionbarTitleTextView;
    private TextView actionbarTitleTextViewSub;

    private AppBarLayout appbar;
    private AutoCompleteTextView locationEditText;
    private View navigationButton;
    private TextView referenceEditText;
    private AutoCompleteTextView customerEditText;
    private AutoCompleteTextView contactEditText;
    private TextView emailEditText;
    private TextView phoneEditText;
    private TextView poNumberEditText;
    private TextView descriptionEditText;
    private TextView internalNoteEditText;
    private TextView personnelEditText;
    private EditText dateEditText;
    private AutoCompleteTextView handbookEditText;
    private TextView operatorEditText;
    private TextView displayIdEditText;
    private ImageView backgroundImageView;
    private TextView assignmentPartsPlaceholder;

    private SimpleDateFormat fieldDateFormat;
    private SimpleDateFormat lastChangedDateFormat;

    /**
     * Taken from the intent as an enum ordinal. It controls which form fields are hidden before
     * any model data arrives.
     */
    private LightweightAssignment.Type assignmentType;
    private String assignmentUuid;
    /**
     * Makes sure initializeActivity runs only once, on the first non-null assignment emission,
     * even though the observable keeps emitting.
     */
    private boolean activityInitialized = false;
    /**
     * Tracks focus so that a click reopens the date picker only while the field already has focus.
     * The first tap is handled by the focus-change subscriber.
     */
    private boolean dateEditTextFocused = false;
    /**
     * The sentinel -1 makes the first updateView format and show the model date. Later calls
     * reformat only when assignment.date changes.
     */
    private long dateCurrentValue = -1;
    private String dateCurrentStringValue = "";
    /**
     * The latest snapshot from the model observable. It stays null until the first emission, so
     * handlers created before that must not run.
     */
    private Assignment assignment = null;
    private boolean isNewAssignment = false;
    /**
     * Starts equal to isNewAssignment. The assignment subscriber clears it once the model changes
     * after opening, and onBackPressed offers deletion only while it is still true.
     */
    private boolean isDeletableOnExit = false;
    private boolean isAttachmentsAdded = false;

    private View addImageButton;
    private ViewGroup imagesContainer;
    private View addAttachmentButton;
    private ViewGroup attachmentsContainer;

    /**
     * The file the camera app writes into. It is saved in the instance state because the camera
     * can outlive this activity's process or instance.
     */
    private File currentTemporaryPhotoFile;

    /**
     * The part the pager should jump to when it next shows up in assignment.parts. It is set on
     * creating a part and on restore, and cleared once the jump happens.
     */
    private String newlyCreatedAssignmentPartUuid = null;
    private String currentImageCaptureAssignmentPartUuid;
    private String currentAttachmentCaptureObservationPartUuid;
    private String currentVideoCaptureAssignmentPartUuid;
    private String currentAttachmentCaptureAssignmentPartUuid;
    private String currentImageCaptureObservationUuid;
    /**
     * When this is set along with a matching part, updateView asks the pager adapter to reopen
     * this observation's dialog, and then clears it.
     */
    private String currentlyEditingObservationUuid = null;

    private AssignmentPartPagerAdapter assignmentPartPagerAdapter;
    private ViewPager assignmentPartsPager;
    private TabLayout assignmentPartsTabBarView;

    /**
     * Set by updateView just before it writes model text into the location field. It stops the
     * debounced subscriber from asking Places for predictions about text the user did not type.
     */
    private boolean locationEditTextUpdatedExternally = false;

    /**
     * Each cache holds the last text written to its field or sent as a mutation. Subscribers send
     * a mutation only when the field differs from it, and updateView rewrites a field only when
     * the model differs from it.
     */
    private String locationCurrentValue = "";
    private String referenceCurrentValue = "";
    private String customerCurrentValue = "";
    private String contactCurrentValue = "";
    private String handbookCurrentValue = "";
    private String emailCurrentValue = "";
    private String phoneCurrentValue = "";
    private String poNumberCurrentValue = "";
    private String operatorCurrentValue = "";
    private String displayIdCurrentValue = "";
    private String descriptionCurrentValue = "";
    private String internalNoteCurrentValue = "";
    private String personnelCurrentValue = "";

    private List<Customer> customers;
    private ArrayAdapter<String> customersAdapter;
    private List<Contact> contacts;
    private ArrayAdapter<String> contactsAdapter;
    private ArrayAdapter<String> handbooksAdapter;

    private File currentBackgroundImageFile = null;

    /**
     * Carries Places results from the callback thread to the adapter. Because it is a
     * BehaviorSubject, a late subscriber still gets the most recent prediction list.
     */
    private BehaviorSubject<List<AutocompletePrediction>> predictionBufferSubject = BehaviorSubject.create();
    private PredictedAddressAdapter addressAdapter;
    private PlacesClient placesClient;
    private AutocompleteSessionToken placesSessionToken;
    private List<AssignmentDocument> assignmentDocuments;
    private List<AssignmentRecipient> assignmentRecipients;
    /**
     * Revision counters let updateView rebuild the parts, images, attachments and disposals
     * sections only when the model reports a new revision, not on every emission.
     */
    private int lastKnownAssignmentPartsRevision = 0;
    private int lastKnownAssignmentImagesRevision = 0;
    private int lastKnownAssignmentAttachmentsRevision = 0;
    private int lastKnownAssignmentWasteDisposalRevision = 0;

    /**
     * Kept in sync in updateView: true for admins or when the status is editable. It also gates
     * recipient checkboxes, the add-part button and the browsers' edit mode.
     */
    public boolean assignmentEditable = false;
    private List<DisposalLocation> allDisposalLocations = new ArrayList<>();
    private List<WasteType> allWasteTypes = new ArrayList<>();
    private List<Checklist> checklists;

    /**
     * Builds the collapsed-toolbar subtitle as "location (date)" from the two cached strings.
     * Example: "X" and "Mon 01. Jan" give "X (Mon 01. Jan)".
     */
    protected void updateActionbarTitleTextViewSubValue() {
        actionbarTitleTextViewSub.setText(locationCurrentValue + " ("+ dateCurrentStringValue + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture targets. Only one branch of the chain runs, so an image capture
        // target beats a video target, which beats the plain current-page uuid.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID)) {
                currentImageCaptureAssignmentPartUuid = savedInstanceState.getString(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID);
                // Reusing newlyCreatedAssignmentPartUuid makes updateView move the pager back to
                // the part that started the capture once the parts arrive.
                newlyCreatedAssignmentPartUuid = currentImageCaptureAssignmentPartUuid;
                if (savedInstanceState.containsKey(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID)) {
                    currentImageCaptureObservationUuid = savedInstanceState.getString(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID);
                    // Copying the observation uuid means the observation dialog is reopened on
                    // that part after recreation, through prepareToReopenObservationDialog in
                    // updateView.
                    currentlyEditingObservationUuid = currentImageCaptureObservationUuid;
                }
            } else if (savedInstanceState.containsKey(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID)) {
                currentVideoCaptureAssignmentPartUuid = savedInstanceState.getString(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID);
                newlyCreatedAssignmentPartUuid = currentVideoCaptureAssignmentPartUuid;
            } else if (savedInstanceState.containsKey(STATE_KEY_CURRENT_ASSIGNMENT_PART_UUID)) {
                newlyCreatedAssignmentPartUuid = savedInstanceState.getString(STATE_KEY_CURRENT_ASSIGNMENT_PART_UUID);
            }
            if (savedInstanceState.containsKey(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE)) {
                // Only the path is stored. The File object is rebuilt so that onActivityResult can
                // rename or inspect the camera output.
                currentTemporaryPhotoFile = new File(savedInstanceState.getString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE));
            }
        }
        assignmentUuid = getIntent().getStringExtra("assignmentUuid");
        // Missing extra gives ordinal 0, which is the first Type constant. An ordinal outside the
        // enum range throws ArrayIndexOutOfBoundsException.
        assignmentType = LightweightAssignment.Type.values()[getIntent().getIntExtra("assignmentType", 0)];
        application = (JtrApplication) getApplication();
        // Inflated without a parent, and kept in contentView, so that findViewById calls and
        // RxView.detaches(contentView) all refer to this root.
        contentView = getLayoutInflater().inflate(R.layout.activity_assignment, null);
        setContentView(contentView);

        actionBar = showCustomActionBar(R.layout.actionbar_assignment, true);
        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon),
                actionBar.findViewById(R.id.synchronizing_indicator));

        // Waste-disposal assignments hide the customer-contact fields. The view two levels above
        // each EditText is hidden, so the whole input wrapper goes and not only the text box.
        if (assignmentType == LightweightAssignment.Type.waste_disposal) {
            ((View) contentView.findViewById(R.id.po_number_edittext).getParent().getParent()).setVisibility(View.GONE);
            ((View) contentView.findViewById(R.id.description_edittext).getParent().getParent()).setVisibility(View.GONE);
            ((View) contentView.findViewById(R.id.contact_edittext).getParent().getParent()).setVisibility(View.GONE);
            ((View) contentView.findViewById(R.id.email_edittext).getParent().getParent()).setVisibility(View.GONE);
            ((View) contentView.findViewById(R.id.phone_edittext).getParent().getParent()).setVisibility(View.GONE);
            contentView.findViewById(R.id.assignment_images_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.GONE);
            contentView.findViewById(R.id.recipients_container).setVisibility(View.GONE);
            // Only layouts that contain this grid need the change. The operator and display-id
            // inputs move up to row 1 to fill the space left by the hidden fields, and on other
            // layouts the lookup returns null and nothing changes.
            GridLayout gridFormContainer = contentView.findViewById(R.id.grid_form_container);
            if (gridFormContainer != null) {
                View operatorTextInputLayout = contentView.findViewById(R.id.operator_edittext_textinputlayout);
                GridLayout.LayoutParams operatorTextInputLayoutParams = (GridLayout.LayoutParams) operatorTextInputLayout.getLayoutParams();
                operatorTextInputLayoutParams.rowSpec = GridLayout.spec(1);
                operatorTextInputLayout.setLayoutParams(operatorTextInputLayoutParams);
                View displayIdTextInputLayout = contentView.findViewById(R.id.displayid_edittext_textinputlayout);
                GridLayout.LayoutParams displayIdTextInputLayoutParams = (GridLayout.LayoutParams) displayIdTextInputLayout.getLayoutParams();
                displayIdTextInputLayoutParams.rowSpec = GridLayout.spec(1);
                displayIdTextInputLayout.setLayoutParams(displayIdTextInputLayoutParams);
            }
        } else if (assignmentType == LightweightAssignment.Type.tank_report || assignmentType == LightweightAssignment.Type.inspection || assignmentType == LightweightAssignment.Type.post_renewal || assignmentType == LightweightAssignment.Type.pumping) {
            // These types start with the disposal button hidden. initializeActivity shows it again
            // when the assignment already has waste disposals.
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.GONE);
        }
        if (assignmentType != LightweightAssignment.Type.waste_disposal) {
            actionBar.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
        }

        // Checked only after setContentView has run. Without a uuid the model observable has
        // nothing to track, so the activity fails hard instead of showing an empty form.
        if (assignmentUuid == null) {
            throw new RuntimeException("AssignmentActivity started without providing assignmentUuid");
        }
        isNewAssignment = getIntent().getBooleanExtra("isNewAssignment", false);
        isDeletableOnExit = isNewAssignment;
        // fieldDateFormat gives the short date shown in the field and subtitle.
        // lastChangedDateFormat gives the day and month in the "last changed" line, both in the
        // application's locale.
        fieldDateFormat = new SimpleDateFormat("EEE dd. MMM", application.getLocale());
        lastChangedDateFormat = new SimpleDateFormat("d. MMMM", application.getLocale());

        // The main model subscription. It emits on the main thread, so every view update and
        // assignment swap happens on the UI thread.
        application.getModelSyncManager().getAssignmentObservable(assignmentUuid)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(updatedAssignment -> {
                    if (updatedAssignment != null) {
                        // Deletability ends with the first emission after opening. If the previous
                        // snapshot already had attachments and no attachment was noted yet, that
                        // emission is counted as attachments and the flag stays set. Example: open
                        // a new assignment (emission 1, snapshot null, skipped), then any change
                        // (emission 2, no attachments) clears isDeletableOnExit.
                        if (assignment != null && isDeletableOnExit) {
                            if (!isAttachmentsAdded && assignment.attachments != null && assignment.attachments.size() > 0) {
                                isAttachmentsAdded = true;
                            } else {
                                isDeletableOnExit = false;
                            }
                        }
                        // Assigned before initializeActivity and updateView, because both read the
                        // assignment field and not the lambda argument.
                        assignment = updatedAssignment;
                        if (!activityInitialized) {
                            activityInitialized = true;
                            // Passes the savedInstanceState captured by onCreate so the pager
                            // adapter can restore its own state, even though this runs later and
                            // asynchronously.
                            initializeActivity(savedInstanceState);
                        }
                        updateView();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the visible part's uuid. On restore, onCreate uses it only when no image or video
        // capture key is present.
        if (assignmentPartPagerAdapter != null) {
            outState.putString(STATE_KEY_CURRENT_ASSIGNMENT_PART_UUID,
                    assignmentPartPagerAdapter.getItemUuid(assignmentPartsPager.getCurrentItem()));
        }
        if (currentImageCaptureAssignmentPartUuid != null) {
            outState.putString(STATE_KEY_CURRENT_IMAGE_CAPTURE_ASSIGNMENT_PART_UUID, currentImageCaptureAssignmentPartUuid);
        }
        if (currentImageCaptureObservationUuid != null) {
            outState.putString(STATE_KEY_CURRENT_IMAGE_CAPTURE_OBSERVATION_UUID, currentImageCaptureObservationUuid);
        }
        if (currentVideoCaptureAssignmentPartUuid != null) {
            outState.putString(STATE_KEY_CURRENT_VIDEO_CAPTURE_ASSIGNMENT_PART_UUID, currentVideoCaptureAssignmentPartUuid);
        }
        if (currentTemporaryPhotoFile != null) {
            outState.putString(STATE_KEY_CURRENT_TEMPORARY_PHOTO_FILE,
                    currentTemporaryPhotoFile.getPath());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Nested fragments get the back press first. The deletion prompt only comes up once there
        // is nothing left to pop.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            if (isDeletableOnExit) {
                // Offers to delete a freshly created assignment that nothing was entered into.
                // Either button still finishes the back navigation after dismissing the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Slette oppdraget?")
                        .setMessage("Ingen informasjon er lagt inn på dette nyopprettede oppdraget. Vil du slette det?")
                        .setPositiveButton("Slett", (dialog, which) -> {
                            // Queued before the activity closes, so the delete goes through the
                            // same mutation path as every other change.
                            application.getModelSyncManager().applyMutation(new DeleteAssignmentMutation(assignmentUuid));
                            dialog.dismiss();
                            super.onBackPressed();
                        })
                        .setNegativeButton("Behold", (dialog, which) -> {
                            dialog.cancel();
                            super.onBackPressed();
                        }).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Lifecycle flags for the pager adapter. It is created only when the first model emission
     * arrives, which can be after onStart or onResume has already run.
     */
    boolean started = false;
    boolean resumed = false;

    @Override
    protected void onStart() {
        // The adapter is told before super, so it sees start at the same point in the activity's
        // own start.
        started = true;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        resumed = true;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared before pausing the adapter, so a later initializeActivity will not call onResume
        // on an adapter while the activity is paused.
        resumed = false;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        started = false;
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Lets the adapter release its own resources. It may still be null if no model emission
        // ever arrived.
        if (assignmentPartPagerAdapter != null) {
            assignmentPartPagerAdapter.onDestroy();
        }
        super.onDestroy();
    }

    private void initializeActivity(Bundle savedInstanceState) {
        backgroundImageView = findViewById(R.id.background_image_view);
        assignmentPartsPlaceholder = findViewById(R.id.assignments_parts_placeholder);
        // Shows the placeholder when there are no parts yet. updateView toggles it again whenever
        // the parts revision changes.
        assignmentPartsPlaceholder.setVisibility(assignment.parts == null || assignment.parts.size() <= 0 ? View.VISIBLE : View.GONE);
        String assignmentActionBarTitle = isNewAssignment ? "Nytt oppdrag" : "Rediger oppdrag";
        // Adds a type-specific suffix to the title and sets the type-specific placeholder text.
        // Types without a case keep the generic title.
        switch (assignment.type) {
            case inspection:
                assignmentActionBarTitle += " (Rørinspeksjon)";
                assignmentPartsPlaceholder.setText("Inspeksjoner du legger til vil dukke opp her");
                break;
            case post_renewal:
                assignmentActionBarTitle += " (Sluttdokumentasjon rørfornying)";
                assignmentPartsPlaceholder.setText("Inspeksjoner du legger til vil dukke opp her");
                break;
            case flushing:
                assignmentActionBarTitle += " (Spyling)";
                assignmentPartsPlaceholder.setText("Spylinger du legger til vil dukke opp her");
                break;
            case pumping:
                assignmentActionBarTitle += " (Slamtømming)";
                assignmentPartsPlaceholder.setText("Slamtømminger du legger til vil dukke opp her");
                break;
            case waste_disposal:
                assignmentActionBarTitle += " (Deponering)";
                break;
            case tank_report:
                assignmentActionBarTitle += " (Avtaleoppdrag)";
                break;
        }
        actionbarTitleTextView = actionBar.findViewById(R.id.title_textview);
        actionbarTitleTextViewSub = actionBar.findViewById(R.id.title_textview_sub);
        actionbarTitleTextView.setText(assignmentActionBarTitle);
        // Undoes the earlier hiding for types that already hold waste disposals, so those entries
        // stay reachable.
        if (assignment.waste_disposals != null && assignment.waste_disposals.size() > 0) {
            contentView.findViewById(R.id.add_disposal_button).setVisibility(View.VISIBLE);
        }

        // Keeps only the recipients configured for this assignment's type. Each emission rebuilds
        // the recipient checkboxes through updateAssignmentRecipients.
        application.getModelSyncManager().getAssignmentRecipientListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(list -> {
                    List<AssignmentRecipient> localList = new ArrayList<>();
                    for (AssignmentRecipient recipient : list) {
                        if (assignment != null && recipient.assignment_type == assignment.type) {
                            localList.add(recipient);
                        }
                    }
                    assignmentRecipients = localList;
                    updateAssignmentRecipients();
                });

        // Support documents open from a popup anchored on this button. Its visibility follows
        // whether the document map has entries for this type.
        View menuButton = findViewById(R.id.btn_menu_support);
        RxView.clicks(menuButton)
                .takeUntil(RxView.detaches(menuButton))
                .subscribe(clicked -> showSupportFiles(menuButton));

        application.getModelSyncManager().getAssignmentDocumentMapObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(map -> {
                        // The map is keyed by the type's enum name. A missing key gives an empty
                        // list, which hides the menu button.
                        List<AssignmentDocument> fileList= map.containsKey(assignmentType.name())
                                ? map.get(assignmentType.name()) : new ArrayList<>();
                    assignmentDocuments = fileList;
                    menuButton.setVisibility(fileList.size() > 0 ? View.VISIBLE : View.GONE);
                });

        // The send button first checks parts in map iteration order. The first incomplete
        // tank-report or pumping part shows a toast and stops; otherwise the preview screen opens.
        RxView.clicks(actionBar.findViewById(R.id.send_button))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(clicked -> {
                    // A null parts map is treated as no parts, so sending goes straight to the
                    // preview.
                    for (AssignmentPart part : assignment.parts != null ? assignment.parts.values() : Collections.<AssignmentPart>emptyList()) {
                        if (part instanceof TankReportPart) {
                            TankReportPart tankreportPart = (TankReportPart) part;
                            if (!tankreportPart.isCompleted(checklists)) {
                                Toast.makeText(this, "Du må fylle ut alle feltene i tilstandsrapporten", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (part instanceof Pumping) {
                            Pumping pumping = (Pumping) part;
                            if (!pumping.isCompleted(checklists)) {
                                Toast.makeText(this, "Du må fylle ut sjekklisten for slamtømming i fanen \"" + pumping.title + "\"", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    Intent intent = new Intent(this, PreviewActivity.class);
                    intent.putExtra("assignmentUuid", assignmentUuid);
                    startActivity(intent);
                });

        // Completing sends the mutation and closes the screen at once, without waiting for sync.
        RxView.clicks(actionBar.findViewById(R.id.complete_button))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(clicked -> {
                    application.getModelSyncManager().applyMutation(new CompleteAssignmentMutation(assignmentUuid));
                    finish();
                });
        appbar = findViewById(R.id.assignment_appbar);
        // Shows the subtitle once the app bar starts to collapse. percent = -offset / height,
        // clamped to 0..1. Example: height 400 with offset -100 gives 0.25, so the subtitle is
        // shown; offset 0 gives 0, so it is hidden.
        appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            float totalScrollRange = appBarLayout.getHeight();
            // Before layout the height is 0. Returning early avoids a division by zero.
            if (totalScrollRange <= 0.0F) {
                return;
            }
            float percent = (float) Math.min(1.0d, Math.max(0.0d, ((double) -verticalOffset) / ((double) totalScrollRange)));
            int visibilityLevel = percent > 0.0f ? View.VISIBLE : View.GONE;
            // Visibility is set only on a change, because this listener fires on every scroll
            // step.
            if (actionbarTitleTextViewSub.getVisibility() != visibilityLevel) {
                actionbarTitleTextViewSub.setVisibility(visibilityLevel);
            }
        });
        // Waste-disposal and tank-report assignments cannot get new parts from this screen, so the
        // button stays hidden for them.
        if (assignment.type != LightweightAssignment.Type.waste_disposal && assignment.type != LightweightAssignment.Type.tank_report) {
            View addAssignmentPartButton = findViewById(R.id.add_assignment_part_button);
            addAssignmentPartButton.setVisibility(View.VISIBLE);
            RxView.clicks(addAssignmentPartButton)
                    .takeUntil(RxView.detaches(contentView))
                    .subscribe(clicked -> {
                        // Draft status is checked first, so a draft always shows the
                        // missing-information dialog even when the assignment is editable.
                        if (assignment.status == LightweightAssignment.Status.draft) {
                            new AlertDialog.Builder(this).setTitle("Oppdraget mangler informasjon").setView(R.layout.dialog_new_assignment_part_is_draft).setPositiveButton("Lukk", (dialog, which) -> dialog.cancel()).show();
                        } else if (assignmentEditable) {
                            showAddAssignmentPartDialog();
                        } else {
                            showAssignmentCompletedDialog();
                        }
                    });
        }

        assignmentPartsTabBarView = findViewById(R.id.assignment_parts_tab_bar_view);
        assignmentPartsPager = findViewById(R.id.assignments_parts_pager);
        // Created here, not in onCreate, because it needs the first model snapshot. The started
        // and resumed flags replay the lifecycle calls it missed.
        assignmentPartPagerAdapter = new AssignmentPartPagerAdapter(this, assignmentUuid, assignmentType);
        assignmentPartPagerAdapter.onCreate(savedInstanceState);
        if (started) {
            assignmentPartPagerAdapter.onStart();
        }
        if (resumed) {
            assignmentPartPagerAdapter.onResume();
        }

        // The tab bar is bound after the adapter is set, so the tabs follow the adapter's titles.
        assignmentPartsPager.setAdapter(assignmentPartPagerAdapter);
        assignmentPartsTabBarView.setupWithViewPager(assignmentPartsPager);
        dateEditText = findViewById(R.id.date_edittext);
        locationEditText = findViewById(R.id.location_edittext);
        navigationButton = findViewById(R.id.navigation_button);
        referenceEditText = findViewById(R.id.reference_edittext);
        customerEditText = findViewById(R.id.customer_edittext);
        contactEditText = findViewById(R.id.contact_edittext);
        handbookEditText = findViewById(R.id.handbook_edittext);
        emailEditText = findViewById(R.id.email_edittext);
        phoneEditText = findViewById(R.id.phone_edittext);
        poNumberEditText = findViewById(R.id.po_number_edittext);
        operatorEditText = findViewById(R.id.operator_edittext);
        displayIdEditText = findViewById(R.id.displayid_edittext);
        descriptionEditText = findViewById(R.id.description_edittext);
        internalNoteEditText = findViewById(R.id.internal_note_edittext);
        personnelEditText = findViewById(R.id.personnel_edittext);

        // Gaining focus opens the picker at once. Focus also sets the flag the click subscriber
        // checks.
        RxView.focusChanges(dateEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(gainedFocus -> {
                    dateEditTextFocused = gainedFocus;
                    if (dateEditTextFocused) {
                        openDatePicker();
                    }
                });
        // A first tap only focuses the field, and the focus subscriber already opens the picker
        // for it. Later taps on the focused field come through here.
        RxView.clicks(findViewById(R.id.date_edittext))
                .takeUntil(RxView.detaches(contentView))
                .subscribe(clicked -> {
                    if (dateEditTextFocused) openDatePicker();
                });
        RxView.clicks(navigationButton)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(clicked -> {
                    // Asks a map app to search for the assignment's two address parts, using a geo
                    // URI with the 0,0 placeholder position and a query.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + assignment.address1 + "," + assignment.address2)));
                });

        addressAdapter = new PredictedAddressAdapter(this);
        locationEditText.setAdapter(addressAdapter);

        // Location restriction for Places predictions: the smallest rectangle that holds these
        // four fixed points.
        LocationRestriction bounds = RectangularBounds.newInstance(
                new LatLngBounds.Builder()
                .include(new LatLng(57.935661, 7.548198))
                .include(new LatLng(61.050278,4.486328))
                .include(new LatLng(71.270810,25.733886))
                .include(new LatLng(69.615966,31.029296))
                .build());
        // The Places key is read from the application's manifest meta-data. It stays empty if the
        // package lookup fails.
        String apiKey = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                apiKey = ai.metaData.getString("com.google.android.geo.API_KEY", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AssignmentActivity", "Failed to look up package name", e);
        }
        Places.initialize(this, apiKey);
        placesClient = Places.createClient(this);

        // A single token is shared by every prediction request made from this screen.
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        final CancellationToken cancellationToken = cancellationTokenSource.getToken();

        // Prediction lookups wait for a 250 ms pause in typing and need at least two characters.
        // Text that updateView wrote is skipped.
        RxTextView.textChanges(locationEditText)
                .debounce(250, TimeUnit.MILLISECONDS)
                .takeUntil(RxView.detaches(contentView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locationEditKey -> {
            String locationEditStringValue = locationEditKey.toString();
            if (locationEditStringValue.length() > 1 && !locationEditTextUpdatedExternally) {
                // Created lazily on the first real query, then reused for every later request from
                // this screen.
                if (placesSessionToken == null) {
                    placesSessionToken = AutocompleteSessionToken.newInstance();
                }
                FindAutocompletePredictionsRequest findRequest = FindAutocompletePredictionsRequest.builder()
                        .setCountry("NO")
                        .setTypeFilter(TypeFilter.ADDRESS)
                        .setLocationRestriction(bounds).setSessionToken(placesSessionToken)
                        .setQuery(locationEditStringValue).setCancellationToken(cancellationToken)
                        .build();
                // Results are pushed into predictionBufferSubject, and failures are only logged,
                // so the dropdown keeps its previous suggestions.
                placesClient.findAutocompletePredictions(findRequest)
                        .addOnSuccessListener(response -> predictionBufferSubject.onNext(response.getAutocompletePredictions()))
                        .addOnFailureListener(exception ->
                                Log.e("AssignmentActivity", "Failed to get autocomplete predictions", exception));
            }
        });
        predictionBufferSubject.observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(predictions -> addressAdapter.updatePredictions(predictions));
        // The undebounced subscriber turns every change of the location text into address1 and
        // address2. It runs before the debounced one, so it also resets the external-update flag
        // on the next typed change.
        RxTextView.textChanges(locationEditText)
                .takeUntil(RxView.detaches(contentView))
                .subscribe(locationEditKey -> {
                    String locationEditStringValue = locationEditKey.toString();
                    if (!locationCurrentValue.equals(locationEditStringValue)) {
                        locationCurrentValue = locationEditStringValue;
                        updateActionbarTitleTextViewSubValue();
                        Map<String, Object> assignmentValueChange = new HashMap<String, Object>();
                        // Splits at the first separator. Example: "A, B, C" gives address1 "A" and
                        // address2 "B, C". Text without the separator gives address1 as typed and
                        // address2 empty.
                        int firstSeparatorIndex = locationEditStringValue.indexOf(AssignmentActivity.ADDRESS_SEPARATOR);
                        if (firstSeparatorIndex >= 0) {
                            assignmentValueChange.put("address1", locationEditStringValue.substring(0, firstSeparatorIndex));
                            assignmentValueChange.put("address2", locationEditStringValue.substring(firstSeparatorIndex + AssignmentActivity.ADDRESS_SEPARATOR.length()));
                        } else {
                            assignmentValueChange.put("address1", locationEditStringValue);
                            assignmentValueChange.put("address2", "");
                        }
                        // Sends a mutation only when a part differs from the model. A null model
                        // part always counts as different.
                        if ((assignment.address1 == null || !assignment.address1.equals(assignmentValueChange.get("address1"))) || (assignment.address2 == null || !assignment.address2.equals(assignmentValueChange.get("address2")))) {
                            application.getModelSyncManager().applyMutation(new UpdateAssignmentValuesMutation(assignmentUuid, assignmentValueChange));
                        }
                        locationEditTextUpdatedExternally = false;
                    }
                });

        customersAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, new ArrayList<String>());
        contactsAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, new ArrayList<String>());
        // A fixed list of suggestions. NoFilterArrayAdapter is used here where the other fields
        // use a plain ArrayAdapter.
        handbooksAdapter = new NoFilterArrayAdapter<String>(this, R.layout.spinneritem_simple, new String[]{"RIN 01", "234:2018", "145:2005"});
        // Each new customer list re-selects the customer whose name matches the field, so the
        // contacts dropdown fills in even when the list arrives after the text.
        application.getModelSyncManager().getCustomerListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(customerList -> {
                    customers = customerList;
                    List<String> items = new ArrayList<String>();
                    String currentValue = customerEditText.getText().toString();
                    for (Customer customer : customerList) {
                        items.add(customer.name);
                        if (currentValue.equals(customer.name)) {
                            setSelectedCustomer(customer);
                        }
                    }
                    // Only the dropdown names are sorted. The customers list keeps the manager's
                    // order for name lookups.
                    Collections.sort(items);
                    customersAdapter.clear();
                    customersAdapter.addAll(items);
                });
        customerEditText.setAdapter(customersAdapter);
        // On a text change, looks for a customer with exactly this name. A changed name is sent
        // together with that customer's default contact and email when they are non-empty. The
        // contacts list is refreshed either way.
        RxTextView.textChanges(customerEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    String stringValue = editValue.toString();
                    Customer selectedCustomer = null;
                    if (customers != null) {
                        for (Customer customer : customers) {
                            if (customer.name.equals(stringValue)) {
                                selectedCustomer = customer;
                                break;
                            }
                        }
                    }
                    // Example: choosing customer "C" whose default contact is "K" with an empty
                    // email sends {customer: "C", contact: "K"}. Typing a name no customer has
                    // sends only {customer: text}.
                    if (!customerCurrentValue.equals(stringValue)) {
                        Map<String, Object> assignmentValueChange = new HashMap<String, Object>();
                        customerCurrentValue = stringValue;
                        assignmentValueChange.put("customer", stringValue);
                        if (selectedCustomer != null) {
                            if (selectedCustomer.default_contact_name != null && selectedCustomer.default_contact_name.length() > 0) {
                                assignmentValueChange.put("contact", selectedCustomer.default_contact_name);
                            }
                            if (selectedCustomer.default_contact_email != null && selectedCustomer.default_contact_email.length() > 0) {
                                assignmentValueChange.put("email", selectedCustomer.default_contact_email);
                            }
                        }
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, assignmentValueChange));
                    }
                    // Runs even when the text matches the cache, so a known name fills the
                    // contacts list and an unknown one empties it.
                    setSelectedCustomer(selectedCustomer);
                }
        );
        contactEditText.setAdapter(contactsAdapter);
        // A contact change is sent when the text differs from the cache or matches a known
        // contact. Picking a contact whose name is already in the field still re-sends its email.
        RxTextView.textChanges(contactEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    String stringValue = editValue.toString();
                    Contact selectedContact = null;
                    if (contacts != null) {
                        for (Contact contact : contacts) {
                            if (contact.name.equals(stringValue)) {
                                selectedContact = contact;
                                break;
                            }
                        }
                    }
                    if (!contactCurrentValue.equals(stringValue) || selectedContact != null) {
                        Map<String, Object> assignmentValueChange = new HashMap<String, Object>();
                        contactCurrentValue = stringValue;
                        assignmentValueChange.put("contact", stringValue);
                        if (selectedContact != null && selectedContact.email != null && selectedContact.email.length() > 0) {
                            assignmentValueChange.put("email", selectedContact.email);
                        }
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, assignmentValueChange));
                    }
                }
        );
        // Opens the contact list as soon as the field gets focus, without waiting for typing.
        RxView.focusChanges(contactEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                gotFocus -> {
                    if (gotFocus) contactEditText.showDropDown();
                }
        );

        // The plain text fields below share one pattern: update the cache, then send a single-key
        // mutation. The cache comparison swallows the change events caused by updateView's own
        // setText.
        RxTextView.textChanges(emailEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!emailCurrentValue.equals(editValue.toString())) {
                        emailCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "email",
                                        emailCurrentValue));
                    }
                }
        );
        RxTextView.textChanges(phoneEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!phoneCurrentValue.equals(editValue.toString())) {
                        phoneCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "phone",
                                        phoneCurrentValue));
                    }
                }
        );
        RxTextView.textChanges(referenceEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!referenceCurrentValue.equals(editValue.toString())) {
                        referenceCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "reference",
                                        referenceCurrentValue));
                    }
                }
        );
        RxTextView.textChanges(poNumberEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!poNumberCurrentValue.equals(editValue.toString())) {
                        poNumberCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "po_number",
                                        poNumberCurrentValue));
                    }
                }
        );

        // The handbook text is sent under the "handbook" key when it differs from the cached
        // value.
        handbookEditText.setAdapter(handbooksAdapter);
        RxTextView.textChanges(handbookEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    String stringValue = editValue.toString();
                    Contact selectedContact = null;
                    if (contacts != null) {
                        for (Contact handbook : contacts) {
                            if (handbook.name.equals(stringValue)) {
                                selectedContact = handbook;
                                break;
                            }
                        }
                    }
                    if (!handbookCurrentValue.equals(stringValue) || selectedContact != null) {
                        Map<String, Object> assignmentValueChange = new HashMap<String, Object>();
                        handbookCurrentValue = stringValue;
                        assignmentValueChange.put("handbook", stringValue);
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, assignmentValueChange));
                    }
                }
        );
        // Opens the handbook suggestions on focus, like the contact field.
        RxView.focusChanges(handbookEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                gotFocus -> {
                    if (gotFocus) handbookEditText.showDropDown();
                }
        );

        RxTextView.textChanges(descriptionEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!descriptionCurrentValue.equals(editValue.toString())) {
                        descriptionCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "description",
                                        descriptionCurrentValue));
                    }
                }
        );
        RxTextView.textChanges(internalNoteEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!internalNoteCurrentValue.equals(editValue.toString())) {
                        internalNoteCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "internal_note",
                                        internalNoteCurrentValue));
                    }
                }
        );
        RxTextView.textChanges(personnelEditText).takeUntil(RxView.detaches(contentView)).subscribe(
                editValue -> {
                    if (!personnelCurrentValue.equals(editValue.toString())) {
                        personnelCurrentValue = editValue.toString();
                        application.getModelSyncManager().applyMutation(
                                new UpdateAssignmentValuesMutation(assignmentUuid, "personnel",
                                        personnelCurrentValue));
                    }
                }
        );

        addImageButton = findViewById(R.id.add_image_button);
        imagesContainer = findViewById(R.id.images_container);
        // With null targets the captured image belongs to the assignment itself, not to a part or
        // observation.
        RxView.clicks(addImageButton).takeUntil(RxView.detaches(contentView)).subscribe(
                clicked -> runImageCapture(null, null)
        );

        addAttachmentButton = findViewById(R.id.add_attachment_button);
        attachmentsContainer = findViewById(R.id.attachments_container);
        // The no-argument overload stores a null part, so the attachment belongs to the assignment
        // itself.
        RxView.clicks(addAttachmentButton).takeUntil(RxView.detaches(contentView)).subscribe(
                clicked -> runAttachmentCapture()
        );

        // Keeps the lookup lists used by the disposal editor. A list is replaced only when the new
        // one is non-null and not equal, so a null field in an update keeps the old list.
        application.getModelSyncManager().getWasteDisposalListsObservable()
                .takeUntil(RxView.detaches(contentView))
                .subscribe(wasteDisposalLists -> {
                    if (wasteDisposalLists.disposal_locations != null
                            && !wasteDisposalLists.disposal_locations.equals(allDisposalLocations)) {
                        allDisposalLocations = wasteDisposalLists.disposal_locations;
                    }
                    if (wasteDisposalLists.waste_types != null
                            && !wasteDisposalLists.waste_types.equals(allWasteTypes)) {
                        allWasteTypes = wasteDisposalLists.waste_types;
                    }
                });
        View addDisposalButton = findViewById(R.id.add_disposal_button);
        // Tied to the button's own detach, not contentView's. The handler opens the disposal
        // dialog on the current snapshot.
        RxView.clicks(addDisposalButton).takeUntil(RxView.detaches(addDisposalButton)).subscribe(
                clicked -> showWasteDisposalDialog()
        );
        // Cached for the send-button checks and the add-part dialog. It stays null until the first
        // emission.
        application.getModelSyncManager().getChecklistListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(RxView.detaches(contentView))
                .subscribe(checklists -> this.checklists = checklists);
    }

    private void showSupportFiles(View anchorView) {
        PopupMenu popup = new PopupMenu(AssignmentActivity.this, anchorView);
        Map<Integer, String> urls = new HashMap<>();
        // The menu item id is the document's list index, which the click listener maps back to its
        // URL.
        for (int i = 0; i < assignmentDocuments.size(); i++) {
            AssignmentDocument doc = assignmentDocuments.get(i);
            popup.getMenu().add(1, i, i, doc.name);
            // URL = backend base string + "support/" + assignment uuid + "/media/" + document uuid
            // + "." + extension.
            String url = getResources().getString(R.string.app_backend) + "support/" + assignmentUuid + "/media/" + doc.uuid + "." + doc.extension;
            urls.put(i, url);
        }
        popup.setOnMenuItemClickListener(item -> {
            String url = urls.get(item.getItemId());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        });
        popup.show();
    }

    /**
     * State of the open disposal dialog. It is set while the dialog is shown and reset in its
     * dismiss listener, so updateView can tell whether a list needs refilling.
     */
    private ViewGroup wasteDisposalListView = null;
    private AlertDialog wasteDisposalDialog = null;
    private boolean wasteDisposalIsEditing = false;
    private boolean wasteDisposalIsEditingNew = false;
    private View addWasteDisposalButton = null;

    /**
     * Builds the disposal dialog, fills its list from the current snapshot and wires the add
     * button. Only one editor can be open at a time.
     */
    private void showWasteDisposalDialog() {
        ViewGroup dialogContentView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_edit_waste_disposals, null);
        wasteDisposalListView = dialogContentView.findViewById(R.id.waste_disposal_list);
        fillWasteDisposalListView(assignment.waste_disposals);
        addWasteDisposalButton = dialogContentView.findViewById(R.id.waste_disposal_add_button);
        ViewGroup newWasteDisposalContainer = dialogContentView.findViewById(R.id.new_waste_disposal_container);
        wasteDisposalDialog = new AlertDialog.Builder(this)
                .setTitle("Registrer tømminger")
                .setView(dialogContentView)
                .setPositiveButton("LUKK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialogInterface -> {
                    wasteDisposalListView = null;
                    wasteDisposalIsEditingNew = false;
                    wasteDisposalIsEditing = false;
                    wasteDisposalDialog = null;
                    addWasteDisposalButton = null;
                })
                .create();
        RxView.clicks(addWasteDisposalButton).takeUntil(RxView.detaches(dialogContentView)).subscribe(
                clicked -> {
                    // Adding is ignored while any editor is open. setupWasteDisposalEditor also
                    // hides the add button during editing.
                    if (!wasteDisposalIsEditing) {
                        View editorContainer =
                                getLayoutInflater().inflate(R.layout.item_edit_waste_disposal, newWasteDisposalContainer, false);
                        newWasteDisposalContainer.addView(editorContainer);
                        setupWasteDisposalEditor(editorContainer, null);
                    }
                }
        );
        wasteDisposalDialog.show();
        // Clears the window flags that can keep the soft keyboard from opening, so the editor
        // fields added after creation can take input. The flags are cleared after show, once the
        // window exists.
        wasteDisposalDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Resizes the dialog when the keyboard opens, so the editor's buttons stay reachable.
        wasteDisposalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Ends an edit and gives back every control that setupWasteDisposalEditor locked.
     */
    private void closeWasteDisposalEditor(View editorContainer) {
        // For an existing entry the editor sits inside its row, whose first child is the hidden
        // summary, so the summary is shown again. A new entry's editor sits in a separate
        // container that has no summary to restore.
        if (!wasteDisposalIsEditingNew) {
            ((ViewGroup) editorContainer.getParent()).getChildAt(0).setVisibility(View.VISIBLE);
        }
        ((ViewGroup) editorContainer.getParent()).removeView(editorContainer);
        addWasteDisposalButton.setVisibility(View.VISIBLE);
        wasteDisposalDialog.setCancelable(true);
        wasteDisposalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        wasteDisposalIsEditingNew = false;
        wasteDisposalIsEditing = false;
        // Edit and delete are enabled again on every row, since setup disabled them all.
        for (int i = 0; i < wasteDisposalListView.getChildCount(); i++) {
            ViewGroup container = (ViewGroup) wasteDisposalListView.getChildAt(i);
            container.findViewById(R.id.edit_button).setEnabled(true);
            container.findViewById(R.id.delete_button).setEnabled(true);
        }
    }

    private void setupWasteDisposalEditor(View editorContainer, WasteDisposal editingWasteDisposal) {
        // Editing keeps the entry's uuid, so the mutation overwrites that entry. A new entry gets
        // a random uuid and is added beside the others.
        String wasteDisposalUuid = editingWasteDisposal != null ? editingWasteDisposal.uuid : UUID.randomUUID().toString();
        ArrayAdapter<String> locationsAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, new ArrayList<String>());
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, new ArrayList<String>());
        // Flags and locks are set before any view wiring: the dialog cannot be cancelled, its
        // close button and all row actions are disabled, and the add button is hidden until save
        // or cancel.
        wasteDisposalIsEditing = true;
        wasteDisposalIsEditingNew = editingWasteDisposal == null;
        addWasteDisposalButton.setVisibility(View.GONE);
        wasteDisposalDialog.setCancelable(false);
        wasteDisposalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        for (int i = 0; i < wasteDisposalListView.getChildCount(); i++) {
            ViewGroup container = (ViewGroup) wasteDisposalListView.getChildAt(i);
            container.findViewById(R.id.edit_button).setEnabled(false);
            container.findViewById(R.id.delete_button).setEnabled(false);
        }
        AutoCompleteTextView wasteTypeEditText =
                editorContainer.findViewById(R.id.waste_type_edittext);
        AutoCompleteTextView disposalLocationEditText =
                editorContainer.findViewById(R.id.disposal_location_edittext);
        EditText amountEditText = editorContainer.findViewById(R.id.amount_edittext);
        amountEditText.setKeyListener(CustomDigitsKeyListener.getInstance(false, true));
        EditText commentEditText = editorContainer.findViewById(R.id.comment_edittext);
        // The two fields filter each other. A recognised waste type narrows the locations to those
        // listing its id, and an unrecognised or empty one shows all locations.
        RxTextView.textChanges(wasteTypeEditText).takeUntil(RxView.detaches(editorContainer)).subscribe(
                wasteTypeName -> {
                    List<String> disposalLocationNames = getFilteredDisposalLocationNames(getWasteTypeByName(wasteTypeName.toString()));
                    locationsAdapter.clear();
                    locationsAdapter.addAll(disposalLocationNames);
                }
        );
        RxTextView.textChanges(disposalLocationEditText).takeUntil(RxView.detaches(editorContainer)).subscribe(
                disposalLocationName -> {
                    List<String> wasteTypeNames = getFilteredWasteTypeNames(getDisposalLocationByName(disposalLocationName.toString()));
                    typesAdapter.clear();
                    typesAdapter.addAll(wasteTypeNames);
                }
        );
        // Seeds both dropdowns from the edited entry's names before the listeners fire. A new
        // entry has null names, so the full lists are shown.
        List<String> locationItems = getFilteredDisposalLocationNames(getWasteTypeByName(
                editingWasteDisposal != null ? editingWasteDisposal.waste_type_name : null));
        locationsAdapter.clear();
        locationsAdapter.addAll(locationItems);
        disposalLocationEditText.setAdapter(locationsAdapter);
        List<String> typeItems = getFilteredWasteTypeNames(getDisposalLocationByName(
                editingWasteDisposal != null ? editingWasteDisposal.disposal_location_name : null));
        typesAdapter.clear();
        typesAdapter.addAll(typeItems);
        wasteTypeEditText.setAdapter(typesAdapter);
        // setText runs after the adapters are attached, so the text-change listeners refilter both
        // dropdowns for the loaded values.
        if (editingWasteDisposal != null) {
            wasteTypeEditText.setText(editingWasteDisposal.waste_type_name);
            disposalLocationEditText.setText(editingWasteDisposal.disposal_location_name);
            amountEditText.setText(editingWasteDisposal.amount);
            commentEditText.setText(editingWasteDisposal.comment);
        }
        RxView.clicks(editorContainer.findViewById(R.id.cancel_button))
                .takeUntil(RxView.detaches(editorContainer))
                .subscribe(clicked -> closeWasteDisposalEditor(editorContainer));
        RxView.clicks(editorContainer.findViewById(R.id.save_button))
                .takeUntil(RxView.detaches(editorContainer))
                .subscribe(clicked -> {
                    // The typed names are stored as they are. An id is 0 when no known type or
                    // location has that exact name.
                    String selectedWasteTypeName = wasteTypeEditText.getText().toString();
                    WasteType selectedWasteType = getWasteTypeByName(selectedWasteTypeName);
                    String selectedDisposalLocationName = disposalLocationEditText.getText().toString();
                    DisposalLocation selectedDisposalLocation = getDisposalLocationByName(selectedDisposalLocationName);
                    Map<String, Object> wasteDisposalJsonMap = new HashMap<String, Object>();
                    wasteDisposalJsonMap.put("uuid", wasteDisposalUuid);
                    wasteDisposalJsonMap.put("disposal_location_id", selectedDisposalLocation != null ? selectedDisposalLocation.id : 0);
                    wasteDisposalJsonMap.put("disposal_location_name", selectedDisposalLocationName);
                    wasteDisposalJsonMap.put("waste_type_id", selectedWasteType != null ? selectedWasteType.id : 0);
                    wasteDisposalJsonMap.put("waste_type_name", selectedWasteTypeName);
                    wasteDisposalJsonMap.put("amount", amountEditText.getText().toString());
                    wasteDisposalJsonMap.put("comment", commentEditText.getText().toString());
                    Map<String, Object> mutationData = new HashMap<String, Object>();
                    // The map is keyed by the disposal uuid under "waste_disposals", so the
                    // mutation merges or replaces just this entry.
                    mutationData.put(wasteDisposalUuid, wasteDisposalJsonMap);
                    application.getModelSyncManager().applyMutation(
                            new UpdateAssignmentValuesMutation(assignmentUuid, "waste_disposals", mutationData));
                    // The editor closes right after sending. The list is redrawn when updateView
                    // sees the new disposal revision.
                    closeWasteDisposalEditor(editorContainer);
                });
    }

    /**
     * A null location means no filter. Example: with location id 5, only waste types whose
     * disposalLocationIds contain 5 are listed.
     */
    private List<String> getFilteredWasteTypeNames(DisposalLocation selectedDisposalLocation) {
        List<String> wasteTypeNames = new ArrayList<String>();
        for (WasteType type : allWasteTypes) {
            if (selectedDisposalLocation == null || type.disposalLocationIds.contains(selectedDisposalLocation.id)) {
                wasteTypeNames.add(type.name);
            }
        }
        return wasteTypeNames;
    }

    /**
     * The mirror of getFilteredWasteTypeNames: a null type lists every location, and otherwise
     * only locations whose wasteTypeIds contain the type's id.
     */
    private List<String> getFilteredDisposalLocationNames(WasteType selectedWasteType) {
        List<String> disposalLocationNames = new ArrayList<String>();
        for (DisposalLocation location : allDisposalLocations) {
            if (selectedWasteType == null || location.wasteTypeIds.contains(selectedWasteType.id)) {
                disposalLocationNames.add(location.name);
            }
        }
        return disposalLocationNames;
    }

    /**
     * Returns the first type whose name matches exactly. A null or empty name returns null without
     * scanning, which the filters read as "no filter".
     */
    private WasteType getWasteTypeByName(String name) {
        if (name != null && name.length() > 0) {
            for (WasteType wasteType : allWasteTypes) {
                if (wasteType.name.equals(name)) {
                    return wasteType;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup over disposal locations. It returns null for a null, empty or unknown name.
     */
    private DisposalLocation getDisposalLocationByName(String name) {
        if (name != null && name.length() > 0) {
            for (DisposalLocation disposalLocation : allDisposalLocations) {
                if (disposalLocation.name.equals(name)) {
                    return disposalLocation;
                }
            }
        }
        return null;
    }

    private void fillWasteDisposalListView(Map<String, WasteDisposal> wasteDisposals) {
        wasteDisposalListView.removeAllViews();
        // Refilling removes every row. The editor for an existing entry lived inside a removed
        // row, so that edit ends and the dialog's controls are given back, as
        // closeWasteDisposalEditor does. An editor for a new entry sits outside this list and
        // keeps editing.
        if (wasteDisposalIsEditing && !wasteDisposalIsEditingNew) {
            wasteDisposalIsEditing = false;
            addWasteDisposalButton.setVisibility(View.VISIBLE);
            wasteDisposalDialog.setCancelable(true);
            wasteDisposalDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
        if (wasteDisposals != null) {
            // Rows follow the map's iteration order. Each row is tagged with its disposal uuid.
            for (Map.Entry<String, WasteDisposal> entry : wasteDisposals.entrySet()) {
                WasteDisposal wasteDisposal = entry.getValue();
                ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.item_waste_disposal, wasteDisposalListView, false);
                container.setTag(wasteDisposal.uuid);
                TextView wasteDisposalTextView = container.findViewById(R.id.text);
                // Summary line. Missing type, location or amount each fall back to a placeholder
                // phrase, the amount gets a tonnes unit, and a non-empty comment is added in
                // parentheses.
                wasteDisposalTextView.setText(
                        (wasteDisposal.waste_type_name != null && wasteDisposal.waste_type_name.length() > 0
                                ? wasteDisposal.waste_type_name : "Ukjent type")
                                + " levert på "
                                + (wasteDisposal.disposal_location_name != null && wasteDisposal.disposal_location_name.length() > 0
                                ? wasteDisposal.disposal_location_name : "Ukjent sted")
                                + " - " +
                                (wasteDisposal.amount != null && wasteDisposal.amount.length() > 0
                                        ? wasteDisposal.amount + " tonn" : "ukjent mengde") +
                                (wasteDisposal.comment != null && wasteDisposal.comment.length() > 0
                                        ? " (" + wasteDisposal.comment + ")" : ""));
                wasteDisposalListView.addView(container);
                View editButton = container.findViewById(R.id.edit_button);
                // Editing hides the summary (child 0) and adds the editor to the same row. That is
                // the layout closeWasteDisposalEditor relies on to restore the row.
                RxView.clicks(editButton).takeUntil(RxView.detaches(container)).subscribe(
                        clicked -> {
                            container.getChildAt(0).setVisibility(View.GONE);
                            View editorContainer =
                                    getLayoutInflater().inflate(R.layout.item_edit_waste_disposal, container, false);
                            container.addView(editorContainer);
                            setupWasteDisposalEditor(editorContainer, wasteDisposal);
                        }
                );
                View deleteButton = container.findViewById(R.id.delete_button);
                // Delete sends its mutation at once. The row goes away when updateView refills the
                // list after the revision changes.
                RxView.clicks(deleteButton).takeUntil(RxView.detaches(container)).subscribe(
                        clicked -> {
                            application.getModelSyncManager().applyMutation(
                                    new DeleteWasteDisposalMutation(assignmentUuid, wasteDisposal.uuid));
                        }
                );
                // When a refill happens while a new-entry editor is still open, the new rows start
                // locked like the existing ones.
                if (wasteDisposalIsEditing) {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Always clears the contacts first. A null customer, or one without contacts, leaves the
     * dropdown empty and contacts null, which the contact subscriber treats as "no known contact".
     */
    private void setSelectedCustomer(Customer selectedCustomer) {
        contactsAdapter.clear();
        contacts = null;
        if (selectedCustomer != null && selectedCustomer.contacts != null) {
            List<String> items = new ArrayList<String>();
            for (Contact contact : selectedCustomer.contacts) {
                items.add(contact.name);
            }
            contactsAdapter.addAll(items);
            contacts = selectedCustomer.contacts;
        }
    }

    /**
     * A plain dialog shown when adding a part to an assignment that can no longer be edited.
     */
    public void showAssignmentCompletedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Opppdraget er fullført")
                .setView(R.layout.dialog_assignment_is_completed)
                .setPositiveButton("Lukk", (dialog, which) -> dialog.cancel())
                .show();
    }

    private void showAddAssignmentPartDialog() {
        // This local view shadows the activity's contentView field. Everything below refers to the
        // dialog's own layout.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_new_assignment_part, null);
        EditText assignmentPartTitleEditText = contentView.findViewById(R.id.assignment_part_title_edittext);
        TextInputLayout secondaryTextInputLayout = contentView.findViewById(R.id.secondary_textinputlayout);
        AutoCompleteTextView typeAutocompleteEditText = contentView.findViewById(R.id.secondary_edittext);
        EditText typeDescriptionEditText = contentView.findViewById(R.id.type_description_edittext);
        String dialogTitle;
        boolean showSecondary;
        switch (assignment.type) {
            case inspection:
            case post_renewal:
                dialogTitle = "Ny inspeksjon";
                break;
            case flushing:
                dialogTitle = "Ny spyling";
                break;
            case pumping:
                dialogTitle = "Ny slamtømming";
                break;
            default:
                dialogTitle = "Nytt deloppdrag";
                break;
        }
        // The checklist picker is used only for pumping assignments, and only when checklists have
        // loaded and the list is non-empty.
        showSecondary = assignment.type == LightweightAssignment.Type.pumping && checklists != null && checklists.size() > 0;
        Map<String, Checklist> checklistMap = new HashMap<>();
        if (showSecondary) {
            secondaryTextInputLayout.setVisibility(View.VISIBLE);
            // A null key listener stops typing, so the field works as a pick-only dropdown opened
            // by touch.
            typeAutocompleteEditText.setKeyListener(null);
            RxView.touches(typeAutocompleteEditText).takeUntil(RxView.detaches(typeAutocompleteEditText)).subscribe(
                    touchEvent -> typeAutocompleteEditText.showDropDown()
            );
            typeAutocompleteEditText.setHint("Type");
            ((TextInputLayout) typeAutocompleteEditText.getParent().getParent()).setHint("Type");
            List<String> checklistItems = new ArrayList<>();
            if (checklists == null) {
                Toast.makeText(this, "Ingen sjekklister tilgjengelig", Toast.LENGTH_SHORT).show();
                return;
            }
            // The first item is not put into checklistMap, so choosing it keeps OK disabled.
            checklistItems.add("Ingen");
            for (int i = 0; i < checklists.size(); i++) {
                Checklist checklist = checklists.get(i);
                // Only checklists whose assignment_types contain this type's name are offered.
                // With duplicate names the later checklist wins in the map.
                if (checklist.assignment_types != null && Arrays.asList(checklist.assignment_types).contains(assignment.type.name())) {
                    checklistMap.put(checklist.name, checklist);
                    checklistItems.add(checklist.name);
                }
            }
            ArrayAdapter<String> checklistAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, checklistItems);
            typeAutocompleteEditText.setAdapter(checklistAdapter);
        }
        // The OK handler builds the new part as a nested map and sends it as one mutation under
        // "parts".
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setView(contentView)
                .setPositiveButton("OK", (dialog1, which) -> {
                    dialog1.dismiss();
                    String assignmentPartUuidValue = UUID.randomUUID().toString();
                    // Remembered so that updateView switches the pager to the new tab once the
                    // part arrives in the model.
                    newlyCreatedAssignmentPartUuid = assignmentPartUuidValue;
                    String assignmentPartTitle = assignmentPartTitleEditText.getText().toString();
                    Map<String, Object> assignmentPartMap = new HashMap<>();
                    // Inspection, post-renewal and flushing parts are stored with type inspection
                    // and get one first observation at position 0. Its remark is the title.
                    switch (assignment.type) {
                        case inspection:
                        case post_renewal:
                        case flushing:
                            String checklistName = typeAutocompleteEditText.getText().toString();
                            Checklist secondaryChecklist = checklistMap.get(checklistName);
                            // For these types showSecondary is false, so checklistMap is empty and
                            // secondary ends up null.
                            String observationSecondary = secondaryChecklist != null ? secondaryChecklist.name : null;
                            assignmentPartMap.put("type", AssignmentPart.Type.inspection);
                            assignmentPartMap.put("from", assignmentPartTitle);
                            Map<String, Object> observationMap = new HashMap<>();
                            String observationUuid = UUID.randomUUID().toString();
                            observationMap.put("uuid", observationUuid);
                            // The observation code is picked from the intent's type: one code for
                            // flushing, the other for the rest.
                            observationMap.put("type", assignmentType == LightweightAssignment.Type.flushing ? "SS" : "SI");
                            observationMap.put("grade", "");
                            observationMap.put("position", 0f);
                            observationMap.put("remark", assignmentPartTitle);
                            observationMap.put("secondary", observationSecondary);
                            Map<String, Object> observationsMap = new HashMap<>();
                            observationsMap.put(observationUuid, observationMap);
                            assignmentPartMap.put("observations", observationsMap);
                            break;
                        case pumping:
                            assignmentPartMap.put("type", AssignmentPart.Type.pumping);
                            if (showSecondary) {
                                // The OK button is enabled only when the chosen name is a key of
                                // checklistMap, so the checklist looked up here is present.
                                Checklist selectedChecklist = checklistMap.get(typeAutocompleteEditText.getText().toString());
                                assignmentPartMap.put("checklist_id", selectedChecklist.id);
                                // The description is the typed text when the checklist requires
                                // input. Otherwise it is the checklist's name.
                                if (selectedChecklist.requires_input) {
                                    assignmentPartMap.put("checklist_description", typeDescriptionEditText.getText().toString());
                                } else {
                                    assignmentPartMap.put("checklist_description", selectedChecklist.name);
                                }
                                // The LinkedHashMap keeps the checklist's field order. When two
                                // fields share a key, the first one is kept.
                                LinkedHashMap<String, WasteDisposalsContainingAssignmentPart.Field> fieldDictionary = new LinkedHashMap<>();
                                for (ChecklistField field : selectedChecklist.fields) {
                                    if (!fieldDictionary.containsKey(field.key)) {
                                        fieldDictionary.put(field.key, new WasteDisposalsContainingAssignmentPart.Field(field));
                                    }
                                }
                                assignmentPartMap.put("checklist_fields", fieldDictionary);
                            }
                            break;
                    }
                    // Every part type gets uuid and title. The switch above only adds the
                    // type-specific keys.
                    assignmentPartMap.put("uuid", assignmentPartUuidValue);
                    assignmentPartMap.put("title", assignmentPartTitle);
                    Map<String, Object> assignmentMap = new HashMap<>();
                    // Sent as {partUuid: partMap} under "parts", so it merges in next to the
                    // existing parts.
                    assignmentMap.put(assignmentPartUuidValue, assignmentPartMap);
                    application.getModelSyncManager().applyMutation(
                            new UpdateAssignmentValuesMutation(assignmentUuid, "parts", assignmentMap));
                })
                .create();
        // Shown before the listeners are attached, because getButton returns null until the dialog
        // has been shown.
        dialog.show();
        // The validator runs on every title change. OK needs a non-empty title and, when the
        // picker is used, a known checklist whose description is filled in if the checklist
        // requires input. Example: title "A", checklist without required input gives enabled; an
        // empty title gives disabled.
        RxTextView.textChanges(assignmentPartTitleEditText).takeUntil(RxView.detaches(assignmentPartTitleEditText)).subscribe(
                assignmentPartTitle -> {
                    String assignmentPartTitleStringValue = assignmentPartTitle.toString();
                    String typeValue = typeAutocompleteEditText.getText().toString();
                    String typeDescriptionValue = typeDescriptionEditText.getText().toString();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            assignmentPartTitleStringValue.length() > 0 &&
                                    (!showSecondary ||
                                            (checklistMap.containsKey(typeValue) && checklistMap.get(typeValue) != null &&
                                                    (!checklistMap.get(typeValue).requires_input || typeDescriptionValue.length() > 0)))
                    );
                }
        );
        if (showSecondary) {
            RxTextView.textChanges(typeAutocompleteEditText).takeUntil(RxView.detaches(typeAutocompleteEditText)).subscribe(
                    typeValue -> {
                        String assignmentPartTitleStringValue = assignmentPartTitleEditText.getText().toString();
                        String typeStringValue = typeValue.toString();
                        String typeDescriptionValue = typeDescriptionEditText.getText().toString();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                assignmentPartTitleStringValue.length() > 0 &&
                                        (!showSecondary ||
                                                (checklistMap.containsKey(typeStringValue) && checklistMap.get(typeStringValue) != null &&
                                                        (!checklistMap.get(typeStringValue).requires_input || typeDescriptionValue.length() > 0)))
                        );
                        // The description field appears only for a known checklist that requires
                        // input.
                        typeDescriptionEditText.setVisibility(
                                !showSecondary || !checklistMap.containsKey(typeStringValue) || !checklistMap.get(typeStringValue).requires_input ?
                                        View.GONE : View.VISIBLE
                        );
                    }
            );
        }
        if (showSecondary) {
            // The description listener repeats the validator so that typing the required
            // description can enable OK.
            RxTextView.textChanges(typeDescriptionEditText).takeUntil(RxView.detaches(typeAutocompleteEditText)).subscribe(
                    typeDescriptionValue -> {
                        String assignmentPartTitleStringValue = assignmentPartTitleEditText.getText().toString();
                        String typeValue = typeAutocompleteEditText.getText().toString();
                        String typeStringValue = typeDescriptionValue.toString();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                assignmentPartTitleStringValue.length() > 0 &&
                                        (!showSecondary ||
                                                (checklistMap.containsKey(typeValue) && checklistMap.get(typeValue) != null &&
                                                        (!checklistMap.get(typeValue).requires_input || typeStringValue.length() > 0)))
                        );
                    }
            );
        }
    }

    public void runVideoCapture(String destAssignmentPartUuid) {
        // Remembered for onActivityResult, where it names the part that gets the video. Any
        // content type can be picked.
        currentVideoCaptureAssignmentPartUuid = destAssignmentPartUuid;

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // A device-specific file-picker action. It is added as an extra chooser entry only when
        // some activity can handle it.
        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always show the chooser (if there are multiple options available)
        Intent chooser = Intent.createChooser(intent, "Velg kilde");

        // Check if MyFiles is available
        if (getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{myFilesIntent});
        }

        // The result comes back in onActivityResult under REQUEST_VIDEO_CAPTURE.
        startActivityForResult(chooser, REQUEST_VIDEO_CAPTURE);
    }

    public void runAttachmentCapture(String destAssignmentPartUuid) {
        // A null part means the attachment belongs to the assignment, and onActivityResult asks
        // for the matching attachment directory.
        currentAttachmentCaptureAssignmentPartUuid = destAssignmentPartUuid;

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always show the chooser (if there are multiple options available)
        Intent chooser = Intent.createChooser(intent, "Velg kilde");

        // Check if MyFiles is available
        if (getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{myFilesIntent});
        }

        startActivityForResult(chooser, REQUEST_ATTACHMENT_CAPTURE);
    }

    public void runAttachmentCapture() {
        runAttachmentCapture(null);
    }

    public void runImageCapture(String destAssignmentPartUuid, String destObservationUuid) throws IOException {
        // Targets are kept in fields because the result comes back in a separate callback.
        // onSaveInstanceState saves them in case the activity is recreated meanwhile.
        currentImageCaptureAssignmentPartUuid = destAssignmentPartUuid;
        currentImageCaptureObservationUuid = destObservationUuid;

        // Create temporary file
        currentTemporaryPhotoFile = application.createTemporaryImageFile();
        // A content URI for the temporary file, so camera apps can write to it. The authority must
        // match a FileProvider set up for this app, otherwise getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(this, "no.xplorit.zapit.rapportering.staging.fileprovider", currentTemporaryPhotoFile);

        List<Intent> intentList = new ArrayList<>();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();

        List<ResolveInfo> listCam;

        // From API 33 the flags are passed as a ResolveInfoFlags object. Earlier versions take a
        // plain int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listCam = packageManager.queryIntentActivities(takePictureIntent,
                    PackageManager.ResolveInfoFlags.of(0)
            );
        } else {
            listCam = packageManager.queryIntentActivities(takePictureIntent, 0);
        }

        // Builds one explicit intent per camera activity, each with EXTRA_OUTPUT pointing at the
        // temporary file, so that full-size photos land in that file.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(takePictureIntent);
            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intentList.add(intent);
        }

        Intent selPictureIntent = new Intent();
        // Show only images, no videos or anything else
        selPictureIntent.setType("image/*");
        selPictureIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooser = Intent.createChooser(selPictureIntent, "Velg kilde");

        // Add the camera options.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        // The gallery picker is the chooser's main intent, and the camera intents appear next to
        // it.
        startActivityForResult(chooser, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the outcome, the finally block clears the image and attachment targets. The
        // video target stays set because the asynchronous copy callback reads it after this method
        // returns.
        try {
            if (requestCode == REQUEST_ATTACHMENT_CAPTURE && resultCode == RESULT_OK) {
                // The directory depends on the target part. A null part gives the assignment-level
                // attachment location.
                File destinationDirectory = application.getFileLocationForAttachments(assignmentUuid, currentAttachmentCaptureAssignmentPartUuid);
                Uri resultUri = data.getData();
                String mimeType = getMimeTypeFromUri(resultUri);
                if (mimeType != null) {
                    String extension = mimeType != null
                            ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
                    if (extension != null) {
                        // The display name from the content provider becomes the attachment's
                        // visible name.
                        String fileNameFromUri = getFileNameFromUri(resultUri,
                                "Attachment.",
                                extension);
                        String verificationAttachmentUuid = UUID.randomUUID().toString();
                        // The file is stored under a fresh uuid plus the extension from the MIME
                        // type, so two picks with the same name cannot collide.
                        File destFile = new File(destinationDirectory, verificationAttachmentUuid + "." + extension);
                        try {
                            Attachment attachment = new Attachment();
                            attachment.uuid = verificationAttachmentUuid;
                            attachment.name = fileNameFromUri;
                            // The path is stored relative to the attachments root, so it stays
                            // valid if that root moves.
                            attachment.attachmentOriginalFilename = FileUtil.getRelativePath(
                                    destFile.getPath(),
                                    application.getFileLocationForAttachments().getPath());
                            // Copies the content and computes its SHA-1 in one pass. An
                            // IOException skips the upload and shows a toast.
                            attachment.attachmentOriginalFileSha1 =
                                    FileUtil.copyUriToFileAndCalculateSha1(this, resultUri, destFile);
                            application.getModelSyncManager().applyAttachmentUploadFromAttachment(attachment);
                            // Noted for the deletion check in the assignment subscriber.
                            isAttachmentsAdded = true;
                        } catch (IOException e) {
                            Toast.makeText(this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                            Log.e("AssignmentActivity", "Failed to copy uri to file", e);
                        }
                    } else {
                        Toast.makeText(this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                    }
                } else {
                    Toast.makeText(this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                    Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                boolean isTakenWithCamera;
                // A null intent or the camera action means the photo was written to the temporary output file
                if (data == null) {
                    // A null intent is taken to mean the camera wrote the photo to the temporary
                    // file.
                    isTakenWithCamera = true;
                } else {
                    String action = data.getAction();
                    if (action == null) {
                        // Without an action, rely on whether the temporary output file was written
                        isTakenWithCamera = currentTemporaryPhotoFile.isFile();
                    } else {
                        // Any other action means a picked image, which the branch below copies
                        // from the returned URI.
                        isTakenWithCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                String newAssignmentImageUuid = UUID.randomUUID().toString();
                // Images go to a directory for the target observation, part or assignment, based
                // on which uuids are non-null.
                File imageDirectory = application.getFileLocationForImages(assignmentUuid, currentImageCaptureAssignmentPartUuid, currentImageCaptureObservationUuid);
                if (isTakenWithCamera) {
                    File newPhotoFile = new File(imageDirectory, newAssignmentImageUuid + ".jpg");
                    // The camera output is moved into the image directory under the new uuid with
                    // a .jpg name, and then hashed.
                    currentTemporaryPhotoFile.renameTo(newPhotoFile);
                    try {
                        applyAssignmentImageMutation(newAssignmentImageUuid, newPhotoFile, FileUtil.getFileSha1Digest(newPhotoFile));
                    } catch (IOException e) {
                        Toast.makeText(this, "Kunne ikke lagre bildet", Toast.LENGTH_LONG).show();
                        Log.e("assignmentActivity", "Failed to get sha1 of photo", e);
                    }
                } else {
                    Uri resultUri = data.getData();
                    String mimeType = getMimeTypeFromUri(resultUri);
                    if (mimeType != null) {
                        String extension = mimeType != null
                                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
                        if (extension != null) {
                            // A picked image is copied, not moved. The extension comes from its
                            // MIME type.
                            File destFile = new File(imageDirectory, newAssignmentImageUuid + "." + extension);
                            try {
                                applyAssignmentImageMutation(newAssignmentImageUuid, destFile, FileUtil.copyUriToFileAndCalculateSha1(this, resultUri, destFile));
                            } catch (IOException e) {
                                Toast.makeText(this, "Kunne ikke kopiere filen", Toast.LENGTH_LONG).show();
                                Log.e("AssignmentActivity", "Failed to copy uri to file", e);
                            }
                        } else {
                            Toast.makeText(this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                            Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                        }
                    } else {
                        Toast.makeText(this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                    }
                }
            } else if (requestCode == REQUEST_IMAGE_EDIT && resultCode == RESULT_OK) {
                // The image browser returns the edited images as JSON under this extra, and here
                // it is deserialized with the application's Gson.
                String newJsonStringOfImagesAnnotated = data.getStringExtra(ImageBrowserActivity.INTENT_EXTRA_IMAGES_ANNOTATED);
                ImageAnnotated.deserializeImagesAnnotated(application.getGson(), newJsonStringOfImagesAnnotated);
            } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
                Uri resultUri = data.getData();
                String mimeType = getMimeTypeFromUri(resultUri);
                // The size is read before copying. It is passed both to the space cleanup and to
                // the copy dialog.
                Long fileSize = getFileSizeFromUri(resultUri);
                if (mimeType != null) {
                    String extension =
                            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        String verificationVideoUuid = UUID.randomUUID().toString();
                        File destinationDirectory = application.getFileLocationForVideos();
                        String verificationVideoFileName = verificationVideoUuid + "." + extension;
                        File destFile = new File(destinationDirectory, verificationVideoFileName);
                        // Called with the incoming file's size before the copy starts.
                        application.getModelSyncManager().deleteUnneededVideoFiles(fileSize);
                        // Copies in the background behind a dialog. The callback gets the SHA-1
                        // once the copy is done, and everything below runs only then.
                        copyFileAsyncWithDialog(resultUri, fileSize, destFile,
                                sha1 -> {
                                    // Two empty marker files named after the video file: an
                                    // "_added" suffix and an "_assignment_" suffix followed by
                                    // this assignment's uuid.
                                    new File(destinationDirectory, destFile.getName() + "_added").createNewFile();
                                    new File(destinationDirectory, destFile.getName() + "_assignment_" + assignmentUuid).createNewFile();
                                    Map<String, Object> videoJsonMap = new HashMap<String, Object>();
                                    // The display name comes from findNextName, given the names
                                    // already used by inspection videos and the sanitized
                                    // address1.
                                    videoJsonMap.put("name", findNextName(
                                            getExistingNames(),
                                            FileUtil.sanitizeFilename(assignment.address1),
                                            extension));
                                    videoJsonMap.put("uuid", verificationVideoUuid);
                                    videoJsonMap.put("sha1", sha1);
                                    videoJsonMap.put("extension", extension);
                                    Map<String, Object> videosJsonMap = new HashMap<String, Object>();
                                    videosJsonMap.put(verificationVideoUuid, videoJsonMap);
                                    // Nested as {partUuid: {videos: {videoUuid: videoMap}}} under
                                    // "parts", so only this part's video map is merged.
                                    Map<String, Object> assignmentPartMap = new HashMap<String, Object>();
                                    assignmentPartMap.put("videos", videosJsonMap);
                                    Map<String, Object> assignmentMap = new HashMap<String, Object>();
                                    assignmentMap.put(currentVideoCaptureAssignmentPartUuid, assignmentPartMap);
                                    // The upload is queued before the mutation that references the
                                    // file.
                                    application.getModelSyncManager().applyVideoUpload(
                                            new FileUpload(verificationVideoFileName, sha1));
                                    application.getModelSyncManager().applyMutation(
                                            new UpdateAssignmentValuesMutation(assignmentUuid, "parts", assignmentMap));
                                });
                    } else {
                        Toast.makeText(this, "Kunne ikke finne en filendelse for filens type", Toast.LENGTH_LONG).show();
                        Log.e("AssignmentActivity", "Failed to get extension for mime type " + mimeType);
                    }
                } else {
                    Toast.makeText(this, "Den valgte filen hadde ukjent type", Toast.LENGTH_LONG).show();
                    Log.e("AssignmentActivity", "Failed to get mime type for retrieved file");
                }
            } else {
                // Unrecognised codes and cancelled results are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } finally {
            currentImageCaptureAssignmentPartUuid = null;
            currentImageCaptureObservationUuid = null;
            currentAttachmentCaptureAssignmentPartUuid = null;
        }
    }

    /**
     * Returns a display name for the URI. content URIs read OpenableColumns.DISPLAY_NAME, file
     * URIs use the last path segment, and other schemes or a failed query give null.
     */
    private String getFileNameFromUri(Uri uri, String filenamePrefix, String extension) {
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            // try-with-resources closes the cursor. A null cursor or an empty result fails inside
            // the try, is logged, and leaves null.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                int returnColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(returnColumnIndex);
            } catch (Exception e) {
                Log.e("AssignmentActivity", "Failed to get file name for " + uri);
            }
        } else if ("file".equals(uri.getScheme())) {
            fileName = new File(uri.getPath()).getName();
        }
        return fileName;
    }

    /**
     * Collects every video name used by inspection parts, from both the single video and the
     * videos map, so a new video can get a name not yet in use.
     */
    private Set<String> getExistingNames() {
        Set<String> existingNames = new HashSet<>();
        if (assignment != null && assignment.parts != null) {
            for (AssignmentPart assignmentPart : assignment.parts.values()) {
                if (assignmentPart instanceof Inspection) {
                    Inspection inspection = (Inspection) assignmentPart;
                    if (inspection.video != null && inspection.video.name != null) {
                        existingNames.add(inspection.video.name);
                    }
                    if (inspection.videos != null) {
                        for (Video video : inspection.videos.values()) {
                            if (video != null && video.name != null) {
                                existingNames.add(video.name);
                            }
                        }
                    }
                }
            }
        }
        return existingNames;
    }

    /**
     * Registers a new image. It records the original's relative path and hash, writes a thumbnail
     * and a JPEG copy at quality 85, hashes both, and hands everything to the upload path.
     */
    private void applyAssignmentImageMutation(String newAssignmentImageUuid, File newPhotoFile, String sha1Digest) {
        ImageAnnotated imageAnnotated = new ImageAnnotated();
        imageAnnotated.uuid = newAssignmentImageUuid;
        File directory = application.getFileLocationForImages();
        imageAnnotated.imageOriginalFilename = FileUtil.getRelativePath(newPhotoFile.getPath(), directory.getPath());
        imageAnnotated.imageOriginalFileSha1 = sha1Digest;
        // An empty annotation array means the annotated image starts out as a plain copy of the
        // original.
        imageAnnotated.imageAnnotations = new ImageAnnotated.ImageAnnotation[0];

        try {
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(newPhotoFile, 0);
            BitmapUtil.writeBitmapThumbnailToFile(bitmap, imageAnnotated.getImageAnnotatedThumbnailFile(directory));
            try(FileOutputStream stream = new FileOutputStream(imageAnnotated.getImageAnnotatedFile(directory))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            }
            imageAnnotated.imageAnnotatedThumbnailFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedThumbnailFile(directory));
            imageAnnotated.imageAnnotatedFileSha1 = FileUtil.getFileSha1Digest(imageAnnotated.getImageAnnotatedFile(directory));
            // Runs only after both derived files exist and are hashed. An IOException anywhere
            // above skips the upload and only logs.
            application.getModelSyncManager().applyAssignmentImageUploadFromImageAnnotated(imageAnnotated, true);
        } catch (IOException e) {
            Log.e("AssignmentActivity", "Failed to create thumbnail image");
        }
    }

    private void openDatePicker() {
        // The model date is in seconds, so it is multiplied by 1000 to get milliseconds. It is
        // read in GMT to match onDateSet, which writes GMT noon.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (assignment != null) {
            calendar.setTimeInMillis(assignment.date * 1000L);
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Only the header fields follow assignmentEditable. The operator field depends on admin rights
     * alone.
     */
    public void updateEditable() {
        locationEditText.setEnabled(assignmentEditable);
        referenceEditText.setEnabled(assignmentEditable);
        dateEditText.setEnabled(assignmentEditable);
        customerEditText.setEnabled(assignmentEditable);
        contactEditText.setEnabled(assignmentEditable);
        emailEditText.setEnabled(assignmentEditable);
        phoneEditText.setEnabled(assignmentEditable);
        poNumberEditText.setEnabled(assignmentEditable);
        operatorEditText.setEnabled(application.getUserAdmin());
    }

    public void updateView() {
        // Does nothing until the first snapshot arrives, since every step below reads the
        // assignment.
        if (assignment == null) {
            return;
        }
        // The pager adapter gets the snapshot first, so parts rebuilt later in this call see the
        // current assignment.
        assignmentPartPagerAdapter.updateAssignment(assignment);
        // A draft starts automatically once address1, customer and contact are each longer than 2
        // characters. Example: "abc" passes, "ab" does not.
        if (assignment.status == LightweightAssignment.Status.draft && assignment.address1 != null &&
                assignment.address1.length() > 2 && assignment.customer != null &&
                assignment.customer.length() > 2 && assignment.contact != null &&
                assignment.contact.length() > 2) {
            application.getModelSyncManager()
                    .applyMutation(new StartAssignmentMutation(assignmentUuid));
        }
        // The complete button shows only for waste-disposal assignments that are draft or in
        // progress.
        actionBar.findViewById(R.id.complete_button).setVisibility(
                assignment.type == LightweightAssignment.Type.waste_disposal && 
                    (assignment.status == LightweightAssignment.Status.draft ||
                            assignment.status == LightweightAssignment.Status.in_progress)
                ? View.VISIBLE : View.GONE
        );

        // Editability changes only on transitions, so updateEditable and the adapter refresh are
        // not repeated on every emission. Admins stay editable whatever the status.
        if (assignmentEditable && !application.getUserAdmin() && !assignment.status.editable()) {
            assignmentEditable = false;
            updateEditable();
            assignmentPartPagerAdapter.updateEditable();
        } else if (!assignmentEditable && (application.getUserAdmin() || assignment.status.editable())) {
            assignmentEditable = true;
            updateEditable();
            assignmentPartPagerAdapter.updateEditable();
        }
        // The "last changed" line appears only when the model has both a timestamp and an editor
        // name.
        if (assignment.updated_at > 0 && assignment.updated_by != null && assignment.updated_by.length() > 0) {
            String lastUpdatedAt = lastChangedDateFormat.format(new Date(assignment.updated_at * 1000L));
            String lastUpdatedBy = assignment.updated_by;
            ((TextView) findViewById(R.id.last_changed_textview)).setText("Sist endret " + lastUpdatedAt + " (" + lastUpdatedBy + ")");
        } else {
            ((TextView) findViewById(R.id.last_changed_textview)).setText("");
        }
        // The field text is built as address1 plus the separator and address2, and address2 is
        // left out when empty. Example: "A" and "B" give "A, B".
        String finalLocationStringValue = "";
        if (assignment.address1 != null) {
            finalLocationStringValue += assignment.address1;
            if (assignment.address2 != null && assignment.address2.length() > 0) {
                finalLocationStringValue += AssignmentActivity.ADDRESS_SEPARATOR + assignment.address2;
            }
        }
        // True when the field's cached text already matches the model, in which case the field is
        // left alone.
        boolean locationUpdated = locationCurrentValue.equals(finalLocationStringValue);
        // A focused field is never overwritten, so text being typed survives incoming model
        // updates.
        if (!locationEditText.isFocused() && !locationUpdated) {
            // Set before setText so the text-change subscribers can tell that this text came from
            // the model and not from typing. The undebounced location subscriber clears it again
            // on the next typed change.
            locationEditTextUpdatedExternally = true;
            locationEditText.setText(locationCurrentValue = finalLocationStringValue);
        }
        // Each field follows the location pattern. The cache is assigned inside the setText
        // argument, before setText runs, so the text-change subscriber sees a matching cache and
        // sends nothing back. A null model value is shown as empty.
        if (!referenceEditText.isFocused() &&
                !referenceCurrentValue.equals(assignment.reference)) {
            referenceEditText.setText(referenceCurrentValue =
                    (assignment.reference != null ? assignment.reference : ""));
        }
        if (!customerEditText.isFocused() &&
                !customerCurrentValue.equals(assignment.customer)) {
            customerEditText.setText(customerCurrentValue =
                    (assignment.customer != null ? assignment.customer : ""));
        }
        if (!contactEditText.isFocused() &&
                !contactCurrentValue.equals(assignment.contact)) {
            contactEditText.setText(contactCurrentValue =
                    (assignment.contact != null ? assignment.contact : ""));
        }
        if (!emailEditText.isFocused() &&
                !emailCurrentValue.equals(assignment.email)) {
            emailEditText.setText(emailCurrentValue =
                    (assignment.email != null ? assignment.email : ""));
        }
        if (!phoneEditText.isFocused() &&
                !phoneCurrentValue.equals(assignment.phone)) {
            phoneEditText.setText(phoneCurrentValue =
                    (assignment.phone != null ? assignment.phone : ""));
        }
        if (!poNumberEditText.isFocused() &&
                !poNumberCurrentValue.equals(assignment.po_number)) {
            poNumberEditText.setText(poNumberCurrentValue =
                    (assignment.po_number != null ? assignment.po_number : ""));
        }
        if (!handbookEditText.isFocused() &&
                !handbookCurrentValue.equals(assignment.handbook)) {
            handbookEditText.setText(handbookCurrentValue =
                    (assignment.handbook != null ? assignment.handbook : ""));
        }
        if (!operatorEditText.isFocused() &&
                !operatorCurrentValue.equals(assignment.operator)) {
            operatorEditText.setText(operatorCurrentValue =
                    (assignment.operator != null ? assignment.operator : ""));
        }
        if (!displayIdEditText.isFocused() &&
                !displayIdCurrentValue.equals(assignment.display_id)) {
            displayIdEditText.setText(displayIdCurrentValue =
                    (assignment.display_id != null ? assignment.display_id : ""));
        }
        if (!descriptionEditText.isFocused() &&
                !descriptionCurrentValue.equals(assignment.description)) {
            descriptionEditText.setText(descriptionCurrentValue =
                    (assignment.description != null ? assignment.description : ""));
        }
        if (!internalNoteEditText.isFocused() &&
                !internalNoteCurrentValue.equals(assignment.internal_note)) {
            internalNoteEditText.setText(internalNoteCurrentValue =
                    (assignment.internal_note != null ? assignment.internal_note : ""));
        }
        if (!personnelEditText.isFocused() &&
                !personnelCurrentValue.equals(assignment.personnel)) {
            personnelEditText.setText(personnelCurrentValue =
                    (assignment.personnel != null ? assignment.personnel : ""));
        }
        // Compared in seconds. On a change the cache and the display string are updated together.
        boolean dateUpdated = dateCurrentValue != assignment.date;
        if (dateUpdated) {
            dateCurrentValue = assignment.date;
            dateEditText.setText(dateCurrentStringValue = fieldDateFormat.format(new Date(dateCurrentValue * 1000L)));
        }
        // The subtitle is refreshed when the location was rewritten or the date changed.
        if (!locationUpdated || dateUpdated) {
            updateActionbarTitleTextViewSubValue();
        }
        // The image strip is rebuilt only when imagesRevision changes. The thumbnail index follows
        // map iteration order, the same order as values() passed to the browser.
        if (assignment.images != null && assignment.imagesRevision != lastKnownAssignmentImagesRevision) {
            lastKnownAssignmentImagesRevision = assignment.imagesRevision;
            imagesContainer.removeAllViews();
            int imageIndex = -1;
            for (Map.Entry<String, ImageAnnotated> imageEntry : assignment.images.entrySet()) {
                imageIndex++;
                ImageAnnotated image = imageEntry.getValue();
                ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.imageitem_rounded_framed_light, imagesContainer, false);
                imagesContainer.addView(imageView);
                File thumbnailFile = image.getImageAnnotatedThumbnailFileWithSha1(application.getFileLocationForImages());
                Picasso.get().load(thumbnailFile).into(imageView);
                final int finalImageIndex = imageIndex;
                RxView.clicks(imageView).takeUntil(RxView.detaches(imageView)).subscribe(
                        clicked -> runImageBrowser(assignment.images.values(), finalImageIndex)
                );
            }
            // The large add-image button hides once any image exists.
            addImageButton.setVisibility(assignment.images.size() > 0 ? View.GONE : View.VISIBLE);
        }

        // The background uses the first image's original file, and Picasso is called again only
        // when that file changes, scaled to fit within 1000 by 1000.
        if (assignment.images != null && assignment.images.size() > 0) {
            File firstImageFile = null;
            for (ImageAnnotated image : assignment.images.values()) {
                firstImageFile = image.getImageOriginalFileWithSha1(application.getFileLocationForImages());
                break;
            }
            if (!firstImageFile.equals(currentBackgroundImageFile)) {
                currentBackgroundImageFile = firstImageFile;
                Picasso.get().load(currentBackgroundImageFile)
                        .transform(ImageMaxSizeTransformation.from(1000, 1000))
                        .into(backgroundImageView);
            }
        } else {
            currentBackgroundImageFile = null;
            backgroundImageView.setImageDrawable(null);
        }

        // Attachment chips are rebuilt on a revision change. Each shows the upper-cased extension
        // of its stored file, for example "pdf" shows as "PDF".
        if (assignment.attachments != null && assignment.attachmentsRevision != lastKnownAssignmentAttachmentsRevision) {
            lastKnownAssignmentAttachmentsRevision = assignment.attachmentsRevision;
            attachmentsContainer.removeAllViews();
            int attachmentIndex = -1;
            for (Map.Entry<String, Attachment> attachmentEntry : assignment.attachments.entrySet()) {
                attachmentIndex++;
                Attachment attachment = attachmentEntry.getValue();
                TextView attachmentTextView = (TextView) getLayoutInflater().inflate(R.layout.attachmentitem_rounded_framed_light, imagesContainer, false);
                attachmentsContainer.addView(attachmentTextView);
                attachmentTextView.setText(MimeTypeMap.getFileExtensionFromUrl(attachment.attachmentOriginalFilename).toUpperCase());
                final int finalAttachmentIndex = attachmentIndex;
                RxView.clicks(attachmentTextView).takeUntil(RxView.detaches(attachmentTextView)).subscribe(
                        clicked -> runAttachmentBrowser(assignment.attachments.values(), finalAttachmentIndex)
                );
            }
        }

        // Parts are rebuilt on a revision change. updateAssignmentParts runs before the page
        // switch, so the new part's page exists when setCurrentItem is called.
        if (assignment.parts != null && assignment.partsRevision != lastKnownAssignmentPartsRevision) {
            lastKnownAssignmentPartsRevision = assignment.partsRevision;
            List<AssignmentPart> assignmentPartList = new ArrayList<>(assignment.parts.size());
            for (Map.Entry<String, AssignmentPart> entry : assignment.parts.entrySet()) {
                assignmentPartList.add(entry.getValue());
            }
            assignmentPartPagerAdapter.updateAssignmentParts(assignmentPartList);
            int newPartIndex = -1;
            // If the uuid appears more than once, the last match wins. When it is absent,
            // newlyCreatedAssignmentPartUuid stays set for a later revision.
            for (int i = 0; i < assignmentPartList.size(); i++) {
                if (assignmentPartList.get(i).uuid.equals(newlyCreatedAssignmentPartUuid)) {
                    newPartIndex = i;
                }
            }
            if (newPartIndex >= 0) {
                assignmentPartsPager.setCurrentItem(newPartIndex, true);
                if (currentlyEditingObservationUuid != null) {
                    assignmentPartPagerAdapter.prepareToReopenObservationDialog(
                            newlyCreatedAssignmentPartUuid, currentlyEditingObservationUuid);
                    currentlyEditingObservationUuid = null;
                }
                newlyCreatedAssignmentPartUuid = null;
            }
            assignmentPartPagerAdapter.updateAssignmentPartsInner(assignmentPartList);
            assignmentPartsPlaceholder.setVisibility(assignment.parts.size() <= 0 ? View.VISIBLE : View.GONE);
        }

        // Disposals are refilled only while the disposal dialog is open. Otherwise only the
        // revision is recorded.
        if (assignment.waste_disposals != null && assignment.wasteDisposalsRevision != lastKnownAssignmentWasteDisposalRevision) {
            lastKnownAssignmentWasteDisposalRevision = assignment.wasteDisposalsRevision;
            if (wasteDisposalListView != null) {
                fillWasteDisposalListView(assignment.waste_disposals);
            }
        }

        // Updates the first three recipient checkboxes from the model. setChecked fires the
        // checked-change subscriber, which does nothing when the model already agrees.
        if (assignment.recipients != null && assignmentRecipients != null) {
            ViewGroup recipientsContainer = findViewById(R.id.recipients_container);
            for (int i = 0; i < assignmentRecipients.size() && i < 3; i++) {
                AssignmentRecipient recipient = assignmentRecipients.get(i);
                CheckBox checkbox = recipientsContainer.getChildAt(i).findViewById(R.id.checkbox);
                if (checkbox != null) {
                    checkbox.setEnabled(assignmentEditable);
                    checkbox.setChecked(emailPresentInRecipientList(recipient.email, assignment.recipients));
                }
            }
        }
    }

    private void updateAssignmentRecipients() {
        // Rebuilds the recipient checkboxes from the configured list and collects the configured
        // recipients the model currently selects.
        LinearLayout recipientsContainer = findViewById(R.id.recipients_container);
        recipientsContainer.removeAllViews();
        List<Recipient> currentRecipients = assignment.recipients;
        List<Recipient> newRecipients = new ArrayList<>();
        for (int i = 0; i < assignmentRecipients.size(); i++) {
            AssignmentRecipient assignmentRecipient = assignmentRecipients.get(i);
            boolean isChecked = emailPresentInRecipientList(assignmentRecipient.email, currentRecipients);
            if (isChecked) {
                newRecipients.add(
                        new Recipient(assignmentRecipient.email, assignmentRecipient.label, true,
                                assignmentRecipient.internal_recipient));
            }
            // Only the first three configured recipients get a checkbox. Later ones still count
            // towards newRecipients.
            if (i < 3) {
                View recipientView = getLayoutInflater().inflate(R.layout.item_recipient, recipientsContainer, false);
                CheckBox recipientCheckBox = recipientView.findViewById(R.id.checkbox);
                recipientCheckBox.setText(assignmentRecipient.label);
                recipientCheckBox.setChecked(isChecked);
                recipientCheckBox.setEnabled(assignmentEditable);
                recipientsContainer.addView(recipientView);
                // A toggle copies the model's list, then removes the first entry with this email
                // or appends a new one, and sends the whole list. A change that matches the model
                // sends nothing.
                RxCompoundButton.checkedChanges(recipientCheckBox)
                        .takeUntil(RxView.detaches(recipientCheckBox))
                        .subscribe(newIsChecked -> {
                            boolean currentIsChecked = emailPresentInRecipientList(
                                    assignmentRecipient.email, assignment.recipients);
                            if (currentIsChecked != newIsChecked) {
                                List<Recipient> newRecipientList = assignment.recipients != null
                                        ? new ArrayList<>(assignment.recipients) : new ArrayList<>();
                                if (!newIsChecked) {
                                    for (int i2 = 0; i2 < newRecipientList.size(); i2++) {
                                        if (newRecipientList.get(i2).email.equals(assignmentRecipient.email)) {
                                            newRecipientList.remove(i2);
                                            break;
                                        }
                                    }
                                } else {
                                    newRecipientList.add(
                                            new Recipient(assignmentRecipient.email,
                                                    assignmentRecipient.label, true,
                                                    assignmentRecipient.internal_recipient));
                                }
                                application.getModelSyncManager().applyMutation(
                                        new SetAssignmentRecipientsMutation(assignmentUuid, newRecipientList));
                            }
                        });
            }
        }
        // A horizontal row always fills three slots. Example: one recipient gets two spacers.
        if (recipientsContainer.getOrientation() == LinearLayout.HORIZONTAL) {
            for (int i = assignmentRecipients.size(); i < 3; i++) {
                // Fill the remaining of the three slots with spacers
                getLayoutInflater().inflate(R.layout.item_recipient_spacer, recipientsContainer, true);
            }
        }
        // When the rebuilt list differs from the model's, it replaces it, keeping only configured
        // recipients. A null model list never equals the new list, so an empty list is written.
        if (!newRecipients.equals(currentRecipients)) {
            application.getModelSyncManager().applyMutation(
                    new SetAssignmentRecipientsMutation(assignmentUuid, newRecipients));
        }
    }

    /**
     * Matches by exact email. A null email or null list returns false.
     */
    private boolean emailPresentInRecipientList(String email, List<Recipient> recipients) {
        if (email == null || recipients == null) {
            return false;
        }
        for (Recipient item : recipients) {
            if (email.equals(item.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes the images with the application's Gson and opens the browser at initialIndex,
     * passing along whether editing is allowed.
     */
    public void runImageBrowser(Collection<ImageAnnotated> imagesAnnotated, int initialIndex) {
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        String newJsonStringOfImagesAnnotated = application.getGson().toJson(imagesAnnotated,
                new TypeToken<Collection<ImageAnnotated>>() {}.getType());
        intent.putExtra(ImageBrowserActivity.INTENT_EXTRA_IMAGES_ANNOTATED, newJsonStringOfImagesAnnotated);
        intent.putExtra(ImageBrowserActivity.INTENT_EXTRA_INITIAL_SELECTED_INDEX, initialIndex);
        intent.putExtra(ImageBrowserActivity.INTENT_EXTRA_ASSIGNMENT_EDITABLE, assignmentEditable);
        startActivityForResult(intent, REQUEST_IMAGE_EDIT);
    }

    /**
     * Same as runImageBrowser for attachments, with the result coming back under
     * REQUEST_ATTACHMENT_EDIT.
     */
    public void runAttachmentBrowser(Collection<Attachment> attachments, int initialIndex) {
        Intent intent = new Intent(this, AttachmentBrowserActivity.class);
        String newJsonStringOfAttachments = application.getGson().toJson(attachments,
                new TypeToken<List<Attachment>>() {}.getType());
        intent.putExtra(AttachmentBrowserActivity.INTENT_EXTRA_ATTACHMENTS, newJsonStringOfAttachments);
        intent.putExtra(AttachmentBrowserActivity.INTENT_EXTRA_INITIAL_SELECTED_INDEX, initialIndex);
        intent.putExtra(AttachmentBrowserActivity.INTENT_EXTRA_ASSIGNMENT_EDITABLE, assignmentEditable);
        startActivityForResult(intent, REQUEST_ATTACHMENT_EDIT);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Builds the chosen day in GMT at hour 12 and stores it in seconds. Minutes and seconds
        // keep the current time's values, because only hour and date are set.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        application.getModelSyncManager().applyMutation(
                new UpdateAssignmentValuesMutation(assignmentUuid, "date",
                        calendar.getTimeInMillis() / 1000L));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs. The autocomplete requests do not depend on this callback.
        Log.d("AssignmentActivity", "Failed to connect to google places API");
    }

    /**
     * Keeps its own prediction list and overrides getCount and getItem to serve it. Resource 0 is
     * fine because getView inflates its own layout.
     */
    private class PredictedAddressAdapter extends ArrayAdapter<AutocompletePredictionWrapper> {

        List<AutocompletePredictionWrapper> predictions = new ArrayList<>();

        public PredictedAddressAdapter (Context context) {
            super(context, 0);
        }

        /**
         * Replaces the whole list with wrapped predictions and tells the dropdown to redraw.
         */
        public void updatePredictions(List<AutocompletePrediction> autocompletePredictions) {
            List<AutocompletePredictionWrapper> newPredictions = new ArrayList<>();
            for (AutocompletePrediction prediction : autocompletePredictions) {
                newPredictions.add(new AutocompletePredictionWrapper(prediction));
            }
            predictions = newPredictions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return predictions.size();
        }

        @Override
        public AutocompletePredictionWrapper getItem(int position) {
            return predictions.get(position);
        }

        /**
         * Reuses convertView when there is one. Primary and secondary text go into two lines, and
         * null means no highlight style.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinneritem_address_prediction, parent, false);
            }
            AutocompletePredictionWrapper prediction = getItem(position);
            ((TextView) view.findViewById(R.id.address_1)).setText(prediction.autocompletePrediction.getPrimaryText(null));
            ((TextView) view.findViewById(R.id.address_2)).setText(prediction.autocompletePrediction.getSecondaryText(null));
            return view;
        }
    }

    /**
     * Wraps a prediction so the text put into the field on selection comes from this toString.
     */
    private class AutocompletePredictionWrapper {
        public AutocompletePrediction autocompletePrediction;

        public AutocompletePredictionWrapper(AutocompletePrediction autocompletePrediction) {
            this.autocompletePrediction = autocompletePrediction;
        }

        @Override
        public String toString() {
            // Gives primary text plus the secondary text without its last ", " segment. Example:
            // "X 1" with "Town, Region" gives "X 1, Town". A secondary text with no ", " after
            // position 0 is used whole. The location subscriber then splits this at the first
            // separator.
            String primaryText = autocompletePrediction.getPrimaryText(null).toString();
            String secondaryText = autocompletePrediction.getSecondaryText(null).toString();
            int lastIndexOfCommaSpace = secondaryText.lastIndexOf(", ");
            return primaryText + ", " + (lastIndexOfCommaSpace > 0 ? secondaryText.substring(0, lastIndexOfCommaSpace) : secondaryText);
        }
    }
}
