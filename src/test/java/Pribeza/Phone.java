package Pribeza;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet as MicroEmulator's headless host starts it and hands it keys and
 * commands on the host's event thread, as the phone does.
 */
final class Phone {

    static PribezaMidlet midlet;
    static AppNavigator app;
    private static byte[] text;

    /** Starts the MIDlet; the extra arguments go to the host before the class name. */
    static void start(String... extra) throws Exception {
        String[] args = new String[extra.length + 3];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--appclassloader";
        args[extra.length + 1] = "system";
        args[extra.length + 2] = "Pribeza.PribezaMidlet";
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == old
                || current() instanceof ImageCanvas || current() == null); i++) Thread.sleep(50);
        midlet = (PribezaMidlet) MIDletBridge.getCurrentMIDlet();
        app = midlet.navigator;
        idle();
    }

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Runs the step on the event thread and waits until it and what it queued are done. */
    static void run(final Runnable step) throws InterruptedException {
        final Throwable[] failure = {null};
        serially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        idle();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    static void idle() throws InterruptedException {
        Thread.sleep(30);
        serially(new Runnable() { public void run() { } });
    }

    private static void serially(final Runnable step) throws InterruptedException {
        final Object done = new Object();
        final boolean[] finished = {false};
        display().callSerially(new Runnable() {
            public void run() {
                step.run();
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) done.wait(10000);
        }
    }

    static void command(final Displayable screen, final Command command) throws InterruptedException {
        run(new Runnable() { public void run() { MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen); } });
    }

    /** A key press on the screen shown. */
    static void key(final int keyCode) throws InterruptedException {
        run(new Runnable() { public void run() { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode); } });
    }

    /** Selects a row of the menu shown, as Select does after the cursor has moved there. */
    static void choose(final int row) throws InterruptedException {
        final ReaderCanvas menu = (ReaderCanvas) current();
        run(new Runnable() {
            public void run() {
                menu.selection = (short) row;
                menu.commandAction(menu.selectCommand, menu);
            }
        });
    }

    /** Back at the main menu, from a page or a list. */
    static void home() throws InterruptedException {
        Displayable screen = current();
        if (screen instanceof PageScreen) command(screen, ((PageScreen) screen).exit);
        screen = current();
        if (screen instanceof ReaderCanvas && ((ReaderCanvas) screen).level > 0)
            command(screen, ((ReaderCanvas) screen).backCommand);
    }

    /** Presses the keys; on the search keypad a key repeated at once cycles to its next letter. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) key(keys.charAt(i));
    }

    /** Types digits into the page's number box and presses Go. */
    static void go(String number) throws InterruptedException {
        PageScreen page = (PageScreen) current();
        type(number);
        command(page, page.go);
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = Phone.class.getResourceAsStream(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) data.write(buffer, 0, n);
        in.close();
        return data.toByteArray();
    }

    /** The whole book text as the renderer takes it. */
    static byte[] text() throws Exception {
        if (text != null) return text;
        BookReader tables = new BookReader();
        text = new byte[tables.pageOffsets[114][0]];
        for (int file = 1, from = 0; file < tables.chapterStarts.length; file++) {
            byte[] part = resource("book" + file + ".chs");
            System.arraycopy(part, 0, text, from, part.length);
            from += part.length;
        }
        for (int i = 0; i < text.length; i++) text[i] -= 0x31;
        return text;
    }

    /** Absolute text offset of the first byte of the page the session holds. */
    static int pageStart() {
        return app.session.engine.pageOffsets[app.session.engine.chapterIndex][0]
            + (app.session.pageIndex - 1) * app.session.pageSize;
    }

    /** The bytes the session holds for its page, as many as the chapter has there. */
    static byte[] pageBytes() {
        int end = app.session.engine.pageOffsets[app.session.engine.chapterIndex + 1][0];
        int length = Math.min(app.session.pageSize, end - pageStart());
        byte[] page = new byte[length];
        System.arraycopy(app.session.buffer, 0, page, 0, length);
        return page;
    }

    static byte[] bookAt(int offset, int length) throws Exception {
        byte[] part = new byte[length];
        System.arraycopy(text(), offset, part, 0, length);
        return part;
    }
}
