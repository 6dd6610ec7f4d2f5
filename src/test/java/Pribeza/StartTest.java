package Pribeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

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
        for (int i = 0; i < 60 && menu.selection == 0; i++) Thread.sleep(50);
        assertEquals(1, menu.selection);
    }
}
