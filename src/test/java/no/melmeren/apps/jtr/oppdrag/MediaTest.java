/*
 * Robolectric tests that drive the assignment screen, the image and attachment browsers and the
 * image editor through view clicks, while helper methods play the camera, the gallery and the file
 * picker by answering the chooser intents that activities start for a result. Each test opens the
 * assignment with open(), adds media through those helpers, and then waits through waitFor or
 * until() for the inherited backend to hold the model entries and files, and for the views to draw
 * the expected colour. next() builds an activity started for a result from its captured intent,
 * returnTo() feeds that activity's result back to the screen that started it, and turn() recreates
 * an activity to check the state it saved. State shared within a test includes the backend, the
 * app's cache dir where handed-out files are written, and FileProvider's cache, which is cleared
 * before each test.
 */
package no.melmeren.apps.jtr.oppdrag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import no.melmeren.apps.jtr.oppdrag.activity.AssignmentActivity;
import no.melmeren.apps.jtr.oppdrag.activity.AttachmentBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.activity.ImageBrowserActivity;
import no.melmeren.apps.jtr.oppdrag.activity.ImageEditorActivity;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;
import no.melmeren.apps.jtr.oppdrag.util.FileUtil;

/**
 * Images, attachments and videos on the assignment screen and in the browsers and the editor,
 * driven as a person does; the camera, the gallery and the file picker are played by the test.
 */
public class MediaTest extends BackendTest {
    /**
     * Ids of the assignment, one of its parts and an observation on that part; the tests look them
     * up in backend tenant 1 and in the app's model sync manager.
     */
    private static final String ASSIGNMENT = "00000000-0000-4000-8000-0000000000c9";
    private static final String PART = "00000000-0000-4000-8000-0000000000d3";
    private static final String OBSERVATION = "00000000-0000-4000-8000-0000000000d5";
    /**
     * Authority passed to every FileProvider.getUriForFile call here; getUriForFile looks it up
     * among the app's providers, so it has to name one whose paths cover the cache dir.
     */
    private static final String AUTHORITY = "no.xplorit.zapit.rapportering.staging.fileprovider";

    /**
     * Runs before each test: registers Picasso's provider, empties FileProvider's per-authority
     * cache, and makes the package manager resolve an image-capture intent to a camera activity,
     * because takePhoto expects the chooser's first initial intent to be a capture intent.
     */
    @Before
    public void startDevice() {
        // The system creates the manifest's providers as the app starts; Robolectric leaves that
        // to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "no.melmeren.apps.jtr.oppdrag.com.squareup.picasso");
        // A device keeps its files dir; each test here has its own, which FileProvider would not see
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The ResolveInfo gets an ActivityInfo with a package and class name so the package
        // manager has a concrete activity to report for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "no.example.kamera";
        camera.activityInfo.name = "no.example.kamera.Kamera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Signs in, then builds the screen for ASSIGNMENT and takes it through setup (create, start,
     * resume, visible). It waits until the pager has a page, so callers can look views up in it
     * straight away.
     */
    private AssignmentActivity open() throws Exception {
        loggedIn(app(), "ola@example.no", "ola123");
        Intent intent = new Intent(app(), AssignmentActivity.class).putExtra("assignmentUuid", ASSIGNMENT);
        AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
        waitFor(() -> page(activity) != null);
        return activity;
    }

