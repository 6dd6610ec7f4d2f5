/*
 * Drives the reader's bookmark list through the emulated phone: pages are opened from the index or
 * found by search, marked with a name through the name form, and the list is then read back,
 * opened, trimmed and refilled. Each test starts at the main menu, and all of them share one
 * record store kept on disk, so rows added by one test are still there for the next. The test that
 * fills the list deletes its extra rows again. Rows are matched by their name bytes, not by
 * position, since their order and count depend on which tests ran first.
 */
package Pribeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // A record store kept on disk, in a home of its own, as outside the headless host.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
    }

    @Before
    public void toMainMenu() throws Exception {
        Phone.home();
    }

    /** Opens page 'page' of chapter 'chapter' + 1 from the index. */
    private static PageScreen open(int chapter, int page) throws Exception {
        // Main menu row 1 is the index; its rows are zero-based, so row 'chapter' opens chapter
        // index 'chapter' at page 1, and each Next then moves one page on.
        Phone.choose(1);
        Phone.choose(chapter);
        PageScreen screen = (PageScreen) Phone.current();
        for (int p = 1; p < page; p++) Phone.command(screen, screen.next);
        return screen;
    }

    private static void mark(PageScreen page, String name) throws Exception {
        Phone.command(page, page.mark);
        final NameForm form = (NameForm) Phone.current();
        // The text field is set on the event thread, like every other step, before OK stores the
        // bookmark.
        Phone.run(new Runnable() { public void run() { form.nameField.setString(name); } });
        Phone.command(form, form.okCommand);
    }

    /** The bookmark rows; the list is shown. */
    private static byte[][] rows() throws Exception {
        Phone.choose(2);
        return ((ReaderCanvas) Phone.current()).items;
    }

    private static int rowOf(byte[][] rows, String name) {
        for (int r = 0; r < rows.length; r++) {
            // A row matches when its bytes from 1 on are the name's characters negated and the
            // byte right after them is -31; for "m5" that is -109, -53, -31. Byte 0 is not
            // compared.
            boolean same = rows[r][name.length() + 1] == -31;
            for (int i = 0; i < name.length(); i++) same &= rows[r][i + 1] == -name.charAt(i);
            if (same) return r;
        }
        return -1;
    }

    @Test
    public void markStoresThePageShownAndItsRowOpensThatPage() throws Exception {
        // A page opened from the index, and a page that the search found (after Find Next).
        for (int way = 0; way < 2; way++) {
            Phone.home();
            PageScreen page = way == 0 ? open(4, 3) : found();
            // The position is read once the page is shown, so it is what the bookmark row must
            // later reopen, whichever way the page was reached.
            int chapter = Phone.app.session.engine.chapterIndex, shown = Phone.app.session.pageIndex;
            mark(page, "note" + way);
            assertTrue(Phone.current() == page);
            Phone.home();
            int row = rowOf(rows(), "note" + way);
            assertTrue(row >= 0);
            Phone.choose(row);
            assertEquals(chapter, Phone.app.session.engine.chapterIndex);
            assertEquals(shown, Phone.app.session.pageIndex);
        }
    }

    private static PageScreen found() throws Exception {
        Phone.choose(3);
        MiniCanvas mini = (MiniCanvas) Phone.current();
        // Two different keys, so each gives its own letter instead of cycling; the '3' key after
        // Find is then expected to leave a found page shown.
        Phone.type("26");
        Phone.command(mini, mini.findCommand);
        Phone.key('3');
        return (PageScreen) Phone.current();
    }

    @Test
    public void backLeavesTheListAsItWas() throws Exception {
        int count = rows().length;
        Phone.home();
        PageScreen page = open(0, 2);
        Phone.command(page, page.mark);
        NameForm form = (NameForm) Phone.current();
        // Back on the name form must store nothing and return to the same page, still at page 2.
        Phone.command(form, form.backCommand);
        assertTrue(Phone.current() == page);
        assertEquals(2, Phone.app.session.pageIndex);
        Phone.home();
        assertEquals(count, rows().length);
    }

    @Test
    public void firstRunSeedsTheListAndARowOpensItsChapter() throws Exception {
        // A fresh record store starts with the five bookmarks stored in a.png, the first at
        // chapter 2's start; the other tests add rows after them.
        assertTrue(rows().length >= 5);
        // The first seeded bookmark is at offset CHAPTERS[1] + 1 = 788, one byte into chapter
        // index 1, so it opens that chapter's first page.
        Phone.choose(0);
        assertEquals(1, Phone.app.session.engine.chapterIndex);
        assertEquals(1, Phone.app.session.pageIndex);
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        mark(open(3, 1), "gone");
        Phone.home();
        byte[][] before = rows();
        ReaderCanvas list = (ReaderCanvas) Phone.current();
        // The selection is set directly, as the cursor would leave it, so Delete acts on the
        // 'gone' row wherever earlier tests put it.
        list.selection = (short) rowOf(before, "gone");
        Phone.command(list, list.deleteCommand);
        assertEquals(before.length - 1, list.items.length);
        assertEquals(-1, rowOf(list.items, "gone"));
    }

    @Test
    public void fullListRefusesTheHundredAndFirst() throws Exception {
        int count = rows().length;
        Phone.home();
        PageScreen page = open(0, 1);
        for (int n = count; n < 100; n++) mark(page, "m" + n);
        mark(page, "over");
        // Mode 3 is the message page: the 101st mark is refused while 100 rows are stored.
        assertEquals(3, ((PageScreen) Phone.current()).mode);
        Phone.home();
        byte[][] rows = rows();
        assertEquals(100, rows.length);
        assertEquals(-1, rowOf(rows, "over"));
        // Back to the rows there were, deleting the last one each time.
        ReaderCanvas list = (ReaderCanvas) Phone.current();
        for (int n = 100; n > count; n--) {
            // Index n - 1 is the last row while n rows remain, so the loop ends with exactly count
            // rows.
            list.selection = (short) (n - 1);
            Phone.command(list, list.deleteCommand);
        }
        assertEquals(count, list.items.length);
    }

    @Test
    public void positionAndBookmarkSurviveExitAndANewStart() throws Exception {
        PageScreen page = open(6, 2);
        mark(page, "kept");
        Phone.home();
        // Main menu row 8 exits: the navigator is shut down and cleared before the MIDlet is
        // started again on the same record store.
        Phone.choose(8);
        assertTrue(Phone.midlet.navigator == null);
        Phone.start("--rms", "file");
        // Continue reading after the restart must bring back chapter index 6, page 2, the last
        // page read before exit.
        Phone.choose(0);
        assertEquals(6, Phone.app.session.engine.chapterIndex);
        assertEquals(2, Phone.app.session.pageIndex);
        Phone.home();
        assertTrue(rowOf(rows(), "kept") >= 0);
    }
}
