/*
 * Robolectric tests of the chat list and chat screens against the test backend, mostly logged in
 * as anna, with Ben's messages and files posted straight to the REST API. Tests reach a chat
 * through the bottom navigation and chat list (openChatWithBen), send text with send, and attach
 * files through attach, which writes a file to external storage and picks it in the chooser that
 * the send button opens when the text field is empty. Results are checked by polling list rows,
 * toasts, started intents and server answers. The static helpers benSendsAnExpiredFileAndPdfs and
 * scrollUpAtOnce take a session and a row index, so they also serve a call's chat.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.fragments.chat.ChatListFragment;
import net.selrezo.evocall.prefs.LoginManager;

/** J21 chat list, J22 text messages, J23 files, J24 new chat, J25 delete and clear, J26 file rows and previews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatTest extends WithBackend {

    /**
     * The main screen the helpers act on; newChatWithAContactOpensItsChatScreen replaces it with
     * the MainActivity it starts.
     */
    private MainActivity activity;

    /**
     * Logs in as Ben for each message and posts it to Anna; the text is placed in the JSON
     * unescaped, so it must hold no quotes or backslashes.
     */
    private static void benWrites(String text) throws Exception {
        TestBackend.request("POST", "/api/native/chats/message", TestBackend.token("ben", "ben-pw"),
                "{\"to\":\"" + PresenceTest.ANNA + "\",\"text\":\"" + text + "\"}");
    }

    /** Anna logs in and opens her chat with Ben from the chat list */
    private ListView openChatWithBen() {
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_chats);
        TestBackend.waitFor("chat list", () -> LoginTest.screen(activity) instanceof ChatListFragment);
        ListView chats = activity.findViewById(R.id.listview);
        // Anna must have exactly one chat, the one with Ben, which is then opened.
        TestBackend.waitFor("chat with Ben", () -> chats.getChildCount() == 1);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        TestBackend.waitFor("chat", () -> LoginTest.screen(activity) instanceof ChatFragment);
        // Same view id as the chat list, but after the switch it resolves to the chat's message
        // list.
        return activity.findViewById(R.id.listview);
    }

    /**
     * Typing text first matters: with an empty field the send button opens the file chooser
     * instead of sending.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_message)).setText(text);
        activity.findViewById(R.id.bt_send).performClick();
    }

    /** a file in the device storage, picked in the file chooser that the attach button opens */
    private void attach(String name, byte[] content) throws Exception {
        // The chooser lists files from external storage, so the file is written there under the
        // given name.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ((EditText) activity.findViewById(R.id.et_message)).setText("");
        activity.findViewById(R.id.bt_send).performClick();
        TestBackend.waitFor("file chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first chooser row whose item equals the name and returns; an absent name
        // fails the test.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(files.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    /** Ben's file whose time on the server is up (its info is gone), then the given number of PDFs; in a call's chat if session is set */
    static void benSendsAnExpiredFileAndPdfs(String session, int pdfs) throws Exception {
        String ben = TestBackend.token("ben", "ben-pw");
        // Starts at -1 so that the first message is the expired file, followed by pdfs uploaded
        // PDFs; with pdfs = 30 Anna gets 31 messages, page0.pdf to page29.pdf after the expired
        // one.
        for (int i = -1; i < pdfs; i++) {
            // The id expired is never uploaded, so the server has no info for that file.
            String file = i < 0 ? "expired" : TestBackend.upload(ben, "page" + i + ".pdf", TestBackend.pdf());
            // supportSession is added only when a session is given, which places the messages in
            // that call's chat.
            TestBackend.request("POST", "/api/native/chats/message", ben, "{\"to\":\"" + PresenceTest.ANNA + "\",\"file\":{\"_id\":\"" + file
                    + "\",\"type\":\"" + (i < 0 ? "text" : "pdf") + "\"}" + (session != null ? ",\"supportSession\":\"" + session + "\"" : "") + "}");
        }
    }

    /**
     * Scrolls the list to its top faster than the server answers for the rows passed on the way;
     * then only the first row shows the day, and the expired file's row (the given one) shows no
     * name and no thumbnail of the files its view showed before.
     */
    static void scrollUpAtOnce(ListView list, int expiredRow) {
        // Scrolls up 200 pixels at a time until the list cannot scroll further, without waiting
        // for the rows' requests to the server.
        while (list.canScrollList(-1)) {
            list.scrollListBy(-200);
        }
        // The row after the expired one must show page0.pdf, the first PDF.
        TestBackend.waitFor("the first PDF", () -> TestBackend.texts(list.getChildAt(expiredRow + 1)).contains("page0.pdf"));
        // Waits a further second so that answers for rows passed during the scroll arrive and
        // could overwrite the recycled views.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.waitFor("the other answers", () -> System.currentTimeMillis() > end);
        for (int i = 0; i < list.getChildCount(); i++) {
            // All messages were sent the same day, so only row 0 may show the date separator.
            assertEquals("separator of row " + i, i == 0 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.date_seperator_line).getVisibility());
        }
        View expired = list.getChildAt(expiredRow);
        // The expired file's row gets an empty name rather than the name left in its recycled
        // view.
        assertEquals("", ((TextView) expired.findViewById(R.id.tv_file_name)).getText().toString());
        // its icon, not a PDF's 200 x 300 thumbnail
        assertNotEquals(300, ((ImageView) expired.findViewById(R.id.iv_file)).getDrawable().getIntrinsicHeight());
    }

    /**
     * Only searches children that are laid out now, in order, and returns the first whose texts
     * contain the text, or null.
     */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestBackend.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void chatListShowsTheChatAndMessagesGoBothWays() throws Exception {
        benWrites("hello anna");
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_chats);
        TestBackend.waitFor("chat list", () -> LoginTest.screen(activity) instanceof ChatListFragment);
        ListView chats = activity.findViewById(R.id.listview);
        // The chat's row shows Ben's name, his last message and the unread count 1.
        TestBackend.waitFor("chat with Ben", () -> TestBackend.texts(chats).containsAll(java.util.Arrays.asList("Ben Cole", "hello anna", "1")));

        chats.performItemClick(chats.getChildAt(0), 0, 0);
        TestBackend.waitFor("chat", () -> LoginTest.screen(activity) instanceof ChatFragment);
        ListView messages = activity.findViewById(R.id.listview);
        TestBackend.waitFor("message", () -> rowWith(messages, "hello anna") != null);

        send("hi ben");
        TestBackend.waitFor("sent", () -> rowWith(messages, "hi ben") != null);
        // A sent message clears the input field.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_message)).getText().toString());
        // Ben's chats on the server must hold the message Anna sent.
        assertTrue(TestBackend.request("GET", "/api/native/chats", TestBackend.token("ben", "ben-pw"), null).contains("hi ben"));

        benWrites("how are you");
        // Ben's new message must appear in the open chat without reopening it.
        TestBackend.waitFor("live message", () -> rowWith(messages, "how are you") != null);
    }

    @Test
    public void filesAreSentWithNameAndSizeAndOpenInTheirPreview() throws Exception {
        benWrites("send me the files");
        ListView messages = openChatWithBen();
        attach("photo.png", TestBackend.png());
        // Uploading is announced by a toast.
        TestBackend.waitFor("uploading", () -> activity.getString(R.string.msg_uploading_file).equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.waitFor("image row", () -> rowWith(messages, "photo.png") != null);
        // The image row shows the file size in bytes, as the PNG's length followed by " B".
        assertTrue(TestBackend.texts(rowWith(messages, "photo.png")).contains(TestBackend.png().length + " B"));
        attach("manual.pdf", TestBackend.pdf());
        TestBackend.waitFor("pdf row", () -> rowWith(messages, "manual.pdf") != null);
        attach("notes.txt", "check the valve".getBytes(StandardCharsets.UTF_8));
        TestBackend.waitFor("text row", () -> rowWith(messages, "notes.txt") != null);
        // Two kilobytes of zero bytes are enough for a row named clip.mp4.
        attach("clip.mp4", new byte[2048]);
        TestBackend.waitFor("video row", () -> rowWith(messages, "clip.mp4") != null);

        View image = rowWith(messages, "photo.png");
        messages.performItemClick(image, messages.indexOfChild(image), 0);
        Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        // An image opens in the image preview with a URL ending in /content.
        assertTrue(preview.getStringExtra("image_url_param").endsWith("/content"));
        ImagePreviewActivity imagePreview = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        TestBackend.waitFor("image shown", () -> ((android.widget.ImageView) imagePreview.findViewById(R.id.iv_preview)).getDrawable() != null);

        View pdf = rowWith(messages, "manual.pdf");
        messages.performItemClick(pdf, messages.indexOfChild(pdf), 0);
        Intent pdfPreview = Shadows.shadowOf(activity).getNextStartedActivity();
        File pdfFile = new File(pdfPreview.getStringExtra("pdf_file_param"));
        // The PDF preview gets a local path; the test waits until the download there has the PDF's
        // full length.
        TestBackend.waitFor("pdf downloaded", () -> pdfFile.length() == TestBackend.pdf().length);
        assertNotNull(Robolectric.buildActivity(PDFPreviewActivity.class, pdfPreview).setup().get());

        View video = rowWith(messages, "clip.mp4");
        messages.performItemClick(video, messages.indexOfChild(video), 0);
        Intent playback = Shadows.shadowOf(activity).getNextStartedActivity();
        // The video is played from a file in the app's files directory.
        assertEquals(activity.getFilesDir(), new File(playback.getStringExtra("video_url_param")).getParentFile());
        assertNotNull(Robolectric.buildActivity(VideoPlaybackActivity.class, playback).setup().get().findViewById(R.id.video_view));

        View text = rowWith(messages, "notes.txt");
        messages.performItemClick(text, messages.indexOfChild(text), 0);
        Intent[] viewer = new Intent[1];
        TestBackend.waitFor("external viewer", () -> (viewer[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        // A text file is opened outside the app through a chooser that wraps an ACTION_VIEW intent
        // with type text/plain and the app's file provider authority.
        Intent view = viewer[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("net.selrezo.evocall.provider", view.getData().getAuthority());
    }

    @Test
    public void aFileOverTenMegabytesIsRefused() throws Exception {
        benWrites("too big?");
        ListView messages = openChatWithBen();
        File big = new File(Environment.getExternalStorageDirectory(), "big.zip");
        // Creates a file one byte over 10 MiB, that is 10,485,761 bytes.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(10 * 1024 * 1024 + 1);
        }
        // attach rewrites the file with the same 10,485,761 bytes before picking it.
        attach("big.zip", new byte[10 * 1024 * 1024 + 1]);
        TestBackend.waitFor("refused", () -> activity.getString(R.string.msg_error_file_size_exceeded).equals(ShadowToast.getTextOfLatestToast()));
        // Only Ben's message row remains, so the file was not sent.
        assertEquals(1, messages.getChildCount());
    }

    @Test
    public void newChatWithAContactOpensItsChatScreen() throws Exception {
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_chats);
        TestBackend.waitFor("chat list", () -> LoginTest.screen(activity) instanceof ChatListFragment);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_new_message);
        // The new message item starts NewChatActivity, which is built from the recorded intent.
        Intent newChat = Shadows.shadowOf(activity).getNextStartedActivity();
        NewChatActivity picker = Robolectric.buildActivity(NewChatActivity.class, newChat).setup().get();
        ListView users = picker.findViewById(R.id.listview);
        View carla = rowWith(users, "Carla Diaz");
        users.performItemClick(carla, users.indexOfChild(carla), 0);
        Shadows.shadowOf(picker).clickMenuItem(R.id.menu_send);

        // Sending from the picker starts MainActivity with an intent that opens the chat with
        // Carla.
        Intent chat = Shadows.shadowOf(picker).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        TestBackend.waitFor("chat", () -> LoginTest.screen(main) instanceof ChatFragment);
        // send reads the activity field, so it must point at the new main screen.
        activity = main;
        send("hello carla");
        TestBackend.waitFor("sent", () -> rowWith(main.findViewById(R.id.listview), "hello carla") != null);
        assertTrue(TestBackend.request("GET", "/api/native/chats", TestBackend.token("carla", "carla-pw"), null).contains("hello carla"));
    }

    @Test
    public void clearEmptiesTheChatAndDeleteReturnsToTheList() throws Exception {
        benWrites("old news");
        ListView messages = openChatWithBen();
        TestBackend.waitFor("message", () -> rowWith(messages, "old news") != null);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_clear_chat);
        // Clearing removes the messages from the open chat.
        TestBackend.waitFor("cleared", () -> rowWith(messages, "old news") == null);

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_delete_chat);
        TestBackend.waitFor("chat list", () -> LoginTest.screen(activity) instanceof ChatListFragment);
        String anna = LoginManager.getInstance(activity).getTokenID();
        // After the delete, Anna has no chats left on the server.
        assertEquals("[]", TestBackend.request("GET", "/api/native/chats", anna, null));
        assertFalse(TestBackend.texts(activity.findViewById(R.id.content_frame)).contains("old news"));
    }

    @Test
    public void rowsScrolledPastBeforeTheServerAnswersShowTheirOwnDayAndFile() throws Exception {
        // The list is put in touch mode before the chat opens.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        benSendsAnExpiredFileAndPdfs(null, 30);
        ListView messages = openChatWithBen();
        // The list starts at the bottom; waiting for the last PDF makes sure the rows are in place
        // before the fast scroll up.
        TestBackend.waitFor("last PDF", () -> rowWith(messages, "page29.pdf") != null);
        // Row 0 holds the expired file, the first message Ben sent.
        scrollUpAtOnce(messages, 0);
    }
}