    /**
     * Returns the pager's child at the current item's index, or null while the pager is absent or
     * has no children; open() uses null to mean that the page is not built yet.
     */
    private static View page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.assignments_parts_pager);
        return pager != null && pager.getChildCount() > 0 ? pager.getChildAt(pager.getCurrentItem()) : null;
    }

    /**
     * Read from the backend on each call, so it reflects whatever the app has synced so far; tests
     * call it inside waitFor conditions.
     */
    private Assignment onBackend() {
        return backend.tenant(1).assignments.get(ASSIGNMENT);
    }

    /**
     * Writes a 320×240 single-colour JPEG at quality 90. The flat colour survives compression well
     * enough for shows(), and anAnnotatedImageReachesTheBackend relies on the 320×240 size when it
     * checks the rendered file.
     */
    private static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The try-with-resources closes the caller's stream as well, so the bytes are complete
        // before the result is delivered to the activity.
        try (OutputStream stream = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /** The chooser the activity started for a result. */
    private static ShadowActivity.IntentForResult chooser(Activity activity) {
        // This takes the request off the shadow's queue, so each call consumes one request. The
        // assertion fails if the activity started anything other than a chooser.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started;
    }

    /** The person picks the camera in the chooser and takes a photo. */
    private void takePhoto(Activity activity, int color) throws Exception {
        takePhoto(activity, activity, color);
    }

    /** As above, the photo going back to the screen made again in its place. */
    private void takePhoto(Activity activity, Activity to, int color) throws Exception {
        ShadowActivity.IntentForResult chooser = chooser(activity);
        // The chooser carries the camera intents as EXTRA_INITIAL_INTENTS, and the first one has
        // to be the capture intent.
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) cameras[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chose where the photo goes through EXTRA_OUTPUT. Writing the JPEG to that Uri
        // through the content resolver does what a camera app would do.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(app().getContentResolver().openOutputStream(output), color);
        // No data intent comes back, so the app has to find the photo at the Uri it passed. The
        // shadow matches this result to its request code by the chooser intent, which is why `to`
        // may be a different, recreated instance.
        shadowOf(to).receiveResult(chooser.intent, Activity.RESULT_OK, null);
    }

    /** A content Uri for a file, as a gallery or file manager hands one out. */
    private Uri shared(String name, byte[] content) throws Exception {
        // Files are written in the app's cache dir, which the provider's paths must cover for
        // getUriForFile to map them.
        File file = new File(app().getCacheDir(), name);
        // With null content nothing is written, but a Uri is still returned; reading it then
        // fails, which aFileThatCannotBeCopiedIsToldAndAddsNothing uses to play a file that is
        // gone.
        if (content != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
        }
        return FileProvider.getUriForFile(app(), AUTHORITY, file);
    }

    /** The person picks a photo in the gallery. */
    private void pickPhoto(Activity activity, int color) throws Exception {
        ShadowActivity.IntentForResult chooser = chooser(activity);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Putting the colour in the name keeps picks of different colours apart; Color.GREEN is
        // the int -16711936, which gives "galleri--16711936.jpg".
        File file = new File(app().getCacheDir(), "galleri-" + color + ".jpg");
        writeJpeg(new FileOutputStream(file), color);
        Uri uri = FileProvider.getUriForFile(app(), AUTHORITY, file);
        // A gallery result carries the picked item as the data Uri of the result intent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * True only when all three files of an image (original, annotated and annotated thumbnail)
     * exist in the backend's storage under their SHA-1s with the jpg extension. Tests pair it with
     * the model checks so that they also wait for the files.
     */
    private boolean stored(ImageAnnotated image) {
        return backend.storedFile(image.imageOriginalFileSha1, "jpg").exists()
                && backend.storedFile(image.imageAnnotatedFileSha1, "jpg").exists()
                && backend.storedFile(image.imageAnnotatedThumbnailFileSha1, "jpg").exists();
    }

    /**
     * Waits as time passes on a device: the clock moves on, so delayed work (Picasso's batches,
     * the debounced fields) falls due.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Each check first moves the main looper's clock on by 50 ms and runs what falls due, then
        // tests the condition; retrying is left to waitFor.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * The view, drawn as the screen draws it, shows the colour of the photo in its middle. This
     * host's canvas records shapes without filling them, so a rounded thumbnail (a round rect
     * filled through a BitmapShader) is read from the photo in its shader.
     */
    private static boolean shows(View view, int color) {
        // A view with zero width has not been laid out yet, so there is nothing to sample;
        // returning false lets until() try again.
        if (view == null || view.getWidth() == 0) return false;
        // The bitmap has the view's own size, so the centre pixel sampled later is the centre of
        // the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // If several round rects are filled through a BitmapShader, the last one drawn is used;
        // its photo is read by reflection from the shader's mBitmap field.
        for (int i = 0; i < drawn.getRoundRectPaintHistoryCount(); i++) {
            if (drawn.getDrawnRoundRect(i).paint.getShader() instanceof BitmapShader) {
                bitmap = ReflectionHelpers.getField(drawn.getDrawnRoundRect(i).paint.getShader(), "mBitmap");
            }
        }
        return shows(bitmap, color);
    }

    /**
     * Samples the centre pixel and adds up the absolute red, green and blue differences; alpha is
     * ignored. A pixel of (250, 3, 2) against Color.RED (255, 0, 0) gives 5 + 3 + 2 = 10, under
     * 30, so it counts as a match despite JPEG and scaling error.
     */
    private static boolean shows(Bitmap bitmap, int color) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 30;
    }

    /**
     * Adds an image at three levels: the assignment header by camera, the part page by gallery,
     * and an observation through its editor dialog by camera. Each image must reach the backend
     * with its files and show its colour in the matching thumbnail.
     */
    @Test
    public void imagesFromTheCameraAndTheGalleryReachTheBackendAndShow() throws Exception {
        AssignmentActivity activity = open();
        ViewGroup header = activity.findViewById(R.id.assignment_images_container);

        press(header.findViewById(R.id.add_image_button));
        takePhoto(activity, Color.RED);
        // The header's image belongs to the assignment itself, so the test looks for it in the
        // assignment's images rather than a part's.
        waitFor(() -> onBackend().images.size() == 1 && stored(onBackend().images.values().iterator().next()));
        ViewGroup headerImages = header.findViewById(R.id.images_container);
        // The test uses until() rather than waitFor because Picasso's delayed work only runs when
        // the looper clock moves.
        until(() -> shows(headerImages.getChildAt(0), Color.RED));

        View page = page(activity);
        press(page.findViewById(R.id.add_image_button));
        pickPhoto(activity, Color.GREEN);
        waitFor(() -> onBackend().parts.get(PART).images.size() == 1 && stored(onBackend().parts.get(PART).images.values().iterator().next()));
        // page(activity) is read again here so that the check follows whatever page the pager
        // shows after the upload.
        ViewGroup partImages = page(activity).findViewById(R.id.images_container);
        until(() -> shows(partImages.getChildAt(0), Color.GREEN));

        // An observation's editor takes a photo too
        ViewGroup observations = page(activity).findViewById(R.id.observations_container);
        // The second row belongs to OBSERVATION; the wait below reads that observation's image
        // from the backend, and the final check looks at the same row.
        View row = observations.getChildAt(1);
        // Pressing the row's background opens the observation editor as a dialog. Its add-image
        // button starts the chooser on the activity, so takePhoto reads it from there.
        press(row.findViewById(R.id.background_container));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.add_image_button));
        takePhoto(activity, Color.BLUE);
        waitFor(() -> {
            // Observations are held on an Inspection part, hence the cast.
            Inspection part = (Inspection) onBackend().parts.get(PART);
            return part.observations.get(OBSERVATION).images.size() == 1
                    && stored(part.observations.get(OBSERVATION).images.values().iterator().next());
        });
        // The container is looked up anew on each check, so a rebuilt list is still found.
        until(() -> shows(((ViewGroup) page(activity).findViewById(R.id.observations_container))
                .getChildAt(1).findViewById(R.id.observation_image), Color.BLUE));
    }

    /**
     * Plays the system dropping the screen while the camera is open. The new instance, created
     * from the saved state, gets the photo before postCreate and resume, and the observation form
     * must reopen with the photo attached to it.
     */
    @Test
    public void aNewObservationWithAPhotoComesBackWhenTheScreenIsMadeAgain() throws Exception {
        loggedIn(app(), "ola@example.no", "ola123");
        Intent intent = new Intent(app(), AssignmentActivity.class).putExtra("assignmentUuid", ASSIGNMENT);
        ActivityController<AssignmentActivity> first = Robolectric.buildActivity(AssignmentActivity.class, intent).setup();
        waitFor(() -> page(first.get()) != null);
        press(page(first.get()).findViewById(R.id.add_observation_button));
        // The first dialog is kept so that the reopened form can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        press(before.findViewById(R.id.add_image_button));
        // The system drops the screen while the camera is open, and makes it again for the photo
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();
        // The new instance is only created and started, because a result reaches an activity
        // before onResume.
        ActivityController<AssignmentActivity> again = Robolectric.buildActivity(AssignmentActivity.class, intent).create(state).start();
        // The chooser was started from the first instance, so it is read from there, while the
        // result goes to the new one.
        takePhoto(first.get(), again.get(), Color.BLUE);
        again.postCreate(state).resume().visible();
        // The form opens again on the observation that holds the photo
        until(() -> ShadowDialog.getLatestDialog() != before);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.type_edittext)).setText("Tilstopping (TL)");
        ((EditText) form.findViewById(R.id.grade_edittext)).setText("2");
        ((EditText) form.findViewById(R.id.position_edittext)).setText("8,5");
        // The form stores the typed type "Tilstopping (TL)" as the code "TL"; the wait finds the
        // observation by that code and its single image.
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> part().observations.values().stream().anyMatch(o -> "TL".equals(o.type) && o.images.size() == 1));
    }

    /** The screen the activity started for a result, opened with that intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next request and checks that it targets the expected class. The activity is
        // then built from that same intent, so extras such as jtr_images_annotated reach it as
        // they would in the app.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The device is turned: the screen is made anew from the state it saved. */
    private static <T extends Activity> T turn(T activity) {
        // The shadow keeps the controller that built the activity in a private field. recreate()
        // saves state, destroys the instance and makes a new one, and callers must use the
        // returned instance from then on.
        ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        return controller.recreate().get();
    }

    /** Hands what a screen left with back to the screen that started it. */
    private static void returnTo(Activity from, Activity to, Class<?> type) {
        // peek leaves the request queued. If `to` has none pending, for example because next()
        // already took it, a plain intent for the given class is used as the request.
        ShadowActivity.IntentForResult started = shadowOf(to).peekNextStartedActivityForResult();
        Intent request = started != null ? started.intent : new Intent(to, type);
        // Delivers whatever code and intent `from` set before finishing. After the editor saves,
        // returnTo(editor, browser, ImageEditorActivity.class) uses new Intent(browser,
        // ImageEditorActivity.class) as the request, since next() had consumed the real one.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A person can tap only what is shown and enabled. */
    private static void press(View view) {
        // isShown needs the view and all its ancestors to be visible and attached, so a failure
        // here means a person could not reach the control.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The person taps the dialog's button (BUTTON_POSITIVE, …). */
    private static void tap(int button) {
        // Assumes the latest dialog is an AppCompat AlertDialog; any other dialog on top makes the
        // cast fail.
        press(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        // Idling runs what the button click posts, such as the dialog's dismissal, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read from the backend on each call, so every call sees the latest synced state of PART.
     */
    private Inspection part() {
        return (Inspection) onBackend().parts.get(PART);
    }

    /**
     * Adds a red and then a green photo to the part and opens the green one in the browser. It
     * switches to the red one, deletes it, and checks the deletion survives a rotation and comes
     * back to the assignment screen.
     */
    @Test
    public void browsingImagesSelectsAndDeletesOne() throws Exception {
        AssignmentActivity activity = open();
        press(page(activity).findViewById(R.id.add_image_button));
        takePhoto(activity, Color.RED);
        press(page(activity).findViewById(R.id.add_image_button));
        pickPhoto(activity, Color.GREEN);
        waitFor(() -> part().images.size() == 2);
        ViewGroup thumbnails = page(activity).findViewById(R.id.images_container);
        // Thumbnails keep the order the photos were added in: red is at index 0 and green at index
        // 1.
        until(() -> thumbnails.getChildCount() == 2);

        press(thumbnails.getChildAt(1));
        ImageBrowserActivity browser = next(activity, ImageBrowserActivity.class);
        View shown = browser.findViewById(R.id.image_browser_main_image_view);
        until(() -> shows(shown, Color.GREEN));
        ViewGroup strip = browser.findViewById(R.id.image_browser_thumbnail_scroll_view_container);
        press(strip.getChildAt(0));
        until(() -> shows(shown, Color.RED));

        press(browser.findViewById(R.id.delete_button));
        tap(DialogInterface.BUTTON_POSITIVE);
        // The strip drops the deleted thumbnail right away, and the main view falls back to the
        // remaining green photo.
        assertEquals(1, strip.getChildCount());
        until(() -> shows(shown, Color.GREEN));
        waitFor(() -> part().images.size() == 1);
        // The id of the photo left; later the browser's result must name the same image.
        String left = part().images.keySet().iterator().next();
        // The device is turned: the browser is made anew, still without the deleted photo
        browser = turn(browser);
        assertEquals(1, ((ViewGroup) browser.findViewById(R.id.image_browser_thumbnail_scroll_view_container)).getChildCount());

        press(browser.findViewById(R.id.back_button));
        returnTo(browser, activity, ImageBrowserActivity.class);
        // The browser hands back the images that are left as JSON in the jtr_images_annotated
        // extra, and its first entry must be the one that survived.
        assertEquals(left, ImageAnnotated.deserializeImagesAnnotated(app().getGson(),
                shadowOf(browser).getResultIntent().getStringExtra("jtr_images_annotated"))[0].uuid);
        until(() -> ((ViewGroup) page(activity).findViewById(R.id.images_container)).getChildCount() == 1);
    }

    /**
     * Annotates a white photo with a text, a point and a line; the point is dragged, then the drag
     * is undone, and a reset is undone too. The saved image must reach the backend with three
     * annotations and a rendered file at the photo's own size.
     */
    @Test
    public void anAnnotatedImageReachesTheBackend() throws Exception {
        AssignmentActivity activity = open();
        press(page(activity).findViewById(R.id.add_image_button));
        takePhoto(activity, Color.WHITE);
        waitFor(() -> part().images.size() == 1);
        String uuid = part().images.keySet().iterator().next();
        // The annotated file's SHA-1 before editing; saving must change it, which the wait below
        // checks.
        String unannotated = part().images.get(uuid).imageAnnotatedFileSha1;
        until(() -> ((ViewGroup) page(activity).findViewById(R.id.images_container)).getChildCount() == 1);
        press(((ViewGroup) page(activity).findViewById(R.id.images_container)).getChildAt(0));
        ImageBrowserActivity browser = next(activity, ImageBrowserActivity.class);
        press(browser.findViewById(R.id.edit_button));
        ImageEditorActivity editor = next(browser, ImageEditorActivity.class);
        ViewGroup overlay = editor.findViewById(R.id.image_editor_main_image_annotations_container_view);
        // Waits until the overlay is laid out no wider than the image view (the +1 allows equal
        // widths) and the placeholder is gone, so that annotations land on the loaded photo.
        until(() -> overlay.getWidth() > 0 && overlay.getWidth() < editor.findViewById(R.id.image_editor_main_image_view).getWidth() + 1
                && editor.findViewById(R.id.image_editor_main_image_placeholder).getVisibility() == View.GONE);

        press(editor.findViewById(R.id.image_editor_add_text_button));
        // The text dialog's EditText is found by type by walking the dialog's decor view.
        EditText text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        text.setText("Sprekk");
        tap(DialogInterface.BUTTON_POSITIVE);
        press(editor.findViewById(R.id.image_editor_add_point_button));
        press(editor.findViewById(R.id.image_editor_add_line_button));
        // Children are in the order added: text at 0, point at 1, line at 2. A point width above
        // zero shows the point has been laid out.
        until(() -> overlay.getChildCount() == 3 && overlay.getChildAt(1).getWidth() > 0);

        // The point is dragged to the right, then the move is undone
        View point = overlay.getChildAt(1);
        int left = point.getLeft();
        // The drag covers a quarter of the overlay width, but the check only asks for more than an
        // eighth, which leaves room for rounding and clamping.
        drag(point, overlay.getWidth() / 4f);
        until(() -> overlay.getChildAt(1).getLeft() > left + overlay.getWidth() / 8);
        press(editor.findViewById(R.id.image_editor_undo_button));
        // After undo the point is back within 1 px of where it started, and nothing has been added
        // or removed.
        until(() -> overlay.getChildCount() == 3 && Math.abs(overlay.getChildAt(1).getLeft() - left) <= 1);

        // Reset removes all, undo brings them back
        press(editor.findViewById(R.id.image_editor_reset_button));
        tap(DialogInterface.BUTTON_POSITIVE);
        // A confirmed reset clears the overlay at once, and a single undo brings all three
        // annotations back.
        assertEquals(0, overlay.getChildCount());
        press(editor.findViewById(R.id.image_editor_undo_button));
        assertEquals(3, overlay.getChildCount());

        press(editor.findViewById(R.id.image_editor_save_button));
        assertTrue(editor.isFinishing());
        // The editor's result goes to the browser, which passes the edited image on so that it is
        // synced.
        returnTo(editor, browser, ImageEditorActivity.class);
        waitFor(() -> {
            ImageAnnotated image = part().images.get(uuid);
            return image.imageAnnotations.length == 3 && !unannotated.equals(image.imageAnnotatedFileSha1) && stored(image);
        });
        ImageAnnotated annotated = part().images.get(uuid);
        assertEquals("Sprekk", ((ImageAnnotated.ImageAnnotationText) annotated.imageAnnotations[0]).text);
        // The point added without a drag sits at anchorX 0.5, and since the drag was undone it is
        // still there.
        assertEquals(0.5, annotated.imageAnnotations[1].anchorX, 0.01);
        // The rendered file is the photo at its own size, not the screen's (this host's canvas
        // records the annotations' shapes without filling them, so their red is not seen here)
        Bitmap rendered = BitmapFactory.decodeFile(backend.storedFile(annotated.imageAnnotatedFileSha1, "jpg").getPath());
        assertEquals(320, rendered.getWidth());
        assertEquals(240, rendered.getHeight());
        assertTrue(shows(rendered, Color.WHITE));
    }

    /**
     * Deletes a photo's original files from the device before editing. Saving then finishes the
     * editor with RESULT_CANCELED, so no edited image is handed back.
     */
    @Test
    public void anEditWhoseOriginalIsGoneLeavesTheEditorUnsaved() throws Exception {
        AssignmentActivity activity = open();
        press(page(activity).findViewById(R.id.add_image_button));
        takePhoto(activity, Color.WHITE);
        waitFor(() -> part().images.size() == 1);
        until(() -> ((ViewGroup) page(activity).findViewById(R.id.images_container)).getChildCount() == 1);
        press(((ViewGroup) page(activity).findViewById(R.id.images_container)).getChildAt(0));
        ImageBrowserActivity browser = next(activity, ImageBrowserActivity.class);
        // The photo's original is no longer on the device
        ImageAnnotated image = ImageAnnotated.deserializeImagesAnnotated(app().getGson(), browser.getIntent().getStringExtra("jtr_images_annotated"))[0];
        // Both the original and its SHA-1-named file are removed; each delete has to succeed,
        // which also proves that both files existed.
        assertTrue(image.getImageOriginalFile(app().getFileLocationForImages()).delete()
                && image.getImageOriginalFileWithSha1(app().getFileLocationForImages()).delete());
        press(browser.findViewById(R.id.edit_button));
        ImageEditorActivity editor = next(browser, ImageEditorActivity.class);
        until(() -> editor.findViewById(R.id.image_editor_main_image_placeholder).getVisibility() == View.GONE);
        press(editor.findViewById(R.id.image_editor_add_point_button));
        press(editor.findViewById(R.id.image_editor_save_button));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    /**
     * Depth-first search that returns the first view, in child order and including the root, that
     * is an instance of the type, or null if there is none. The loop condition re-checks for
     * ViewGroup, so a plain view ends at once.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends down, move and up events at the view's centre in its own coordinates, at event times
     * 0, 10 and 20 ms, with the move at half the distance. A dx of 200 goes from x through x+100
     * to x+200. Dispatching to the view directly means only the view's own touch handling sees the
     * events.
     */
    private static void drag(View view, float dx) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The person picks a file in the file picker the chooser offers. */
    private void pickFile(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult chooser = chooser(activity);
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Adds a text file from the picker to the assignment and checks its name, stored file and TXT
     * thumbnail. It opens the file through the viewer URL, then deletes it and checks the deletion
     * holds through a rotation and back on the assignment screen.
     */
    @Test
    public void anAttachmentIsAddedBrowsedOpenedAndDeleted() throws Exception {
        AssignmentActivity activity = open();
        // The content is UTF-8 with a non-ASCII letter, and the bytes read back through the viewer
        // URL must match exactly.
        byte[] content = "Måling 1: 12 cm\n".getBytes(StandardCharsets.UTF_8);
        press(activity.findViewById(R.id.add_attachment_button));
        pickFile(activity, shared("Måleskjema.txt", content));
        waitFor(() -> onBackend().attachments.size() == 1);
        Attachment attachment = onBackend().attachments.values().iterator().next();
        assertEquals("Måleskjema.txt", attachment.name);
        waitFor(() -> backend.storedFile(attachment.attachmentOriginalFileSha1, "txt").exists());
        TextView thumbnail = (TextView) ((ViewGroup) activity.findViewById(R.id.attachments_container)).getChildAt(0);
        // An attachment's thumbnail is a TextView with the upper-cased extension.
        assertEquals("TXT", thumbnail.getText().toString());

        press(thumbnail);
        AttachmentBrowserActivity browser = next(activity, AttachmentBrowserActivity.class);
        assertEquals("Måleskjema.txt", ((TextView) browser.findViewById(R.id.attachment_browser_external_name)).getText().toString());
        press(browser.findViewById(R.id.attachment_browser_external_button));
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The viewer is handed a URL, and reading it from the test must give back exactly the
        // bytes that were picked.
        try (InputStream page = new URL(opened.getDataString()).openStream()) {
            assertArrayEquals(content, page.readAllBytes());
        }

        press(browser.findViewById(R.id.delete_button));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((ViewGroup) browser.findViewById(R.id.attachment_browser_thumbnail_scroll_view_container)).getChildCount());
        waitFor(() -> onBackend().attachments.isEmpty());
        // Turned, the browser still shows the list without the deleted attachment
        browser = turn(browser);
        assertEquals(0, ((ViewGroup) browser.findViewById(R.id.attachment_browser_thumbnail_scroll_view_container)).getChildCount());
        press(browser.findViewById(R.id.back_button));
        returnTo(browser, activity, AttachmentBrowserActivity.class);
        until(() -> ((ViewGroup) activity.findViewById(R.id.attachments_container)).getChildCount() == 0);
    }

    @Test
    public void aFileThatCannotBeCopiedIsToldAndAddsNothing() throws Exception {
        AssignmentActivity activity = open();
        // The picker hands out a file that is gone when it is read
        press(activity.findViewById(R.id.add_attachment_button));
        pickFile(activity, shared("borte.txt", null));
        // A failed attachment copy is reported with a toast only.
        assertEquals("Kunne ikke kopiere filen", ShadowToast.getTextOfLatestToast());

        // A failed video copy is shown in the progress dialog instead: its error group is shown
        // and its progress group hidden until the person closes it.
        press(page(activity).findViewById(R.id.upload_video_button));
        pickFile(activity, shared("borte.mp4", null));
        Dialog copying = ShadowDialog.getLatestDialog();
        until(() -> copying.findViewById(R.id.copy_error_group).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, copying.findViewById(R.id.copy_progress_group).getVisibility());
        press(copying.findViewById(R.id.copy_error_close));
        until(() -> !copying.isShowing());

        // Reads the app's own model for the assignment. Nothing was added: the assignment has no
        // attachments, the part still has exactly one, and it has no videos.
        Assignment kept = watch(app().getModelSyncManager().getAssignmentObservable(ASSIGNMENT)).get();
        assertTrue(kept.attachments.isEmpty() && kept.parts.get(PART).attachments.size() == 1
                && ((Inspection) kept.parts.get(PART)).videos.isEmpty());
        assertEquals(0, ((ViewGroup) page(activity).findViewById(R.id.video_list)).getChildCount());
    }

    /** The person picks a video; it is copied behind the progress dialog and lands on the page. */
    private Video addVideo(AssignmentActivity activity, byte[] content) throws Exception {
        press(page(activity).findViewById(R.id.upload_video_button));
        pickFile(activity, shared("film.mp4", content));
        Dialog copying = ShadowDialog.getLatestDialog();
        // The copy dialog closes by itself once the copy is done; the counters are read from it
        // afterwards.
        until(() -> !copying.isShowing());
        // Both counters show the full length as plain digits; the five bytes of "video" give "5"
        // in each.
        String size = String.valueOf(content.length);
        assertEquals(size, ((TextView) copying.findViewById(R.id.copy_bytes_copied)).getText().toString());
        assertEquals(size, ((TextView) copying.findViewById(R.id.copy_bytes_total)).getText().toString());
        assertEquals(100, ((ProgressBar) copying.findViewById(R.id.copy_progress)).getProgress());
        waitFor(() -> part().videos.size() == 1);
        return part().videos.values().iterator().next();
    }

    @Test
    public void aVideoIsUploadedInChunksRenamedAndDeleted() throws Exception {
        AssignmentActivity activity = open();
        // Two and a half chunks make two full chunks and a partial last one.
        byte[] content = new byte[(int) (2.5 * ModelSyncManager.FILE_CHUNK_SIZE)];
        // A fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(content);
        Video video = addVideo(activity, content);
        waitFor(() -> backend.storedFile(video.sha1, "mp4").exists());
        // The stored file's SHA-1 must equal the video's, so every chunk arrived and they were
        // joined in order.
        assertEquals(video.sha1, FileUtil.getFileSha1Digest(backend.storedFile(video.sha1, "mp4")));
        ViewGroup videos = page(activity).findViewById(R.id.video_list);
        until(() -> videos.getChildCount() == 1);
        EditText name = videos.getChildAt(0).findViewById(R.id.video_filename_edittext);
        assertEquals("Strandgaten_15.mp4", name.getText().toString());

        name.setText("Kum 12 til 13");
        // Typing "Kum 12 til 13" is stored as the name "Kum_12_til_13", with underscores for
        // spaces.
        waitFor(() -> "Kum_12_til_13".equals(part().videos.get(video.uuid).name));

        press(videos.getChildAt(0).findViewById(R.id.video_delete_button));
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> part().videos.isEmpty());
        until(() -> ((ViewGroup) page(activity).findViewById(R.id.video_list)).getChildCount() == 0);
    }

    /**
     * Gives the shadow decoder a one-minute video with a magenta frame at 10 s. The editor then
     * plays, pauses, rewinds and skips ten seconds, and grabs that frame as the image of a new
     * observation.
     */
    @Test
    public void theVideoObservationEditorPlaysAndGrabsAFrameForAnObservation() throws Exception {
        AssignmentActivity activity = open();
        Video video = addVideo(activity, "video".getBytes(StandardCharsets.UTF_8));
        // What the platform's decoder would read from the file: a minute long, and its frame at 10 s
        DataSource file = DataSource.toDataSource(app(), Uri.parse("file://" + new File(app().getFileLocationForVideos(), video.uuid + ".mp4")));
        // 60000 ms is what the position text shows as the total 0:01:00.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        // Frame times are in microseconds: 10_000_000 µs is 10 s, the position reached after
        // skipping ten seconds.
        ShadowMediaMetadataRetriever.addFrame(file, 10_000_000L, frame);

        ViewGroup videos = page(activity).findViewById(R.id.video_list);
        until(() -> videos.getChildCount() == 1);
        press(videos.getChildAt(0).findViewById(R.id.video_observation_editor_button));
        Dialog editor = ShadowDialog.getLatestDialog();
        TextView position = editor.findViewById(R.id.video_position);
        // Before playing, the position text reads current / total as h:mm:ss, which is 0:00:00 of
        // 0:01:00.
        until(() -> position.getText().toString().equals("0:00:00 / 0:01:00"));

        // Play for a while, pause, go back to the start and skip ten seconds on
        press(editor.findViewById(R.id.control_video_play));
        // Playback moves on only as until() advances the looper clock, so the test waits for two
        // seconds to pass.
        until(() -> position.getText().toString().startsWith("0:00:02"));
        press(editor.findViewById(R.id.control_video_pause));
        // Going to the start and then skipping ten seconds lands exactly on 0:00:10, whatever the
        // position was when paused.
        press(editor.findViewById(R.id.control_video_goto_start));
        press(editor.findViewById(R.id.control_video_forward_10sec));
        until(() -> position.getText().toString().equals("0:00:10 / 0:01:00"));

        press(editor.findViewById(R.id.add_observation_button));
        ViewGroup form = editor.findViewById(R.id.edit_observation_form_container);
        ((EditText) form.findViewById(R.id.type_edittext)).setText("Tilstopping (TL)");
        ((EditText) form.findViewById(R.id.grade_edittext)).setText("2");
        ((EditText) form.findViewById(R.id.position_edittext)).setText("17,5");
        // Here, adding an image grabs the current frame instead of starting a chooser, so one
        // thumbnail appears in the form.
        press(form.findViewById(R.id.add_image_button));
        until(() -> ((ViewGroup) form.findViewById(R.id.images_container)).getChildCount() == 1);
        press(editor.findViewById(R.id.edit_observation_save));

        waitFor(() -> part().observations.values().stream().anyMatch(o -> "TL".equals(o.type) && o.images != null && o.images.size() == 1));
        Observation observation = part().observations.values().stream().filter(o -> "TL".equals(o.type)).findFirst().get();
        assertEquals("2", observation.grade);
        // The position typed with a decimal comma, "17,5", is stored as 17.5.
        assertEquals(17.5f, (Float) observation.position, 0.01f);
        ImageAnnotated grabbed = observation.images.values().iterator().next();
        assertEquals(video.uuid, grabbed.videoUuid);
        // videoPos is in milliseconds, so 10 s is stored as 10000.
        assertEquals(Long.valueOf(10000), grabbed.videoPos);
        waitFor(() -> stored(grabbed));
        Bitmap original = BitmapFactory.decodeFile(backend.storedFile(grabbed.imageOriginalFileSha1, "jpg").getPath());
        // The original stored for the grabbed image is the magenta frame given to the shadow
        // decoder at 10 s.
        assertTrue(shows(original, Color.MAGENTA));
    }
}
