/*
 * Tests a track's message board, the username prompt, and sending text, image and video messages
 * from end to end against the web service that Run starts on port 80. A content provider under the
 * authority media.test answers the picker's result URI with a chosen file path, which lets pick
 * act as the device's gallery. The helpers open the send page, answer the username dialog, send
 * and wait for the board, and read Message items from the board's adapter.
 */
package com.lorvevo.lorvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9 to 14: a track's message board, the username, and text, image and video messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoardTest {

	/** The device's media store, answering the picker's content URI with the picked file's path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider itself; pick sets it before each pick,
		 * and null stands for a source with no file path.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row holding the path as its only value, so this answers a query for a single
			// column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TabActivity activity;

	@Before
	public void start() throws Exception {
		Run.serveFrom(Run.DATA);
		activity = Run.startApp();
		// Registers the provider under media.test, the authority of the content URI that pick
		// returns.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media.test");
	}

	@Test
	public void boardShowsLoadingThenTheTracksOwnMessages() throws Exception {
		// Both messages are posted straight to the web service for tracks 2 and 3; the board
		// opened next must show only the one for its own track.
		post(2, "ann", "see you at Laguna");
		post(3, "bob", "see you at Lone Star");
		Run.openTrack(activity, 0, 1).getView().findViewById(R.id.messageBoardBtn).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		ListView board = board();
		// Until the fetch finishes, the board holds a single placeholder message.
		assertEquals("Loading Messages...", message(board, 0).messageText);

		// settle lets the fetch finish and post its result; the message has no image or video, so
		// its row shows no thumbnail.
		Run.settle();
		assertEquals(1, board.getAdapter().getCount());
		View row = board.getAdapter().getView(0, null, board);
		assertTrue(Run.text(row, R.id.userDateTv).startsWith("ann - "));
		assertEquals("see you at Laguna", Run.text(row, R.id.messageTv));
		assertEquals(View.GONE, row.findViewById(R.id.thumbnail).getVisibility());
	}

	@Test
	public void usernameIsAskedForUntilGivenAndThenKept() throws Exception {
		View send = openSendMessage();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

		// Sending without a username opens a new prompt, and the send button stays enabled because
		// nothing was sent.
		send.findViewById(R.id.sendBtn).performClick();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(send.findViewById(R.id.sendBtn).isEnabled());

		answerUsername("sam");
		// The answer is stored in the activity's private preferences under the MY_USERNAME_ID key.
		assertEquals("sam", activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.MY_USERNAME_ID), ""));
		activity.getSupportFragmentManager().popBackStackImmediate();
		// On reopening the send page no new dialog appears, so the latest dialog is still the
		// answered one.
		AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
		openSendMessage();
		assertEquals(answered, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void textMessageIsSentAndShowsOnTheBoardWithTheKeyboardHidden() throws Exception {
		View send = openSendMessage();
		answerUsername("sam");
		// A cancelled pick, or one from a source that has no file path, leaves it a text message.
		send.findViewById(R.id.selectImageVideoBtn).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		pick(send, null);
		assertEquals("text", ((SendMessageView) page()).messageType);
		((EditText) send.findViewById(R.id.inputText)).setText("first lap done");

		ListView board = sendAndWaitForBoard(send);
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(1, board.getAdapter().getCount());
		Message message = message(board, 0);
		assertTrue(message.userDateString.startsWith("sam - "));
		assertEquals("first lap done", message.messageText);
		// A text message carries empty image and video URLs, not null.
		assertEquals("", message.imageURL);
		assertEquals("", message.videoURL);
	}

	@Test
	public void imageMessageShowsItsThumbnailAndOpensInTheImageViewer() throws Exception {
		View send = openSendMessage();
		answerUsername("sam");
		// A copy of the served sponsor.png named shot.png, so the uploaded URL can be recognised
		// by its ending.
		pick(send, Files.copy(new File(Run.DATA, "sponsor.png").toPath(), folder.getRoot().toPath().resolve("shot.png")).toString());
		assertEquals("image", ((SendMessageView) page()).messageType);

		ListView board = sendAndWaitForBoard(send);
		assertTrue(message(board, 0).imageURL.endsWith("shot.png"));
		View row = board.getAdapter().getView(0, null, board);
		// settle waits for the thumbnail download; 320 is the width of the served image.
		Run.settle();
		assertEquals(320, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth());

		Run.tap(board, 0);
		Run.settle();
		assertTrue(page() instanceof ImageViewer);
		ImageView image = (ImageView) page().getView().findViewById(R.id.image);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Turning the screen shows the same image again.
		activity = Run.turnScreen();
		image = (ImageView) page().getView().findViewById(R.id.image);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void videoMessageShowsTheVideoIconAndPlaysInTheVideoPlayer() throws Exception {
		View send = openSendMessage();
		answerUsername("sam");
		// An image message is sent first, so the video later sits at row 1 with an image row above
		// it.
		pick(send, new File(Run.DATA, "sponsor.png").getPath());
		sendAndWaitForBoard(send);
		send = openSendMessage();
		File clip = folder.newFile("clip.mp4");
		// Four bytes named clip.mp4 are enough, since the test checks only the message's type and
		// URL and never plays the video.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24 });
		pick(send, clip.getPath());
		assertEquals("video", ((SendMessageView) page()).messageType);

		ListView board = sendAndWaitForBoard(send);
		String videoURL = message(board, 1).videoURL;
		assertTrue(videoURL.endsWith("clip.mp4"));
		// The image's row, reused for the video before the image has come, keeps the video icon.
		View row = board.getAdapter().getView(0, null, board);
		board.getAdapter().getView(1, row, board);
		// settle lets row 0's image download finish; the reused row must keep its video icon all
		// the same.
		Run.settle();
		assertEquals(R.drawable.video_img, shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());

		Run.tap(board, 1);
		assertTrue(page() instanceof VideoPlayer);
		assertEquals(videoURL, shadowOf((VideoView) page().getView().findViewById(R.id.video)).getVideoURIString());

		// Turning the screen plays the same video again.
		activity = Run.turnScreen();
		assertEquals(videoURL, shadowOf((VideoView) page().getView().findViewById(R.id.video)).getVideoURIString());
	}

	@Test
	public void aFailedSendStaysOnTheSendPageWithTheMessage() throws Exception {
		View send = openSendMessage();
		answerUsername("sam");
		((EditText) send.findViewById(R.id.inputText)).setText("first lap done");
		// The web service fails with an internal error and no answer.
		Run.stopServer();
		// A server bound to the same port 80 answers every request with status 500 and, since the
		// length is -1, no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress(80), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			send.findViewById(R.id.sendBtn).performClick();
			// Waits until the send gives up and re-enables the button, or leaves the send page;
			// the assertions below tell which happened.
			Run.idleUntil(() -> send.findViewById(R.id.sendBtn).isEnabled() || !(page() instanceof SendMessageView));
		} finally {
			// Stopped in finally so port 80 is free for the next test's server even if the wait
			// fails.
			failing.stop(0);
		}
		assertTrue(page() instanceof SendMessageView);
		assertEquals("first lap done", Run.text(send, R.id.inputText));
	}

	@Test
	public void leavingTheBoardBeforeItsMessagesComeIsNoCrash() throws Exception {
		// Holds the background thread, so that the board's fetch ends after the board is left.
		CountDownLatch left = new CountDownLatch(1);
		// Run executes AsyncTasks one at a time on a single thread, so this blocking task makes
		// the board's fetch queue up behind it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					left.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		Run.openTrack(activity, 0, 0).getView().findViewById(R.id.messageBoardBtn).performClick();
		assertTrue(Run.page(activity) instanceof MessageBoardView);
		// Back is pressed while the fetch is still queued; countDown then releases it, and settle
		// fails the test if its completion crashes.
		activity.getSupportFragmentManager().popBackStackImmediate();
		left.countDown();
		Run.settle();
	}

	/** Posts a text message to the web service the way the app does, outside the app. */
	private void post(int trackAuto, String username, String text) throws Exception {
		// Posted as a multipart form; get() blocks until the JSON answer comes, and the answer
		// must have no error member.
		assertNull(Ion.with(activity, "http://racing.example/api/addMessageToTrack.php")
				.setMultipartParameter("pw", "YOUR_API_PASSWORD")
				.setMultipartParameter("trackAuto", Integer.toString(trackAuto))
				.setMultipartParameter("username", username)
				.setMultipartParameter("inputText", text)
				.asJsonObject().get().get("error"));
	}

	/** Opens Harbor Road Raceway's board, then its send message page. */
	private View openSendMessage() throws Exception {
		// An open board is reused, so sending twice in one test does not stack a second board.
		if (!(page() instanceof MessageBoardView)) {
			Run.openTrack(activity, 0, 0).getView().findViewById(R.id.messageBoardBtn).performClick();
			Run.settle();
		}
		page().getView().findViewById(R.id.sendMessageBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return page().getView();
	}

	private void answerUsername(String username) {
		// Fills the latest dialog's userInput field, presses the positive button, then idles so
		// the dialog's handling runs.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.userInput)).setText(username);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the file at the path through the media picker; a null path is a source without one. */
	private void pick(View send, String path) throws Exception {
		MediaStoreProvider.path = path;
		send.findViewById(R.id.selectImageVideoBtn).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		IntentFilter imagePicker = new IntentFilter(Intent.ACTION_GET_CONTENT);
		imagePicker.addDataType("image/*");
		assertTrue(imagePicker.match(picker.intent.getAction(), picker.intent.getType(), null, null, null, "pick") >= 0);
		// Answers RESULT_OK with the media.test URI, which MediaStoreProvider resolves to path.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/1")));
	}

	private ListView sendAndWaitForBoard(View send) throws Exception {
		send.findViewById(R.id.sendBtn).performClick();
		// Waits for the send to return to the board, then settle lets the board's own fetch
		// finish.
		Run.idleUntil(() -> page() instanceof MessageBoardView);
		Run.settle();
		return board();
	}

	private Fragment page() {
		// Whatever fragment is in fragment_container now, so the result changes as the test moves
		// between pages.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private ListView board() {
		return (ListView) page().getView().findViewById(R.id.list);
	}

	private static Message message(ListView board, int position) {
		return (Message) board.getAdapter().getItem(position);
	}
}
