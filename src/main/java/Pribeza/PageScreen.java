/*
 * A MIDP Canvas that shows a rendered page image under a colored header bar and turns keys, soft
 * commands and pointer taps into calls on AppNavigator. showPage picks colors and soft commands
 * from a mode number, renders the header icon, label and pointer images through app.renderer, and
 * resets the scroll offset; paint then draws according to the stored mode. keyPressed,
 * commandAction and pointerPressed share that scroll offset and a digit buffer of at most four
 * characters, which the Go command parses as a number for chapter, part or verse lookups. When
 * app.selectedIndex is -9, an extra pointer frame and input box appear below the header.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PageScreen extends Canvas implements CommandListener {
    
    /**
     * Supplies screen size, palette, renderer and navigation state; every command ends in a call
     * on it.
     */
    AppNavigator app;
    /**
     * Copied once at construction from app.screenWidth and app.screenHeight, so later changes
     * there are not seen here.
     */
    int height, width;
    
    /**
     * image is the scrolled page content, while labelImage and iconImage are rendered per mode by
     * showPage; mode 0 does not render them, so it paints whichever icon and label were rendered
     * last.
     */
    Image image, labelImage, iconImage,
          downArrowImage, upArrowImage;
    Font font;
    /**
     * Created once in the constructor; showPage removes all nine and then adds the subset for the
     * current mode.
     */
    Command next, prev, exit, ok, go, clear, find, mark, active;
    /**
     * scroll is the y at which content is drawn, starting just below the header and dropping in
     * lineSpacing steps as the user scrolls down; mode keeps the value given to showPage, except
     * that -1 is stored as 0.
     */
    int scroll, color, mode, fillColor;
    /**
     * Digits typed by the user, capped at four by keyPressed and emptied on each showPage and
     * after a successful Go.
     */
    StringBuffer input = new StringBuffer();
    /**
     * Rendered on the first showPage that reaches the label branch and reused on every later call.
     */
    Image pointer = null;
    /**
     * True only after showPage with mode -1, where key 3 runs Find Next instead of typing a digit.
     */
    boolean findKeyEnabled = false;
    /**
     * barHeight is one text line plus 2 pixels, and yShift is the extra header depth below the
     * bar, raised by 50 for the mode 5 pointer layout; buttonY stays at the unshifted value.
     */
    short barHeight, yShift, buttonY;
    
    /**
     * Passed to app.showMenu by Exit, and by OK when it is nonzero outside modes 1 and 3.
     */
    byte returnCode;
        
    PageScreen(AppNavigator app) {
        
        this.app = app;
        width = app.screenWidth;
        height = app.screenHeight;
                
        setCommandListener(this);
	
	// Monospace keeps every digit as wide as the '0' from which paint sizes the input box.
	font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                            Font.SIZE_MEDIUM);
        barHeight = (short) (app.renderer.lineSpacing + 2);
        
        // Rounds half of barHeight up, for example lineSpacing 13 gives barHeight 15 and yShift 8.
        // buttonY is set only here, so later yShift changes do not move the button.
        yShift = (short) (barHeight - (barHeight/2));
        buttonY = yShift;
        
        try {
            // One 117-byte buffer serves both arrow images, and each createImage call decodes
            // exactly 117 bytes of it.
            final byte[] buffer = new byte[117];

            InputStream in = getClass().getResourceAsStream("b.png");
            // If either resource is missing or reading fails, the constructor returns before any
            // Command is created.
            if (in == null) return;
            in.read(buffer);
            in.close();
            downArrowImage = Image.createImage(buffer, 0, 117);

            in = getClass().getResourceAsStream("c.png");
            if (in == null) return;
            in.read(buffer);
            in.close();
            upArrowImage = Image.createImage(buffer, 0, 117);
            
        } catch (IOException e) { return; }
        
        // Priorities order the soft menu; Next and OK share priority 0 but no mode adds both.
        next = new Command("Next", Command.SCREEN, 0);
        prev = new Command("Prev", Command.SCREEN, 1);
        mark = new Command("Mark", Command.SCREEN, 2);
        find = new Command("Find Next", Command.SCREEN, 3);
        exit = new Command("Exit", Command.EXIT, 3);
        ok = new Command("OK", Command.SCREEN, 0);
        go = new Command("Go", Command.OK, 0);
        clear = new Command("Clear", Command.SCREEN, 1);
        active = new Command("Active", Command.OK, 0);
    }
       
    final void showPage(Image image, int mode) {
        
        this.image = null;
        // Any partial number left over from the previous screen is discarded.
        input.delete(0, input.length());
        this.image = image;
        this.mode = mode;
        
        clearCommands();
        // Content starts just below the header, for example 15 + 8 + 2 = 25 when lineSpacing is
        // 13.
        scroll = barHeight + yShift + 2;
        findKeyEnabled = false;
        
        switch (mode) {
            case -1:
            case 0:
                
                color = app.palette[12];
                fillColor = app.palette[13];
                
                addCommand(next);
                addCommand(prev);
                addCommand(exit);
                addCommand(mark);
                if (mode == -1) {
                    addCommand(find);
                    findKeyEnabled = true;
                }
               
                // Storing 0 in both makes paint, keyPressed and commandAction treat -1 like 0, and
                // the local value skips the label rendering below.
                mode = 0;
                this.mode = 0;
                break;
                
            case 1:
            case 15:
                
                color = app.palette[6];
                fillColor = app.palette[7];
                
                if (mode == 15) {
                    addCommand(active);
                    addCommand(exit);
                    // Only the local copy becomes 1, so label row 0 is rendered below while
                    // this.mode keeps 15.
                    mode = 1;
                } else addCommand(ok);
                
                break;
                
            case 3:
                
                color = app.palette[10];
                fillColor = app.palette[11];
                addCommand(ok);
                break;           
                
            case 4:
                
                color = app.palette[14];
                fillColor = app.palette[15];
                 
                addCommand(next);
                addCommand(prev);
                addCommand(exit);    
                break;
                
            case 5:
                
                color = app.palette[14];
                fillColor = app.palette[15];
                 
                addCommand(next);
                addCommand(prev);
                addCommand(exit);
                
                // A selectedIndex of -9 selects the pointer layout: the header grows by 50 pixels
                // to leave room for the pointer image and input box that paint draws, and Go and
                // Clear are added for entering a number.
                if (app.selectedIndex == -9) {
                    
                    yShift = (short) (barHeight - (barHeight/2) + 50);
                    scroll = barHeight + yShift + 2;
                    addCommand(go);
                    addCommand(clear);
                }
                
                break;
                
            case 6:
            case 7:
            case 8:
            case 9:
                
                // fillColor is left unchanged because paint for modes above 5 fills the head frame
                // with palette[13] instead.
                color = 0xd0d0ff;
                addCommand(go);
                addCommand(exit);
                addCommand(clear);
        }

        // render the header icon and the labels for the current mode
        app.renderer.height = app.renderer.lineSpacing;
	app.renderer.leftToRight = true;

	// This tests the local mode, so -1 and 15 have already been mapped to 0 and 1.
	if (mode > 5) {
            
            // Row 0 becomes the header icon; rows 1 to 4 become the labels for modes 6 to 9,
            // picked as buffer[mode - 5].
            final byte[][] buffer = { { 62, 90, 61, (byte) 224, 62,33,
                                                    (byte) 210, (byte) 210, (byte) 210 },
                                      
                { 71, 124, 83, 45,22, (byte) 224, 70, 106, 45,22, (byte) 224,
                  79, 106, 45,43, (byte) 224, 80, 98, 90, (byte) 224, 69,
                  106, 43, (byte) 224, 45, 38, (byte) 224, 61, 38, 45, 43, (byte) 224, 80,
                  124, 83, 81, 126, 88, (byte) 224, (byte) 198 },
                  
                { 71, 124, 83, 45,22, (byte) 224, 70, 106, 45,22, (byte) 224,
                  79, 106, 45,43, (byte) 224, 80, 98, 90, (byte) 224, 69,
                  106, 43, (byte) 224, 45, 38, (byte) 224, 61, 38, 45, 43, (byte) 224, 80,
                  124, 83, 81, 126, 88, (byte) 224, (byte) 198 },
                
                { 71, 124, 83, 45, 22, (byte) 224, 66, 91,15, (byte) 224, 79, 106,
                   45,43, (byte) 224, 80, 98, 90, (byte) 224, 69, 106, 43,
                   (byte) 224, 45, 38, (byte) 224, 61, 38, 45, 43, (byte) 224, 80, 124,
                   83, 81, 126, 88, (byte) 224, (byte) 198 },
                
                { 71, 124, 83, 45, 22, (byte) 224, 14, 81, 33, (byte) 224, 79, 106,
                   45,43, (byte) 224, 80, 98, 90, (byte) 224, 69,
                   106, 43, (byte) 224, 45, 38, (byte) 224, 61,
                   38, 45, 43, (byte) 224, 80, 124, 83, 81, 126, 88, (byte) 224, (byte) 198 }};
            
            //icon
            app.renderer.width = 50;
            // This is the palette entry paint uses for the head frame, so the icon background
            // matches the bar.
            app.renderer.background = app.palette[13];
            app.renderer.renderSpan(buffer[0], (short) 0, (short) buffer[0].length);
            // Each rendered result is taken from renderer.buffer right after its renderSpan call.
            iconImage = app.renderer.buffer;
            
            //label
            app.renderer.width = (short) (width - 10);
            app.renderer.background = (mode == 8 || mode == 9)?
                                          app.palette[17]:
                                          app.palette[18];
            
            app.renderer.renderSpan(buffer[mode - 5],
                                      (short) 0, (short) buffer[mode - 5].length);
            this.image = app.renderer.buffer;

        } else if (mode != 0) {

            // Picked as buffer[mode - 1], so modes 1 and 15 use row 0, mode 3 row 2, mode 4 row 3,
            // mode 5 row 4, and mode 5 in the pointer layout row 5.
            final byte[][] buffer = { {63, 126, 83, 59},
                                      {64, 83, 81, 126, 88},
                                      {69, 97, 83},
                                      {45, 38, 37, 125, 124, 83},
                                      {43, 45, 62, 83, 45, 22},
                                      {62, 90, 61, (byte) 224, 62,33} 
            };
            
            //label
            app.renderer.width = 40;
            app.renderer.background = color;
            
            // Only the local mode is bumped, so this.mode stays 5 and Go still opens a chapter.
            if (mode == 5 &&
                app.selectedIndex == -9) mode++;
            
            app.renderer.renderSpan(buffer[mode - 1],
                                      (short) 0, (short) buffer[mode - 1].length);
            this.labelImage = app.renderer.buffer;

            //pointer
            if (pointer == null) {

                final byte[] point = { 71, 124, 83, 45,22, (byte) 224, 70, 106, 45,22, (byte) 224, (byte) 198,
                                       (byte) 225 };

                app.renderer.width = (short) (width - 10);
                app.renderer.background = app.palette[18];
                app.renderer.renderSpan(point, (short) 0, (short) point.length);
                pointer = app.renderer.buffer;  
            }
        }
        repaint();
    }
    
    /**
     * Removing a command that was never added has no effect, so all nine can be removed whatever
     * the previous mode was.
     */
    private void clearCommands() {
        
        removeCommand(next);
        removeCommand(prev);
        removeCommand(mark);
        removeCommand(exit);
        removeCommand(ok);
        removeCommand(go);
        removeCommand(clear);
        removeCommand(find);
        removeCommand(active);
    }
    
    protected final void paint(Graphics g) {	
	// Room for three digits of the monospace font plus 10 pixels of padding.
	final int buttonWidth = font.charWidth('0') * 3 + 10;
        int x;
        
        g.setFont(font);
	// This color stays set and also fills the header area below the bar in the branch that has no
	// icon.
	g.setColor(((app.selectedIndex != -1) && (mode != -8))?
                                               0xffffff : app.palette[17]);
	g.fillRect(0, 0, width, height);
        
        if (mode > 5) {

            //draw icon & head frame
            g.setColor(app.palette[13]);
            g.fillRect(0,0, width, barHeight);
            g.drawImage(iconImage, width - 5, 1, Graphics.TOP | Graphics.RIGHT);
            
            //draw content frame
            g.drawImage(image, width - 5, scroll, Graphics.TOP | Graphics.RIGHT);
            
            // The input box sits 10 pixels below the bottom of the content image, so it scrolls
            // along with the content.
            x = scroll + image.getHeight();
            g.drawRect(width/2 -buttonWidth/2, x + 10, buttonWidth, font.getHeight() + 2);
            g.setColor(0);
            g.drawString(input.toString(), width/2, x + 11, Graphics.TOP | Graphics.HCENTER);            
            
        } else {          
                  
            //draw content image
            if (image != null)
                g.drawImage(image, width/2 + 3, scroll, Graphics.TOP | Graphics.HCENTER);
            
            //draw head frame
            g.fillRect(0, 0, width, barHeight + yShift + 2);
            // The content image was drawn before the header fill, so the header covers any part
            // scrolled up beneath it; the bar itself is then filled with fillColor.
            g.setColor(fillColor);
            g.fillRect(0,0, width, barHeight);
            g.setColor(0xffffff);
            
            //draw button & label
            if (mode == 0) {
                
                g.setColor(0xbbbbaa);
                g.drawImage(iconImage, 2, 1, Graphics.TOP | Graphics.LEFT);
                // The button starts 40 pixels left of the screen, so only its rounded right end
                // shows; the grey pass drawn one pixel lower and one pixel wider gives it a
                // shadow.
                g.fillRoundRect(-40, buttonY + 1, 91, barHeight, barHeight, barHeight);
                g.setColor(color);
                g.fillRoundRect(-40, buttonY, 90, barHeight, barHeight, barHeight);
                g.drawImage(labelImage, 10, buttonY + 1, Graphics.TOP | Graphics.HCENTER);
                
            } else {
                
                g.setColor(0xffffff);
                g.drawString("Pribeza", 5, 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xbbbbaa);
                // This mirrors the mode 0 button at the right edge, running past the screen so
                // only its rounded left end shows.
                g.fillRoundRect(width - 60, buttonY + 1, 99, barHeight, barHeight, barHeight);
                g.setColor(color);
                g.fillRoundRect(width - 60, buttonY, 100, barHeight, barHeight, barHeight);
                g.drawImage(labelImage, width - 30, buttonY + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        // The arrow shows while the image bottom is below the screen.
        if (image != null && image.getHeight() > (height - scroll))
            g.drawImage(downArrowImage, 1, height - 8, Graphics.TOP | Graphics.LEFT);
	
	// A scroll value below its start means the user has scrolled down, so the up arrow marks
	// content hidden above.
	if (scroll < (barHeight + yShift + 2))
            g.drawImage(upArrowImage, 1, barHeight + yShift + 2, Graphics.TOP | Graphics.LEFT);
        
        if (app.selectedIndex == -9) {
            
            //draw pointer frame           
            g.setColor(app.palette[13]);
            // Positioned by buttonY rather than yShift, so the frame and the input box 30 pixels
            // lower fall within the 50 extra header pixels that showPage adds for this layout.
            g.drawImage(pointer, width - 5,
                        barHeight + buttonY + 2, Graphics.TOP | Graphics.RIGHT);
            
            x = barHeight + buttonY + 2;
            g.drawRect(width/2 -buttonWidth/2, x + 20 + 10, buttonWidth, font.getHeight() + 2);
            g.setColor(0);
            g.drawString(input.toString(), width/2, x + 20 + 11, Graphics.TOP | Graphics.HCENTER);    
        }
    }
    
    protected final void keyPressed(final int key) {
        
        // Fire acts as Go, except from key 5, which still types a digit on devices that map it to
        // FIRE.
        if (getGameAction(key) == Canvas.FIRE && key != Canvas.KEY_NUM5) {
            
            commandAction(go, this);
            return;
        }
        
        switch (getGameAction(key)) {
            
            case Canvas.UP:
                
                // Each branch ignores the number key that maps to the same game action, so 2, 4, 6
                // and 8 only type digits; UP moves content back down one line at a time until
                // scroll returns to its start.
                if (key != Canvas.KEY_NUM2 && scroll < (barHeight + yShift + 2)) {
                                        
                    scroll += app.renderer.lineSpacing;                          
                }
                break;
                
            case Canvas.DOWN:
                
                // Example: with height 200, scroll 25 and image height 300, 300 > 175, so scroll
                // becomes 25 - 13 = 12 when lineSpacing is 13.
                if (key != Canvas.KEY_NUM8 && image.getHeight() > (height - scroll))                
                    scroll -= app.renderer.lineSpacing; 
                
                break;
                                
            case Canvas.LEFT:
                
                // Left and right paging by joystick works only in modes 0, 4, 5 and 6.
                if (key != Canvas.KEY_NUM4 && (mode == 0 ||
                                               mode == 5 ||
                                               mode == 4 ||
                                               mode == 6)) 
                    commandAction(prev, this);
                
                break;
                
            case Canvas.RIGHT:  
                
                if (key != Canvas.KEY_NUM6 && (mode == 0 ||
                                               mode == 5 ||
                                               mode == 4 ||
                                               mode == 6)) 
                    commandAction(next, this);
                
                break;
        }
        
        // Each digit key appends only while the buffer holds fewer than four characters.
        switch (key) {
            
            case Canvas.KEY_NUM0:
                if (input.length() < 4) input.append('0');
                break;
                
            case Canvas.KEY_NUM1:
                if (input.length() < 4) input.append('1');
                break;
                
            case Canvas.KEY_NUM2:
                if (input.length() < 4) input.append('2');
                break;
                
            case Canvas.KEY_NUM3:
                if (findKeyEnabled) commandAction(find, this);
                else if (input.length() < 4) input.append('3');
                break;
                
            case Canvas.KEY_NUM4:
                if (input.length() < 4) input.append('4');
                break;
                
            case Canvas.KEY_NUM5:
                if (input.length() < 4) input.append('5');
                break;
                
            case Canvas.KEY_NUM6:
                if (input.length() < 4) input.append('6');
                break;
                
            case Canvas.KEY_NUM7:
                if (input.length() < 4) input.append('7');
                break;
                
            case Canvas.KEY_NUM8:
                if (input.length() < 4) input.append('8');
                break;
                
            case Canvas.KEY_NUM9:
                if (input.length() < 4) input.append('9');
                break;
                
            // Key code -9, and any key whose name contains CLEAR or BACK_SPACE, drops the last
            // digit; an empty buffer is left as it is.
            case -9:
                
                if (input.length() > 0)
                    input.delete(input.length() - 1, input.length());
                
                break;
                
            default:
                
	        if (input.length() > 0 && (getKeyName(key).toUpperCase().indexOf("CLEAR") != -1 ||
                    getKeyName(key).toUpperCase().indexOf("BACK_SPACE") != -1))  
                    input.delete(input.length() - 1, input.length());
                
                break;
        }
        repaint();
    }
    
    public final void commandAction(Command command, Displayable d) {
        
        // Clear empties the digit buffer but keeps the current screen.
        if (command.equals(clear)) {
            
            input.delete(0, input.length());
            repaint();
            return;
        }
        
        if (command.equals(ok)) {
            
            // OK, Exit and Go all restore the unshifted yShift and clear selectedIndex, so the
            // pointer layout does not carry over to the next screen.
            yShift = (short) (barHeight - (barHeight/2));
            app.selectedIndex = -1;
            
            // OK returns to help only when returnCode is set and the mode is neither 1 nor 3.
            if (returnCode != 0 && mode != 3 &&
                             mode != 1) {
                
                app.showMenu(returnCode); 
                
            } else {
            
                app.state = 0;
                app.showState(null);
            }
            
            return;
        }
                
        if (command.equals(next)) { 
            
            // Next and Prev only set app.state to 1 or 2 and leave the move itself to
            // app.processState.
            app.state = 1;
            app.processState();
            return;
        }
        
        if (command.equals(prev)) {
            
            app.state = 2;
            app.processState();
            return;
        }
        
        if (command.equals(mark)) {
            
            // Releases the page images before the name form is shown.
            image = labelImage = iconImage = null;
            app.showNameForm();
            return;
        }
        
        if (command.equals(exit)) {
            
            app.selectedIndex = -1;
            yShift = (short) (barHeight - (barHeight/2));
            image = labelImage = iconImage = null;
            app.showMenu(returnCode);
            return;
        }
        
        if (command.equals(go)) {
            
            // An empty buffer makes Go do nothing; otherwise the buffer holds one to four digits,
            // so parseInt always succeeds.
            if (input.length() == 0) return;
      
            app.selectedIndex = -1;
            yShift = (short) (barHeight - (barHeight/2));
            
            // This tests this.mode, so mode 5 in the pointer layout also lands here; typing 1 then
            // 2 opens chapter 12.
            if (mode == 5) {
                
                app.openChapterNumber((byte) Integer.parseInt(input.toString()));
                input.delete(0, input.length());
                return;
            }
            
            if (mode == 9) {
                
                app.loadVerse((short) Integer.parseInt(input.toString()));
                input.delete(0, input.length());
                return;
            }
            
            // In modes 6 and 7, and in any other mode, Go only resets the layout and leaves the
            // digits in place.
            if (mode == 8) {
                
                app.openPart((byte) Integer.parseInt(input.toString()));
                input.delete(0, input.length());
            }
            
            return;
        }
        
        if (command.equals(find)) {
            
            app.findNext();
            return;
        }
        
        if (command.equals(active)) {
            
            app.state = 14;
            app.showMessage();
        }
    }
    
    protected final void pointerPressed(int x, int y) {
        
        // Only taps in the left 16-pixel strip, where the arrows are drawn, scroll the content;
        // other taps are ignored.
        if (x < 16) {
                        
            // The threshold is the bottom of a label-height band centered on the screen, so height
            // 200 and label height 15 give 185/2 + 15 = 107; taps below it scroll down and others
            // scroll up, with the same limits as the arrow keys.
            if (y > (height - labelImage.getHeight())/2 + labelImage.getHeight()) {
                
                if (image.getHeight() > (height - scroll))
                    scroll -= app.renderer.lineSpacing; 
                
            } else if (scroll < (barHeight + yShift + 2))
                    
                    scroll += app.renderer.lineSpacing;
            
            repaint();
        }
    } 
}
