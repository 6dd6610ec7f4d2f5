/*
 * Checks start-up through the simulated phone: the main menu and its cursor, the number of
 * animation threads after the menu is hidden and shown again, and the screen shown when the record
 * store cannot be opened. Each test calls `Phone.start` itself, so several MIDlets can coexist in
 * one JVM. The thread test therefore counts against a baseline.
 */
package Pribeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuAndDownMovesItsCursor() throws Exception {
        Phone.start();
        ReaderCanvas menu = (ReaderCanvas) Phone.current();
        assertEquals(0, menu.level);
        assertEquals(9, menu.items.length);
        assertTrue(menu.getWidth() == Phone.app.screenWidth && Phone.app.state == 0);

        Phone.key(menu.getKeyCode(Canvas.DOWN));
        // The cursor moves asynchronously, so this polls for up to 60 × 50 ms = 3 s for
        // `selection` to leave 0 before asserting.
        for (int i = 0; i < 60 && menu.selection == 0; i++) Thread.sleep(50);
        assertEquals(1, menu.selection);
    }

    @Test
    public void theMenuShownAgainByThePhoneKeepsOneAnimationThread() throws Exception {
        // Menus of MIDlets that other tests started here keep their own threads.
        Thread.sleep(600);
        // Measuring after the pause gives a baseline that excludes threads of menus that are still
        // ending.
        int before = animationThreads();
        Phone.start();
        final ReaderCanvas menu = (ReaderCanvas) Phone.current();
        // Setting an empty `Form` current hides the menu, and setting the menu current again shows
        // it.
        Phone.run(new Runnable() { public void run() { Phone.display().setCurrent(new Form("")); } });
        Phone.run(new Runnable() { public void run() { Phone.display().setCurrent(menu); } });
        // A replaced thread ends within its 500 ms wait.
        Thread.sleep(1200);
        // Exactly one more than before: the new MIDlet's menu, with no second thread left over
        // from showing it again.
        assertEquals(before + 1, animationThreads());
    }

    private static int animationThreads() {
        int running = 0;
        // Frames are counted, not threads, so a thread with two `ReaderCanvas.run` frames would
        // count twice.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(ReaderCanvas.class.getName()) && frame.getMethodName().equals("run")) running++;
        return running;
    }

    @Test
    public void aRecordStoreThatCannotBeOpenedShowsItsMessage() throws Exception {
        // A home that is a file: no record store can be made under it.
        System.setProperty("user.home", File.createTempFile("home", "").getPath());
        Phone.start("--rms", "file");
        // The store reports status 5, and the current page is in mode 3.
        assertEquals(5, Phone.app.session.store.status);
        assertEquals(3, ((PageScreen) Phone.current()).mode);
    }
}
