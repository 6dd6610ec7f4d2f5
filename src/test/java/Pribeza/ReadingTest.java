/*
 * Checks paging, scrolling, the go-to menus and the help pages by driving the phone from the main
 * menu, then comparing the session's position and buffer with the book text and index files read
 * straight from the resources. The page size follows from the screen; the paging test pins it at
 * 191 bytes, and the page numbers worked out below rest on that. Each test starts at the main
 * menu, and the last page read carries over from one test to the next.
 */
package Pribeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadingTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        Phone.home();
    }

    /**
     * Besides the indices, the bytes the session holds must equal the book text from the chapter
     * start plus (page - 1) page sizes, so a wrong offset fails even when the numbers agree.
     */
    private static void assertPage(int chapter, int page) throws Exception {
        PageScreen screen = (PageScreen) Phone.current();
        assertEquals(0, screen.mode);
        assertEquals(chapter, Phone.app.session.engine.chapterIndex);
        assertEquals(page, Phone.app.session.pageIndex);
        byte[] shown = Phone.pageBytes();
        assertArrayEquals(Phone.bookAt(Phone.pageStart(), shown.length), shown);
    }

    @Test
    public void continueReadingOpensTheLastPageReadAndPagesForwardAndBack() throws Exception {
        Phone.choose(1);
        Phone.choose(2);
        PageScreen page = (PageScreen) Phone.current();
        Phone.command(page, page.next);
        Phone.home();
        Phone.choose(0);
        // Continue reading reopens the last page read, chapter index 2 page 2; commands then go to
        // the page screen held from before.
        assertPage(2, 2);
        Phone.command(page, page.next);
        assertPage(2, 3);
        Phone.key(page.getKeyCode(Canvas.RIGHT));
        assertPage(2, 4);
        Phone.command(page, page.prev);
        // Prev and the left key each step back one page, from 4 to 2.
        Phone.key(page.getKeyCode(Canvas.LEFT));
        assertPage(2, 2);
        Phone.command(page, page.exit);
        assertEquals(0, ((ReaderCanvas) Phone.current()).level);
    }

    @Test
    public void pagingStopsAtBothEndsOfAChapter() throws Exception {
        Phone.choose(1);
        Phone.choose(0);
        PageScreen page = (PageScreen) Phone.current();
        // Prev on page 1 stays on page 1, as Next on the last page stays on it.
        Phone.command(page, page.prev);
        assertPage(0, 1);
        // Chapter 1 is 787 bytes: five pages.
        for (int i = 0; i < 6; i++) Phone.command(page, page.next);
        assertPage(0, 5);
        // Chapter 41 is exactly 91 pages long: Next on its last page shows no empty page.
        Phone.command(page, page.exit);
        Phone.choose(40);
        // Chapter 41 runs from 1287459 to 1304840, 17381 bytes; this pins the page size at 191, so
        // 787 bytes make pages 1 to 5, the fifth holding 23 bytes.
        assertEquals(17381, 91 * Phone.app.session.pageSize);
        // 92 presses, one more than needed, show that paging stops at page 91.
        for (int i = 0; i < 92; i++) Phone.command(page, page.next);
        assertPage(40, 91);
    }

    @Test
    public void scrollingMovesAPageTallerThanTheScreen() throws Exception {
        Phone.choose(0);
        PageScreen page = (PageScreen) Phone.current();
        int top = page.scroll;
        // The rendered page is taller than the room below its top, so there is something to
        // scroll.
        assertTrue(page.image.getHeight() > page.getHeight() - top);
        Phone.key(page.getKeyCode(Canvas.DOWN));
        // Down moves the page up one line spacing; two Ups then bring it back to the top and no
        // further.
        assertEquals(top - Phone.app.renderer.lineSpacing, page.scroll);
        Phone.key(page.getKeyCode(Canvas.UP));
        Phone.key(page.getKeyCode(Canvas.UP));
        assertEquals(top, page.scroll);
    }

    @Test
    public void indexRowOpensItsChapterAndExitReturnsToTheIndex() throws Exception {
        Phone.choose(1);
        // 114 rows, one per chapter between the 115 entries of CHAPTERS.
        assertEquals(114, ((ReaderCanvas) Phone.current()).items.length);
        Phone.choose(9);
        assertPage(9, 1);
        PageScreen page = (PageScreen) Phone.current();
        Phone.command(page, page.exit);
        assertEquals(114, ((ReaderCanvas) Phone.current()).items.length);
    }

    @Test
    public void goToChapter() throws Exception {
        Phone.choose(4);
        Phone.choose(0);
        // Main menu row 4 holds the go-to choices, and row 0 of them is the chapter; the number
        // typed is one-based, so 18 opens chapter index 17.
        Phone.go("18");
        assertPage(17, 1);
    }

    @Test
    public void goToVerseOpensThePageOfItsStart() throws Exception {
        // Chapter 114 has the last pointer of f.chs and its verse table at the end of the file.
        int[][] verses = {{2, 255}, {114, 6}};
        for (int[] verse : verses) {
            Phone.home();
            Phone.choose(4);
            Phone.choose(1);
            Phone.go("" + verse[0]);
            Phone.go("" + verse[1]);
            // The chapter's pointer at 5821 leads to its verse table of 3-byte offsets.
            byte[] index = Phone.resource("f.chs");
            int pointer = 5821 + (verse[0] - 1) * 3;
            // The pointer is relative to its own place: for chapter 2 it sits at 5824, and adding
            // the value read there gives the table, whose entry verse - 1 holds that verse's
            // absolute text offset.
            int start = number(index, pointer + number(index, pointer) + (verse[1] - 1) * 3);
            assertPage(verse[0] - 1, Phone.app.session.pageIndex);
            // The verse start must lie on the page shown, or right at its end.
            assertTrue(Phone.pageStart() <= start && start <= Phone.pageStart() + Phone.app.session.pageSize);
        }
    }

    private static int number(byte[] data, int at) {
        // Each byte was stored as its value less 128, so adding 128 back gives 0 to 255: -128
        // reads as 0, 127 as 255.
        return (data[at] + 128) * 65536 + (data[at + 1] + 128) * 256 + data[at + 2] + 128;
    }

    @Test
    public void goToPartOpensItsStart() throws Exception {
        Phone.choose(4);
        Phone.choose(2);
        Phone.go("2");
        // Part 2 starts at 49194, in chapter 2.
        assertPage(1, (49194 - 787) / Phone.app.session.pageSize + 1);
    }

    @Test
    public void numbersOutOfRangeShowTheirMessage() throws Exception {
        // A chapter, a verse of chapter 114 (it has six) and a part, each one past the last.
        String[][] tries = {{"115"}, {"114", "7"}, {"31"}};
        for (int t = 0; t < tries.length; t++) {
            Phone.home();
            Phone.choose(4);
            Phone.choose(t);
            // The verse try types the chapter first, then the verse, each followed by Go.
            for (int i = 0; i < tries[t].length; i++) Phone.go(tries[t][i]);
            PageScreen message = (PageScreen) Phone.current();
            assertEquals(3, message.mode);
            Phone.command(message, message.ok);
            // OK on the message goes back to the main menu.
            assertEquals(0, ((ReaderCanvas) Phone.current()).level);
        }
    }

    @Test
    public void helpPageShowsItsSectionOfAPng() throws Exception {
        Phone.choose(7);
        // Help row 3 opens the 356-byte section at 3408 of a.png: a full first page of 191 bytes,
        // then 165 bytes on the second.
        Phone.choose(3);
        byte[] section = Phone.resource("a.png");
        PageScreen page = (PageScreen) Phone.current();
        int size = Phone.app.session.pageSize;
        assertEquals(1, Phone.app.session.pageIndex);
        assertArrayEquals(slice(section, 3408, size), slice(Phone.app.session.buffer, 0, size));
        Phone.command(page, page.next);
        assertEquals(2, Phone.app.session.pageIndex);
        assertArrayEquals(slice(section, 3408 + size, 356 - size), slice(Phone.app.session.buffer, 0, 356 - size));
        Phone.command(page, page.exit);
        // Exit returns to the help list of five rows.
        assertEquals(5, ((ReaderCanvas) Phone.current()).items.length);
    }

    @Test
    public void aSymbolRightAfterFontLettersIsDrawnAfterThem() throws Exception {
        // Letters 'A' and 'B' as font characters, then symbol 3 placed inline (-15, position 0, id 3).
        final TextRenderer renderer = Phone.app.renderer;
        // The renderer is set up and driven on the event thread, one line high and 100 pixels
        // wide.
        Phone.run(new Runnable() {
            public void run() {
                renderer.width = 100;
                renderer.height = renderer.lineSpacing;
                renderer.renderSpan(new byte[] {-65, -66, -15, 0, 3}, (short) 0, (short) 5);
            }
        });
        // head must end at contentWidth less both letters and the marker width, so the symbol is
        // laid out after 'AB'; symbol id 3 is measured with markers[0].
        assertEquals(renderer.contentWidth - renderer.font.stringWidth("AB") - renderer.markers[0].getWidth(), renderer.head);
    }

    private static byte[] slice(byte[] data, int from, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }
}
