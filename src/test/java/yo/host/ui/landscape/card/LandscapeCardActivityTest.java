/*
 * Drives the landscape card screen in Robolectric against the rule's stub servers, using native
 * graphics so that real bitmaps can be inspected. Each test builds a landscape list item, opens
 * the activity with it, and runs the main looper until asynchronous loads have arrived before it
 * checks views. The tests cover the card image, author and server address, the Open and Unlock
 * buttons, the share and edit intents, the comments list and its footer, and thumbnails that are
 * either fetched from the server or built from a local archive. The paid flag is reset after each
 * test, so every test starts unpaid.
 */
package yo.host.ui.landscape.card;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.ScreenTestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.Log;
import app.core.landscape.builtin.NativeLandscapeId;
import app.render.Vector2;
import landscape.url.LandscapeUrls;
import lib.landscape.thumbnail.ThumbnailCreateTask;
import yo.app.R;
import yo.comments.CommentsAdapter;
import yo.comments.CommentsAdapterItem;
import yo.host.store.StoreLauncher;
import yo.host.ui.landscape.model.LandscapeViewItem;
import yo.host.ui.landscape.repository.LandscapeViewItemFactory;
import yo.host.ui.landscape.util.thumbnail.ThumbnailLoader;
import yo.lib.gl.stage.StageTesting;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.SkyEraserCore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeCardActivityTest {
    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();
    /**
     * Set by open, so each test must call open before it uses view or shadowOf(activity).
     */
    private LandscapeCardActivity activity;

    @Before
    public void setUp() throws Exception {
        startApp(OPTIONS);
    }

    @After
    public void tearDown() {
        // The paid flag is set through a static call, so it is cleared here to keep a paid state
        // from reaching the next test.
        StoreLauncher.setPaidForTest(false);
    }

    /** The item of a landscape as a landscape list makes it. */
    private static LandscapeViewItem item(String category, String landscapeId) {
        // The known info for the id is used when the collection has one; otherwise a bare
        // LandscapeInfo is created, so server ids never seen before still produce an item.
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        if (info == null) info = new LandscapeInfo(landscapeId);
        return LandscapeViewItemFactory.create(category, info, new SkyEraserCore(RuntimeEnvironment.getApplication()));
    }

    private void open(LandscapeViewItem item, boolean isGeoLocation) {
        // The extras come from the fragment's own argument builder, so the activity receives the
        // same keys a real caller would send; setup runs the activity through create, start and
        // resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class)
                .putExtras(LandscapeCardFragment.Companion.createArguments("London", isGeoLocation, item, 1, null));
        activity = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper, its clock going on (Picasso hands its results over in batches), until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 10 ms of real time for background threads and moves the looper clock
        // forward 50 ms. After at most 300 passes, about 3 s of real time and 15 s of looper time,
        // the assertion below fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The image shows a picture with a sky over land, not the flat placeholder. */
    private static boolean showsPicture(ImageView image) {
        // Any drawable that is not a bitmap counts as no picture yet.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int x = bitmap.getWidth() / 2;
        // On the middle column, the pixel a quarter of the way down is compared with the one three
        // quarters down. For a 200 by 100 bitmap that is (100, 25) against (100, 75). A flat
        // placeholder gives equal pixels there.
        return bitmap.getPixel(x, bitmap.getHeight() / 4) != bitmap.getPixel(x, bitmap.getHeight() * 3 / 4);
    }

    @Test
    public void theCardShowsTheLandscapeAndOpenGivesIt() throws Exception {
        String harbor = LandscapeUrls.getLandscapeUrl("harbor");
        open(item("recent", harbor), true);
        // The author view becomes visible only once the landscape's info has loaded, so the checks
        // that follow wait on it.
        await(() -> view(R.id.author).getVisibility() == View.VISIBLE);
        assertEquals("Mia Berg", ((TextView) view(R.id.author)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.night).getVisibility());
        assertEquals("harbor", activity.getTitle().toString());
        // The card image is taken to be the first child of the card fragment's container.
        ImageView card = (ImageView) ((android.view.ViewGroup) view(R.id.card_fragment)).getChildAt(0);
        await(() -> showsPicture(card));
        assertEquals(View.VISIBLE, view(R.id.landscape_binding).getVisibility());
        assertEquals(servers.server.baseUrl() + "/l/harbor", ((TextView) view(R.id.server_info_text)).getText().toString());
        Button button = view(R.id.button);
        assertEquals("Open", button.getText().toString());
        // Nonzero sizes show that layout has actually run, so the saved image is not blank.
        assertTrue(button.getWidth() > 0 && card.getHeight() > 0);
        savePng(activity, "landscape_card");

        button.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Open must finish the activity with RESULT_OK and the landscape address as data. No
        // binding prop item is returned for this landscape.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Uri.parse(harbor), shadow.getResultIntent().getData());
        assertFalse(shadow.getResultIntent().hasExtra("bindingPropItem"));
    }

    @Test
    public void aFullVersionLandscapeOffersUnlockAndStaysLocked() throws Exception {
        // A built-in landscape opened without geo-location, which the test expects to need the
        // full version.
        open(item("recent", NativeLandscapeId.STATION), false);
        Button button = view(R.id.button);
        assertEquals("Unlock landscape", button.getText().toString());

        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must log source 2. Because the paid flag stays false, the activity
        // keeps running and the button still reads Unlock.
        await(() -> !dialog.isShowing());
        assertTrue(Log.getLogText().contains("(source 2)"));
        assertFalse(activity.isFinishing());
        assertEquals("Unlock landscape", button.getText().toString());
    }

    @Test
    public void shareSendsTheLandscapesAddress() throws Exception {
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ShadowActivity shadow = shadowOf(activity);
        // Sharing starts its chooser only after a delay, so the test polls for it instead of
        // reading the started activity at once.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Masking with 0xffff keeps the low 16 bits, where the request code sits; any higher bits
        // are ignored.
        assertEquals(11, started.requestCode & 0xffff);
        // The started intent is a chooser, and the send intent itself travels inside it in
        // EXTRA_INTENT.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with the landscape's server address on its own line, and the
        // image must go as a content URI.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + servers.server.baseUrl() + "/l/meadow"));
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void shareTappedAgainWhileTheFirstWaitsForTheCardIsIgnored() throws Exception {
        // With the server stopped the card image never arrives, so both taps wait on the same
        // load. The test checks only that the Error toast appears after the second tap has been
        // ignored.
        servers.server.stop();
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        await(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editOpensTheOwnersLandscapeInTheEditor() throws Exception {
        // Under the author category the item is treated as the user's own landscape, and the edit
        // action must start the editor with request code 7.
        open(item("author", LandscapeUrls.getLandscapeUrl("meadow")), false);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode & 0xffff);
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE", started.intent.getAction());
    }

    @Test
    public void eachThumbnailThatFinishesTellsTheLoadersListeners() throws Exception {
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        // A separate loader on the same activity, sized 40 by 30, loads the item; the wait ends
        // once its change event has fired one time.
        ThumbnailLoader loader = new ThumbnailLoader(activity);
        loader.setSize(new Vector2(40, 30));
        int[] changes = {0};
        loader.getChangeEvent().add(e -> changes[0]++);
        loader.load(item("recent", LandscapeUrls.getLandscapeUrl("meadow")));
        await(() -> changes[0] == 1);
    }

    /** The list's last row, the footer, scrolled to. */
    private static View footer(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling first lets the row get laid out. The holder is null while the row is not yet
        // bound, so callers poll until it appears.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void theCommentsComeFromTheServerAndWritingAsksToSignIn() throws Exception {
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        RecyclerView list = view(R.id.recycler_view);
        // The list's adapter is a ConcatAdapter, and the comments adapter is its second part,
        // after the adapter at index 0.
        CommentsAdapter comments = (CommentsAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(1);
        await(() -> comments.getItemCount() == 2);
        assertEquals("Anna", ((CommentsAdapterItem) comments.getItem(0)).getComment().getAuthorName());
        // With two comments the footer sits at position 3: one row before the comments, then the
        // comments at 1 and 2, then the footer.
        await(() -> footer(list, 3) != null);
        View footer = footer(list, 3);
        assertEquals("2 comments", ((TextView) footer.findViewById(R.id.message)).getText().toString());

        // The footer's button offers writing a comment, and tapping it must show a dialog asking
        // the user to sign in.
        Button write = footer.findViewById(R.id.button);
        assertEquals("Write a comment", write.getText().toString());
        write.performClick();
        assertEquals("Sign in to write comments", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void failedCommentsOfferRetry() throws Exception {
        servers.server.stop();
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        RecyclerView list = view(R.id.recycler_view);
        // With the server stopped no comments load, so the footer follows the first row at
        // position 1. The wait also requires its message to be filled in, because the footer can
        // bind before the error arrives.
        await(() -> footer(list, 1) != null && ((TextView) footer(list, 1).findViewById(R.id.message)).length() > 0);
        assertEquals("Network error", ((TextView) footer(list, 1).findViewById(R.id.message)).getText().toString());
        assertEquals("Retry", ((Button) footer(list, 1).findViewById(R.id.button)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void inLandscapeTheThumbnailComesFromTheServer() throws Exception {
        // The wide landscape layout has no card fragment, and the picture must show up in the
        // thumbnail view, loaded from the server.
        open(item("recent", LandscapeUrls.getLandscapeUrl("meadow")), false);
        assertNull(view(R.id.card_fragment));
        await(() -> showsPicture(view(R.id.thumbnail)));
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    public void aLocalLandscapesThumbnailIsMadeFromItsArchive() throws Exception {
        // Builds a local archive under files/mine, holding the harbor description and the meadow
        // photo from the stub data as zip entries.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine/harbor.yla");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(Files.readAllBytes(new File("stubs/data/l/harbor/landscape.ywlj").toPath()));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(Files.readAllBytes(new File("stubs/data/l/meadow/photo.jpg").toPath()));
        }
        // Registering the info under the local id lets item find it. Deleting any cached thumbnail
        // first makes sure the thumbnail is built from the archive, which the final isFile check
        // confirms.
        String landscapeId = LandscapeInfo.buildLocalLandscapeId(file);
        LandscapeInfoCollection.put(new LandscapeInfo(landscapeId));
        File thumbnail = ThumbnailCreateTask.getThumbnailFile(new SkyEraserCore(RuntimeEnvironment.getApplication()).getStorage(), landscapeId);
        thumbnail.delete();

        open(item("author", landscapeId), false);
        await(() -> showsPicture(view(R.id.thumbnail)));
        assertTrue(thumbnail.isFile());
    }
}
