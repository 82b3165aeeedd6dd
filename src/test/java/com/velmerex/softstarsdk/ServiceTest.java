package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** A returning player's guest login: a fresh account on the stand-in, its keys in "Preference". */

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? SdkRun.texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Answers the photo picker that the screen launched, as the system would, with images of these sizes. */
    static void pick(Activity screen, long... sizes) throws IOException {
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(4, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0)); // at most 4 images
        ClipData clip = null;
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(screen.getCacheDir(), "p" + i + ".jpg");
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(sizes[i]);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData("images", new String[]{"image/jpeg"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void questionIsPostedListedOpenedAndAnswered() {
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
        assertTrue(SdkRun.await(() -> Ion.getDefault(service).getPendingRequestCount(service) == 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.historyItems.size());

        shadowOf(Looper.getMainLooper()).idle();
        service.questionList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDetailFragment detail = service.historyDetailFragment;
        assertTrue(SdkRun.await(() -> detail.answerLayout.getChildCount() > 0));
        assertEquals("無法進入遊戲", detail.subjectView.getText().toString());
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
        pick(service, mb * 3 / 2, mb * 3 / 2, mb * 3 / 2, mb * 3 / 2); // 6 MB
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, question.filenameView.getVisibility());
        ShadowToast.reset();
        question.sendButton.performClick();
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());

        question.annexButton.performClick();
        pick(service, mb * 5 / 4, mb * 5 / 4, mb * 5 / 4, mb * 5 / 4); // 5 MB
        assertEquals("p0.jpg\np1.jpg\np2.jpg\np3.jpg\n", question.filenameView.getText().toString());
        question.sendButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的問題已送出")));

        service.initHistory.performClick();
        assertTrue(SdkRun.await(() -> service.historyItems.size() == 1));
        shadowOf(Looper.getMainLooper()).idle();
        service.questionList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDetailFragment detail = service.historyDetailFragment;
        assertTrue(SdkRun.await(() -> detail.answerLayout.getChildCount() > 0));
        // the question and its four pictures, fetched from the backend
        assertTrue(SdkRun.texts(detail.answerLayout).contains("截圖如附件"));
        for (int id : new int[] {101, 102, 104, 105}) {
            ImageView picture = detail.answerLayout.findViewById(id);
            // Picasso hands its results over in batches, 200 ms apart
            assertTrue("picture " + id, SdkRun.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return picture.getDrawable() != null;
            }));
        }
        detail.editButton.performClick();
        detail.againButton.performClick();
        assertEquals("請說明您的問題", ShadowToast.getTextOfLatestToast());

        detail.contentEdit.setText("補上交易明細");
        detail.accessoryButton.performClick();
        pick(service, 4 * mb, 2 * mb); // 6 MB
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        detail.againButton.performClick();
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());

        detail.accessoryButton.performClick();
        pick(service, 5 * mb); // 5 MB
        assertEquals("p0.jpg", detail.fileNameView.getText().toString());
        detail.againButton.performClick();
        assertTrue(SdkRun.await(() -> dialogText().contains("您的回覆已送出")));
    }
}
