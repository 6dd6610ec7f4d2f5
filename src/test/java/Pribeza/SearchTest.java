/*
 * Drives the reader's search screen through a simulated phone and checks where each search lands.
 * Each test starts at the main menu and opens search from menu item 3. It then sets the start
 * point and the exact-letters option in the settings, types keypad digits and issues find. The
 * expected position comes from `find`, an independent byte-by-byte scan of the loaded text. That
 * position is compared with `shownMatch`, which is the page start plus the match offset the engine
 * reports.
 */
package Pribeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {

    /**
     * One start serves every test in the class, so the loaded text and app stay the same across
     * them.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Returning home first gives `search` and the menu choices a known starting screen, whatever
     * the previous test left showing.
     */
    @Before
    public void toMainMenu() throws Exception {
        Phone.home();
    }

    /** Opens the search screen and sets where it starts (0 the book, 1 the reading position) and exact letters. */
    private static MiniCanvas search(int from, boolean exact) throws Exception {
        Phone.choose(3);
        MiniCanvas mini = (MiniCanvas) Phone.current();
        Phone.command(mini, mini.settingsCommand);
        Phone.key(mini.getKeyCode(Canvas.UP));
        Phone.key(mini.getKeyCode(Canvas.UP));
        if (from == 1) Phone.key(mini.getKeyCode(Canvas.DOWN));
        Phone.key(mini.getKeyCode(Canvas.FIRE));
        Phone.key(mini.getKeyCode(Canvas.DOWN));
        Phone.key(mini.getKeyCode(Canvas.DOWN));
        // FIRE is pressed only when the flag differs from the wanted value, so the row works as a
        // toggle and ends at `exact` whichever way it started.
        if (exact != mini.caseSensitive) Phone.key(mini.getKeyCode(Canvas.FIRE));
        Phone.command(mini, mini.okCommand);
        return mini;
    }

    /** The first match at or after 'from', with the first and last letters' other forms unless exact. */
    private static int find(byte[] word, byte[] other, boolean exact, int from) throws Exception {
        // This scan does not touch the app's search engine, so its result is an independent
        // expectation.
        byte[] text = Phone.text();
        int last = word.length - 1;
        // The loop stops once the word would run past the end: a 2-byte word in 10 bytes tries `i`
        // up to 8. A `from` beyond that returns -1.
        for (int i = from; i + last < text.length; i++) {
            boolean match = true;
            for (int j = 0; j <= last && match; j++) {
                byte b = text[i + j];
                // Inner bytes must equal `word` exactly. Only position 0 may also equal
                // `other[0]`, and only position `last` may equal `other[1]`, and only when not
                // exact. With `word` {62, 27} and `other` {107, 111}, text 107 27 matches only
                // when not exact.
                match = b == word[j] || !exact && (j == 0 && b == other[0] || j == last && b == other[1]);
            }
            if (match) return i;
        }
        return -1;
    }

    /**
     * The current screen must be a page in mode 0, and the renderer's first highlight must sit at
     * the engine's in-page offset. Adding the page start turns that offset into a position in the
     * whole text.
     */
    private static int shownMatch() {
        PageScreen page = (PageScreen) Phone.current();
        assertEquals(0, page.mode);
        assertEquals(Phone.app.session.engine.matchPos, Phone.app.renderer.matchPosArray[0]);
        return Phone.pageStart() + Phone.app.session.engine.matchPos;
    }

    @Test
    public void keysCycleLettersAndBackspaceAndClearRemoveThem() throws Exception {
        MiniCanvas mini = search(0, false);
        // A second press of the same key changes letter 0 in place instead of adding a letter, so
        // `lastLetter` stays 0.
        Phone.type("22");
        assertEquals(0, mini.lastLetter);
        assertEquals(40, mini.letters[0]);
        Phone.type("6");
        assertEquals(1, mini.lastLetter);
        // Key code -8 removes the last letter, taking `lastLetter` from 1 back to 0.
        Phone.key(-8);
        assertEquals(0, mini.lastLetter);
        Phone.command(mini, mini.clearCommand);
        assertEquals(-1, mini.lastLetter);
        Phone.command(mini, mini.exitCommand);
        assertEquals(0, ((ReaderCanvas) Phone.current()).level);
    }

    @Test
    public void findShowsTheFirstMatchAndFindNextTheSecond() throws Exception {
        MiniCanvas mini = search(0, false);
        Phone.type("2");
        Phone.command(mini, mini.findCommand);
        // With one letter typed, find keeps the search screen current instead of showing a page.
        assertTrue(Phone.current() == mini);
        Phone.type("6");
        byte[] word = {62, 27}, other = {107, 111};
        int first = find(word, other, false, 0);
        Phone.command(mini, mini.findCommand);
        assertEquals(first, shownMatch());
        // The expected next match is scanned from `first + 1`, so it must differ from the match
        // already shown.
        Phone.key(Canvas.KEY_NUM3);
        assertEquals(find(word, other, false, first + 1), shownMatch());
    }

    @Test
    public void searchFromTheReadingPositionSkipsEarlierMatches() throws Exception {
        Phone.choose(1);
        Phone.choose(9);
        PageScreen page = (PageScreen) Phone.current();
        Phone.command(page, page.next);
        // The offset of the page reached after one `next` is the reading position that start
        // option 1 searches from.
        int from = Phone.pageStart();
        Phone.home();
        MiniCanvas mini = search(1, false);
        Phone.type("26");
        Phone.command(mini, mini.findCommand);
        assertEquals(find(new byte[] {62, 27}, new byte[] {107, 111}, false, from), shownMatch());
    }

    @Test
    public void aMatchRightAfterAFailedPartialMatchIsFound() throws Exception {
        // The text's first 62 27 space 44 follows 62 27 space 62: the failed try's third byte starts the match.
        MiniCanvas mini = search(0, false);
        Phone.type("26055");
        Phone.command(mini, mini.findCommand);
        // The other form of the third byte is given as 44 itself, so only the first byte may vary.
        assertEquals(find(new byte[] {62, 27, -32, 44}, new byte[] {107, 44}, false, 0), shownMatch());

        // From chapter 39 a chunk ends in a partial match, and the first match lies in the last
        // bytes of the next read, after the carried ones.
        Phone.home();
        Phone.choose(1);
        Phone.choose(38);
        int from = Phone.pageStart();
        Phone.home();
        // The word, its length 3 and its other forms go straight to the app on its thread, without
        // any typing.
        Phone.run(new Runnable() {
            public void run() {
                Phone.app.setOptions(false, (byte) 1);
                Phone.app.submitInput(new byte[] {27, -32, 64}, (byte) 3, new byte[] {27, 64});
            }
        });
        assertEquals(find(new byte[] {27, -32, 64}, new byte[] {27, 64}, false, from), shownMatch());
    }

    @Test
    public void exactLettersRefuseAnotherFormAndAWordNotInTheTextShowsTheMessage() throws Exception {
        // Typed 7, 7, 7, 2, 2 is {37, 85}; the text holds it only with its last letter as 108.
        byte[] word = {37, 85}, other = {26, 108};
        MiniCanvas mini = search(0, false);
        Phone.type("77722");
        Phone.command(mini, mini.findCommand);
        assertEquals(find(word, other, false, 0), shownMatch());

        Phone.home();
        // Checking first that an exact scan finds nothing makes the message screen the only
        // correct outcome.
        assertEquals(-1, find(word, other, true, 0));
        mini = search(0, true);
        Phone.type("77722");
        Phone.command(mini, mini.findCommand);
        PageScreen message = (PageScreen) Phone.current();
        // A page in mode 1 is the message; its ok command leads back to the menu at level 0.
        assertEquals(1, message.mode);
        Phone.command(message, message.ok);
        assertEquals(0, ((ReaderCanvas) Phone.current()).level);
    }
}
