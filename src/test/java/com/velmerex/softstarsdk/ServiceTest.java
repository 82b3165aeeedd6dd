/*
 * Drives the customer service screens end to end: each test starts the game, logs in a guest
 * through SdkRun, opens sdk_service and works its question form, history list and thread view
 * through their public fields. The pick helpers answer the photo picker that a screen launched,
 * with sized files in the cache or with content URIs served by Gallery. Screens answer through
 * toasts, which are read at once, and dialogs, which are awaited because they follow network
 * replies. SdkRun.offline switches the shared Ion client between refusing and allowing
 * connections, so the failed-post test restores it in a finally block.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;

import app.payment.HistoryDetailFragment;
import app.payment.QuestionFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.koushikdutta.ion.Ion;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs in Robolectric's simulated Android, so network callbacks arrive on the main
 * looper and only run while SdkRun.await or an explicit idle drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** A returning player's guest login: a fresh account on the stand-in, its keys in "Preference". */

    static String dialogText() {
        // Gives an empty string when no dialog exists or the latest one is closed, so await
        // conditions using contains stay false instead of failing on null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? SdkRun.texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Answers the photo picker that the screen launched, as the system would, with images of these sizes. */
    static void pick(Activity screen, long... sizes) throws IOException {
        // The files are named p0.jpg, p1.jpg and so on in pick order, which is what the file-name
        // views are checked against; every call starts again at p0 and overwrites the earlier
        // files.
        Uri[] images = new Uri[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            images[i] = image(screen, "p" + i + ".jpg", sizes[i]);
        }
        pick(screen, images);
    }

    /** Answers the photo picker that the screen launched, as the system would, with these images. */
    static void pick(Activity screen, Uri... images) {
        // The screen must have launched the picker first (annex or accessory button), otherwise
        // this is null and the next line fails.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(4, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0)); // at most 4 images
        // The first image seeds the ClipData, so at least one image is required; more than four
        // are still delivered, to exercise the screen's own count check.
        ClipData clip = new ClipData("images", new String[]{"image/jpeg"}, new ClipData.Item(images[0]));
        for (int i = 1; i < images.length; i++) {
            clip.addItem(new ClipData.Item(images[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Hands the chosen images to the screen's result handling for that same picker intent, as
        // after a user's choice.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /** An image file of this size in the app's cache. */
    static Uri image(Context context, String name, long size) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Only the length is set and no image bytes are written, so a size such as 5 MB costs
            // no real data.
            out.setLength(size);
        }
        return Uri.fromFile(file);
    }

    /** Opens the history list and the thread of its one row. */
    private static HistoryDetailFragment openThread(sdk_service service) {
        // Expects exactly one question in the history; the idle lets the list lay out its row
        // before it is clicked, and the second idle lets the detail fragment attach before its
        // fields are read.
        service.initHistory.performClick();
        assertTrue(SdkRun.await(() -> service.historyItems.size() == 1));
        shadowOf(Looper.getMainLooper()).idle();
        service.questionList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDetailFragment detail = service.historyDetailFragment;
        assertTrue(SdkRun.await(() -> detail.answerLayout.getChildCount() > 0));
        return detail;
    }

    /** A gallery app's provider: each image is a file in the cache; one deleted since it was picked has no row. */
    public static final class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI's last segment names a file in the cache, so gone.jpg, never created, yields
            // a cursor with no rows.
            File image = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME});
            if (image.exists()) {
                rows.addRow(new Object[] {image.getPath(), image.getName()});
            }
            return rows;
        }
        /**
         * Every URI reports the JPEG type, whether or not its file exists.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void questionIsPostedListedOpenedAndAnswered() {
        // With no question posted yet, the list first shows its no-history text; then a question
        // is posted, listed, reopened after a resume and answered.
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        game.sdk.sdk_service();
        sdk_service service = (sdk_service) SdkRun.next(game);
        assertTrue(SdkRun.await(() -> service.noHistoryText.getVisibility() == View.VISIBLE));
        assertEquals("目前沒有提問紀錄", service.noHistoryText.getText().toString());

        service.findViewById(R.id.btnNewPost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuestionFragment question = service.questionFragment;
        question.contentInput.setText("登入後畫面全黑");
        // With the subject still empty the send stops at once with a toast, before any request is
        // made.
        question.sendButton.performClick();
        assertEquals("主旨不得為空", ShadowToast.getTextOfLatestToast());

        question.titleInput.setText("無法進入遊戲");
        question.sendButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的問題已送出")));

        service.initHistory.performClick();
        assertTrue(SdkRun.await(() -> service.historyItems.size() == 1));
        shadowOf(Looper.getMainLooper()).idle();
        View row = service.questionList.getChildAt(0);
        assertTrue(SdkRun.texts(row).contains("無法進入遊戲"));
        assertTrue(SdkRun.texts(row).contains("待回覆"));
        // back from another screen, the list is loaded again, not appended to
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(service);
        // Waits until the Ion requests tied to this screen are done and then runs their callbacks;
        // a size still of 1 shows the resume reloaded the list rather than adding to it.
        assertTrue(SdkRun.await(() -> Ion.getDefault(service).getPendingRequestCount(service) == 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.historyItems.size());

        shadowOf(Looper.getMainLooper()).idle();
        service.questionList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDetailFragment detail = service.historyDetailFragment;
        assertTrue(SdkRun.await(() -> detail.answerLayout.getChildCount() > 0));
        assertEquals("無法進入遊戲", detail.subjectView.getText().toString());
        // The thread's first message is the question's own content.
        assertEquals("登入後畫面全黑\n", SdkRun.texts(detail.answerLayout));

        detail.editButton.performClick();
        detail.contentEdit.setText("重新安裝也一樣");
        detail.againButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的回覆已送出")));
        assertTrue(SdkRun.await(() -> SdkRun.texts(detail.answerLayout).contains("重新安裝也一樣")));
        assertEquals(4, detail.answerLayout.getChildCount()); // two messages, each a row and a line
    }

    @Test
    public void attachmentsAreHeldToFiveMegabytesInQuestionAndReply() throws IOException {
        // 1 MB is 1,048,576 bytes, so 5 MB, the limit, is 5,242,880.
        long mb = 1024 * 1024;
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        game.sdk.sdk_service();
        sdk_service service = (sdk_service) SdkRun.next(game);
        service.findViewById(R.id.btnNewPost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuestionFragment question = service.questionFragment;
        question.titleInput.setText("儲值未到帳");
        question.contentInput.setText("截圖如附件");

        question.annexButton.performClick();
        // Four files of 1,572,864 bytes add up to 6,291,456, above the limit, so the pick is
        // refused and no names are shown.
        pick(service, mb * 3 / 2, mb * 3 / 2, mb * 3 / 2, mb * 3 / 2); // 6 MB
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, question.filenameView.getVisibility());
        ShadowToast.reset();
        // The refused pick is still held, so sending is blocked by the same size check.
        question.sendButton.performClick();
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        question.clearButton.performClick(); // the cleared pick no longer stops the question
        question.sendButton.performClick();
        // Clearing also empties the subject, so sending now stops at the empty-subject check;
        // title and content are then typed again.
        assertEquals("主旨不得為空", ShadowToast.getTextOfLatestToast());
        question.titleInput.setText("儲值未到帳");
        question.contentInput.setText("截圖如附件");

        question.annexButton.performClick();
        // The count check refuses five images with its own toast and keeps the name view hidden.
        pick(service, 1, 1, 1, 1, 1); // five images, from a picker that does not stop at four
        assertEquals("選取檔案請勿超過4個", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, question.filenameView.getVisibility());
        question.annexButton.performClick();
        // Four files of 1,310,720 bytes total exactly 5,242,880, which is accepted, so the limit
        // is inclusive.
        pick(service, mb * 5 / 4, mb * 5 / 4, mb * 5 / 4, mb * 5 / 4); // 5 MB
        assertEquals("p0.jpg\np1.jpg\np2.jpg\np3.jpg\n", question.filenameView.getText().toString());
        question.sendButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的問題已送出")));

        HistoryDetailFragment detail = openThread(service);
        // the question and its four pictures, fetched from the backend
        assertTrue(SdkRun.texts(detail.answerLayout).contains("截圖如附件"));
        for (int id : new int[] {101, 102, 104, 105}) {
            ImageView picture = detail.answerLayout.findViewById(id);
            // Picasso hands its results over in batches, 200 ms apart
            assertTrue("picture " + id, SdkRun.await(() -> {
                // Each pass moves the looper clock on by 200 ms, releasing the next Picasso batch
                // before the drawable is checked again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return picture.getDrawable() != null;
            }));
        }
        detail.editButton.performClick();
        // A reply with empty text is refused with a toast asking for a description.
        detail.againButton.performClick();
        assertEquals("請說明您的問題", ShadowToast.getTextOfLatestToast());

        detail.contentEdit.setText("補上交易明細");
        detail.accessoryButton.performClick();
        // Five images in a reply are refused and leave no paths held for sending.
        pick(service, 1, 1, 1, 1, 1);
        assertEquals(View.GONE, detail.fileNameView.getVisibility());
        assertEquals(0, detail.imagePaths.size());
        detail.accessoryButton.performClick();
        // 4 MB plus 2 MB is 6 MB, refused both at pick time and again when sending.
        pick(service, 4 * mb, 2 * mb); // 6 MB
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        detail.againButton.performClick();
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());

        detail.accessoryButton.performClick();
        // A single 5 MB file sits exactly at the limit and is accepted.
        pick(service, 5 * mb); // 5 MB
        assertEquals("p0.jpg", detail.fileNameView.getText().toString());
        detail.againButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的回覆已送出")));
        // the next reply sends its own text alone, not the picture of the one before
        assertTrue(SdkRun.await(() -> detail.answerLayout.findViewById(111) != null));
        detail.contentEdit.setText("已重新登入");
        detail.againButton.performClick();
        assertTrue(SdkRun.await(() -> SdkRun.texts(detail.answerLayout).contains("已重新登入")));
        assertEquals(null, detail.answerLayout.findViewById(120));
    }

    @Test
    public void unreadableAndSingleImagesAndFailedPosts() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        // Registers Gallery under the gallery.test authority so the content URIs below resolve to
        // it.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Uri gone = Uri.parse("content://gallery.test/gone.jpg"); // deleted since it was picked
        // A file URI, unlike the content URIs served by Gallery.
        Uri picked = image(game, "g.jpg", 1024);
        // Creates h.jpg in the cache so that Gallery's query for the single URI finds a row.
        image(game, "h.jpg", 1024);
        Uri single = Uri.parse("content://gallery.test/h.jpg"); // an older gallery gives one image as the data URI
        game.sdk.sdk_service();
        sdk_service service = (sdk_service) SdkRun.next(game);
        service.findViewById(R.id.btnNewPost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QuestionFragment question = service.questionFragment;
        question.annexButton.performClick();
        // The deleted image has no row and is skipped, leaving only g.jpg listed.
        pick(service, gone, picked);
        assertEquals("g.jpg", question.filenameView.getText().toString());
        // Calls the result handler directly with request code 1 and a data URI with no ClipData;
        // the single image replaces the earlier pick.
        question.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(single)); // the gallery before Android 14
        assertEquals("h.jpg", question.filenameView.getText().toString());

        question.titleInput.setText("無法上傳截圖");
        question.contentInput.setText("網路斷線時送出");
        // Offline mode lives on the shared default Ion client, so the finally block below must
        // restore it for later tests.
        SdkRun.offline(true);
        try {
            question.sendButton.performClick();
            assertTrue(SdkRun.await(() -> dialogText().contains("錯誤:送出問題出現錯誤")));
            // A failed send keeps the typed subject for a retry.
            assertEquals("無法上傳截圖", question.titleInput.getText().toString());
            SdkRun.offline(false);
            question.sendButton.performClick();
            assertTrue(SdkRun.await(() -> dialogText().contains("您的問題已送出")));

            HistoryDetailFragment detail = openThread(service);
            detail.editButton.performClick();
            detail.accessoryButton.performClick();
            pick(service, gone, picked);
            assertEquals("g.jpg", detail.fileNameView.getText().toString());
            detail.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(single));
            assertEquals("h.jpg", detail.fileNameView.getText().toString());
            detail.contentEdit.setText("補充說明");
            SdkRun.offline(true);
            detail.againButton.performClick();
            assertTrue(SdkRun.await(() -> dialogText().contains("錯誤:送出回覆出現錯誤")));
            // A failed reply keeps the typed text in the editor.
            assertEquals("補充說明", detail.contentEdit.getText().toString());

            // a message without pictures, as the thread keeps it when the backend sends an empty image field
            LinkedHashMap<Integer, Map<String, String>> thread = new LinkedHashMap<>();
            thread.put(0, Map.of("Flag", "0", "Content", "只有文字", "ImgUrl", ""));
            // Feeds the thread map straight to renderDetail: one entry with Flag "0" and an empty
            // ImgUrl, which must render as a single text line.
            detail.renderDetail(thread);
            assertEquals("只有文字\n", SdkRun.texts(detail.answerLayout));
        } finally {
            SdkRun.offline(false);
        }
    }
}
