/*
 * Drives the app's three screens, mainlist (books), secondList (chapters) and main (the reader),
 * under Robolectric against a BookServer serving stubs/library on a port the OS picks. Before each
 * test, emptyStorage clears the app's folder under /sdcard and points other.serverURL at that
 * server, and online switches the shadow network off and back to the info saved then. Tests chain
 * screens the way a user would: open builds a screen and runs its main looper, tap clicks a row
 * and returns the intent it started, and that intent opens the next screen. column reads what a
 * list shows, while read and write reach the saved files directly.
 */
package net.melvono.reader;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * Where the app keeps its saved lists and chapters, as id/file, with the book list under hhx.
	 */
	static final String STORAGE = "/sdcard/5iReader/";
	/**
	 * Toast expected when a chapter list comes back empty or cannot be fetched while online.
	 */
	static final String NO_CONTENT = "报谦,此类别下还没有添加内容, 我们会尽快上传新内容";
	/**
	 * One server for the whole class, started before the first test and stopped after the last.
	 */
	static HttpServer server;
	/**
	 * The active network as found at test start, so online(true) can restore it after
	 * online(false) set null.
	 */
	NetworkInfo network;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, which emptyStorage reads back from getAddress; the
		// library path is relative to the working folder.
		server = BookServer.start(new File("stubs/library"), 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void emptyStorage() throws IOException {
		new File("/sdcard").mkdir();
		if (new File(STORAGE).exists()) {
			// Reverse order deletes files before their folders, since File.delete fails on a
			// folder that is not empty; STORAGE itself goes last.
			Files.walk(new File(STORAGE).toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// Reset before each test, as some tests point it at a port where nothing listens.
		other.serverURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		network = connectivity().getActiveNetworkInfo();
	}

	@Test
	public void bookListIsFetchedSavedAndShownOffline() throws IOException {
		List<Object> rows = Arrays.asList("精品软件推荐", "山居笔记", "海边来信");
		mainlist books = open(mainlist.class, null);
		assertEquals(rows, column(books, "bookName"));
		// Every book row shows the capter icon.
		assertEquals(Arrays.asList(R.drawable.capter, R.drawable.capter, R.drawable.capter), column(books, "ivLogo"));
		// The list is saved as id@name@flag entries joined by #; the offer row shown first on
		// screen is not saved.
		assertEquals("101@山居笔记@0#102@海边来信@1", read(STORAGE + "hhx/mainlist.txt"));
		online(false);
		// Offline, the screen shows the same rows read back from the saved file.
		assertEquals(rows, column(open(mainlist.class, null), "bookName"));
		online(true);
		new File(STORAGE + "hhx/mainlist.txt").delete();
		new File(STORAGE + "hhx/mainlist.txt").mkdir(); // the list cannot be saved: it still shows
		assertEquals(rows, column(open(mainlist.class, null), "bookName"));
	}

	@Test
	public void bookListOfflineWithNoneSavedOrEmptyCloses() throws IOException {
		online(false);
		assertTrue(open(mainlist.class, null).isFinishing());
		assertEquals("请联网时使用本软件,谢谢 ~~~", ShadowToast.getTextOfLatestToast());
		// A file holding only a space also counts as no saved list.
		write(STORAGE + "hhx/mainlist.txt", " ");
		// Cleared so the next check cannot pass on the toast from the first screen.
		ShadowToast.reset();
		assertTrue(open(mainlist.class, null).isFinishing());
		assertEquals("请联网时使用本软件,谢谢 ~~~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstRowOpensOfferWall() {
		// Row 0 is the offer row: it starts no activity, so tap returns null, and
		// AppConnect.showOffers' toast shows instead.
		assertNull(tap(open(mainlist.class, null), 0));
		assertEquals("No offers available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chapterListIsFetchedSavedAndShownOffline() throws IOException {
		// Row 1 is book 101, the first saved entry; the extra carries its flag 0 from the list.
		Intent book = tap(open(mainlist.class, null), 1);
		assertEquals("0", book.getStringExtra("icount"));
		new File(STORAGE + "101/secondlist101.txt").mkdirs(); // the list cannot be saved: it still shows
		assertEquals(Arrays.asList("第一章 春雨", "第二章 夏夜"), column(open(secondList.class, book), "title"));
		new File(STORAGE + "101/secondlist101.txt").delete();
		secondList chapters = open(secondList.class, book);
		assertEquals(Arrays.asList("第一章 春雨", "第二章 夏夜"), column(chapters, "title"));
		assertEquals(Arrays.asList(R.drawable.capter, R.drawable.capter), column(chapters, "ivLogo"));
		// Chapters are saved as title@fn entries joined by #, where fn names the chapter's file.
		assertEquals("第一章 春雨@c1#第二章 夏夜@c2", read(STORAGE + "101/secondlist101.txt"));
		// A saved chapter file is what turns that row's icon to capterlocal below.
		write(STORAGE + "101/c2.txt", "saved");
		online(false);
		chapters = open(secondList.class, book);
		assertEquals(Arrays.asList("第一章 春雨", "第二章 夏夜"), column(chapters, "title"));
		assertEquals(Arrays.asList(R.drawable.capter, R.drawable.capterlocal), column(chapters, "ivLogo"));
		// Back finishes the chapter screen.
		chapters.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chapters.isFinishing());
	}

	@Test
	public void chapterListMessagesAndDroppedEntries() throws IOException {
		write(STORAGE + "hhx/mainlist.txt", "101@A@0#777@Empty@1#../x@Out@1#no separator");
		online(false);
		mainlist books = open(mainlist.class, null);
		// Rows 1 to 3 hold a book the server has, an id it lacks and a path-like id.
		Intent saved = tap(books, 1), empty = tap(books, 2), outside = tap(books, 3);
		// Offline with no saved chapter list: no adapter is set, only a toast shows.
		assertNull(open(secondList.class, saved).getListAdapter());
		assertEquals("请联网时再看本章内容~~", ShadowToast.getTextOfLatestToast());
		// Only the Ok entry survives: one fn climbs out of the book folder and one entry has no @.
		write(STORAGE + "101/secondlist101.txt", "Ok@c1#Bad@../../escape#no separator");
		assertEquals(Arrays.asList("Ok"), column(open(secondList.class, saved), "title"));
		online(true);
		// Online, the server answers an empty body for an id it lacks, which gives NO_CONTENT.
		assertNull(open(secondList.class, empty).getListAdapter());
		assertEquals(NO_CONTENT, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		other.serverURL = "http://127.0.0.1:1/"; // nothing listens there: a fetch fails
		// The path-like id, with the fetch failing, gets the same toast.
		assertNull(open(secondList.class, outside).getListAdapter());
		assertEquals(NO_CONTENT, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Online but with the fetch failing, the saved list for 101 is not used, so no rows show.
		assertNull(open(secondList.class, saved).getListAdapter());
		assertEquals(NO_CONTENT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chapterIsDownloadedSavedAndShown() throws Exception {
		for (String id : new String[] { "101", "102" }) {
			// In each library chapter file the first line is the title and the rest is the body.
			List<String> lines = Files.readAllLines(new File("stubs/library/hhx/" + id + "/c1.txt").toPath());
			// Body lines joined without line breaks, matching what the app saves for book 102.
			String text = String.join("", lines.subList(1, lines.size()));
			// Book rows are 1 for 101 and 2 for 102, as row 0 is the offer row; chapter row 0 is
			// c1.
			main reader = openReader(tap(open(secondList.class, tap(open(mainlist.class, null), id.equals("101") ? 1 : 2)), 0));
			assertEquals(lines.get(0), reader.getTitle());
			// Once loading has ended, the progress bar is hidden and the text is shown.
			assertEquals(View.GONE, reader.findViewById(R.id.progressBar1).getVisibility());
			assertEquals(View.VISIBLE, reader.findViewById(R.id.ScrollView1).getVisibility());
			assertEquals(Html.fromHtml(text).toString(), ((TextView) reader.findViewById(R.id.txt)).getText().toString());
			// Book 101 (flag 0) is not saved as plain text; book 102 (flag 1) is.
			if (id.equals("101")) {
				assertNotEquals(text, read(STORAGE + "101/c1.txt"));
			} else {
				assertEquals(text, read(STORAGE + "102/c1.txt"));
			}
		}
		// Opened while the server still runs, so both chapter rows are listed.
		secondList chapters = open(secondList.class, tap(open(mainlist.class, null), 1));
		other.serverURL = "http://127.0.0.1:1/"; // nothing listens there: the download fails
		// Row 1 is c2, never downloaded, so with no server the reader closes with a toast.
		assertTrue(openReader(tap(chapters, 1)).isFinishing());
		assertEquals("网络测试失败,请确认网络联通后再看本章内容 ~~", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		online(false);
		// Offline, c1 of book 101, saved in the loop above, still opens from storage.
		main reader = openReader(tap(chapters, 0));
		assertTrue(((TextView) reader.findViewById(R.id.txt)).getText().toString().startsWith("清晨的雨落在竹林里"));
		// c2 has no saved copy, so offline it closes with the same toast as a failed download.
		assertTrue(openReader(tap(chapters, 1)).isFinishing());
		assertEquals("网络测试失败,请确认网络联通后再看本章内容 ~~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnTextScrollsDown() throws Exception {
		// One chapter with 100 paragraphs, long enough to scroll.
		main reader = openReader(longChapter(1, 0));
		reader.findViewById(R.id.txt).performClick();
		assertTrue(((ScrollView) reader.findViewById(R.id.ScrollView1)).getScrollY() > 0);
	}

	@Test
	public void backSavesOffsetAndRowForReopening() throws Exception {
		// Row 25 of 40, so the reopened chapter list has a row other than 0 to restore.
		Intent chapter = longChapter(40, 25);
		main reader = openReader(chapter);
		reader.findViewById(R.id.ScrollView1).scrollTo(0, 300);
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reader = openReader(chapter);
		// Lets 500 ms of main-looper time pass, so delayed work that restores the offset runs
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(300, reader.findViewById(R.id.ScrollView1).getScrollY());
		secondList chapters = open(secondList.class, tap(open(mainlist.class, null), 1));
		// Back also saved the row, so the chapter list reopens at row 25.
		assertEquals(25, chapters.getListView().getFirstVisiblePosition());
	}

	// Offline, book 102 with a saved list of `rows` chapters: the intent that a tap on row `row` starts, its
	// chapter saved with a long text.
	Intent longChapter(int rows, int row) throws IOException {
		// Only book 102, which shows as row 1 after the offer row.
		write(STORAGE + "hhx/mainlist.txt", "102@海边来信@1");
		StringBuilder list = new StringBuilder(), text = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			// For rows = 3 this builds T0@c0#T1@c1#T2@c2, with no # before the first entry.
			list.append(i == 0 ? "" : "#").append("T").append(i).append("@c").append(i);
		}
		for (int i = 0; i < 100; i++) {
			text.append("<p>第").append(i).append("段</p>");
		}
		write(STORAGE + "102/secondlist102.txt", list.toString());
		// Only the tapped row's chapter gets a saved body of 100 HTML paragraphs.
		write(STORAGE + "102/c" + row + ".txt", text.toString());
		// Offline, the screens read only these saved files.
		online(false);
		return tap(open(secondList.class, tap(open(mainlist.class, null), 1)), row);
	}

	ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	void online(boolean on) {
		// Null active network info is how the app sees no connection.
		shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start and resume; idle then runs tasks it posted
		// to the main looper.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// The reader, once its text shows or it has closed.
	static main openReader(Intent chapter) throws InterruptedException {
		main reader = open(main.class, chapter);
		// Sleeping in real time, then idling the main looper, allows up to 200 × 10 ms = 2 s;
		// after that the reader is returned as it is.
		for (int i = 0; i < 200 && !reader.isFinishing()
				&& reader.findViewById(R.id.ScrollView1).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reader;
	}

	static Intent tap(ListActivity screen, int row) {
		// A null view is passed, and the list's click listener gets row as both position and id.
		screen.getListView().performItemClick(null, row, row);
		// Returns null if the tap started no activity; each call takes one intent off the shadow's
		// queue.
		return shadowOf(screen).getNextStartedActivity();
	}

	static List<Object> column(ListActivity screen, String key) {
		List<Object> values = new ArrayList<Object>();
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each list item must be a Map, and key is one of its fields, such as bookName, title
			// or ivLogo.
			values.add(((Map<?, ?>) adapter.getItem(i)).get(key));
		}
		return values;
	}

	static void write(String path, String text) throws IOException {
		// Creates missing parent folders; text is written as UTF-8, as read expects.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
