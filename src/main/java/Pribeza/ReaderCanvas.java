/*
 * Shows a wrap-around menu as rows rendered to images through app.renderer: a header, titles from
 * two items before to two after the selection, and bodies of the previous, current and next items.
 * setMenu stores a level and its items, restores that level's saved cursor and calls layoutItems;
 * paint draws each non-null image at its current y field. Keys and taps only raise a scroll flag,
 * which the thread started by showNotify turns into a frame-by-frame slide before moving
 * selection. commandAction clears the images and running, then dispatches to app by level and by
 * the top-level cursor in savedSelections[0].
 */
package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas implements Runnable
                                                         , CommandListener {
    
    AppNavigator app = null;
    Command selectCommand;
    Command backCommand;
    Command exitCommand;
    Command deleteCommand; 
    /**
     * Copied from app once in the constructor; layout, painting and tap hit-testing use these
     * rather than getWidth or getHeight.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Pixels per animation frame: 4 for the main frames, then bodyHeight % 4 for one last frame.
     */
    int scrollStep;
    /**
     * frameCount is the planned number of 4 px frames in one slide; frameIndex counts them up from
     * 0.
     */
    int frameCount;
    int frameIndex;
    /**
     * Row images rebuilt by layoutItems; a null image is not drawn, which is the state whenever
     * items is empty or commandAction has run.
     */
    Image prevTitle;
    Image currentTitle;
    Image nextTitle;
    Image headerImage; 
    Image currentBody;
    Image arrowLeft;
    Image arrowRight;
    Image secondNextTitle;
    Image nextBody;
    Image prevBody;
    Image secondPrevTitle;
    /**
     * Top y of each row; layoutItems sets the resting slots and run shifts them during a slide,
     * while secondPrevTitle always sits at 24.
     */
    short currentTitleY;
    short currentBodyY;
    short nextTitleY;
    short nextBodyY;
    short secondNextTitleY;
    /**
     * Height of each body box, canvasHeight - 94, so at rest the header, previous title, current
     * title, current body and next title fit on screen.
     */
    short bodyHeight;
    short prevBodyY;
    short prevTitleY;
    /**
     * Index of the centered item; it must stay below items.length, and run wraps it modulo
     * items.length after each slide.
     */
    short selection = 0;
    short selectionOffset = 0;
    /**
     * One cursor kept per level; the level 1 and level 2 branches of commandAction read index 0 to
     * learn which top-level entry led there.
     */
    short[]  savedSelections;
    byte frameDelay;
    byte level;
    /**
     * One byte array per entry; layoutItems splits each into title and body by its byte 0.
     */
    byte[][] items; 
    /**
     * Raised by keyPressed (DOWN sets scrollUpRequested because the rows move up, UP sets
     * scrollDownRequested) and cleared by run as it starts that slide.
     */
    boolean scrollUpRequested = false;
    /**
     * True from the start of a slide until its last frame; the key and pointer handlers return at
     * once while it is set.
     */
    boolean animating = false;
    /**
     * Loop condition for run; showNotify sets it and commandAction clears it.
     */
    boolean running = false;
    boolean scrollDownRequested = false;
    Thread thread = null;
    
    /**
     * levels sets how many menu levels keep a saved cursor; every level later passed to setMenu
     * must be below it.
     */
    ReaderCanvas(AppNavigator app, byte levels) {
        
        super();
        this.app = app;
        
        this.selectCommand = new Command("Select",Command.ITEM,1);
        this.backCommand = new Command("Back",Command.BACK,1);
        this.exitCommand = new Command("Exit",Command.EXIT,0);
        this.deleteCommand = new Command("Delete",Command.CANCEL,1); 
        this.canvasWidth = app.screenWidth;
        this.canvasHeight = app.screenHeight;
        // Sized by levels, so setMenu and commandAction index it by level without ever growing it.
        this.savedSelections = new short[levels];
        
        for(byte i=0; i<levels; i++) {
            this.savedSelections[i] = 0;
        }

        // The canvas is its own listener, which lets keyPressed and pointerPressed call
        // commandAction with selectCommand directly.
        this.setCommandListener(this);
        this.addCommand(selectCommand);
       
        try {
           
            // Each arrow is read with a single read call into a 170-byte buffer; if either load
            // throws, both arrow fields end up null.
            InputStream inputstream =
                    getClass().getResourceAsStream("Left.png");
            byte[] leftArrowData = new byte[170];
            inputstream.read(leftArrowData);
            inputstream.close();
            arrowLeft = Image.createImage(leftArrowData,0,leftArrowData.length);
         
            inputstream =
                    getClass().getResourceAsStream("Right.png");
            byte[] rightArrowData = new byte[170];
            inputstream.read(rightArrowData);
            inputstream.close();
            arrowRight = Image.createImage(rightArrowData,0,rightArrowData.length);
          
        } catch(Exception exception) {
            arrowRight = null;
            arrowLeft = null;
        }
        
    }
    
    /**
     * Drops the level-dependent commands so setMenu can add only the ones for the new level;
     * selectCommand stays attached from the constructor.
     */
    private void removeCommands() {
        
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.deleteCommand);

    }
    
    /**
     * Puts every row back in its resting slot and renders the seven row images around selection.
     * Adding items.length before each modulo keeps indices non-negative: with 3 items and
     * selection 0, secondPrevIndex is (0 + 3 - 2) % 3 = 1 and prevIndex is 2. With one or two
     * items, several rows show the same entry. run calls this before each slide because the slide
     * moves the y fields away from these slots.
     */
    private void layoutItems() {
        
        // A title is 22 px tall and each body box starts 21 px below its title, so the box's top
        // border shares the title's last pixel row.
        this.prevTitleY = 24;
        this.prevBodyY = (short)(this.prevTitleY + 22 - 1);
        this.currentTitleY = 48;
        this.currentBodyY = (short)(this.currentTitleY + 22 - 1);
        
        // With canvasHeight 208: nextTitleY 186, nextBodyY 207, bodyHeight 114, secondNextTitleY
        // 207 + 114 + 3 = 324, which stays off screen until a scroll brings it in.
        this.nextTitleY = (short)(this.canvasHeight - 22);
        this.nextBodyY = (short)(this.canvasHeight - 1);
        this.bodyHeight = (short)(this.canvasHeight - 94);
        this.secondNextTitleY = (short)(this.nextBodyY + this.bodyHeight + 3);
        short selected = this.selection;
        
        this.prevBody = null;
        this.nextBody = null;
        this.secondNextTitle = null;
        this.secondPrevTitle = null; 
        this.nextTitle = null;
        this.prevTitle = null;
        this.currentTitle = null;
        this.currentBody = null;
        int bodyIndex = 0;

        
        // setMenu renders a title with (0, title.length), so the last two renderSpan arguments are
        // start and count. The body is then bytes items[selected][0]+1 to the end, the title is
        // bytes 1..items[selected][0], and a byte 0 of zero makes both use the whole tail.
        if(this.items.length > 0) {
            short currentBodyStart = (this.items[selected][0] == 0)?(short)1:(short)(this.items[selected][0] + 1);
            app.renderer.leftToRight = true;
            short currentBodyLength = (short)(this.items[selected].length - this.items[selected][0] - 1);
            app.renderer.width = (short)(this.canvasWidth - 12);
            // One pixel shorter than the box that paint draws with drawRect at height bodyHeight,
            // so the image drawn at y + 1 stays inside the border.
            app.renderer.height = (short)(this.bodyHeight - 1);
            app.renderer.background = 14020599;
            app.renderer.clipToHeight = true;
            app.renderer.renderSpan(this.items[selected], currentBodyStart, currentBodyLength);
            app.renderer.clipToHeight = false;
            // Each image is taken from renderer.buffer right after its renderSpan, before the
            // renderer is set up for the next one.
            this.currentBody = app.renderer.buffer;
        }
        
        if(this.items.length > 0) {
            // Titles are 32 px narrower to leave room for arrowLeft at x 5 and for arrowRight
            // placed just past the title, which is drawn from x 16.
            app.renderer.width = (short)(this.canvasWidth - 32);
            app.renderer.height = 22;
            app.renderer.background = 5596927;
            app.renderer.clipToHeight = true;
            
            int secondPrevIndex = (selected + this.items.length - 2) % this.items.length;
            // A byte 0 of zero makes the title every byte after byte 0; otherwise byte 0 is the
            // title length.
            short secondPrevLength = (this.items[secondPrevIndex][0] == 0)?(short)(this.items[secondPrevIndex].length - 1):(short)this.items[secondPrevIndex][0];
            app.renderer.renderSpan(this.items[secondPrevIndex], (short)1, secondPrevLength);
            this.secondPrevTitle = app.renderer.buffer;
            
            int prevIndex = (selected + this.items.length - 1) % this.items.length;
            short prevLength = (this.items[prevIndex][0] == 0)?(short)(this.items[prevIndex].length - 1):(short)this.items[prevIndex][0];
            app.renderer.renderSpan(this.items[prevIndex], (short)1, prevLength);
            this.prevTitle = app.renderer.buffer;
            
            int currentIndex = (selected + this.items.length) % this.items.length;
            short currentLength = (this.items[currentIndex][0] == 0)?(short)(this.items[currentIndex].length - 1):(short)this.items[currentIndex][0];
            
            
            app.renderer.renderSpan(this.items[currentIndex], (short)1, currentLength);
            this.currentTitle = app.renderer.buffer;
            
            int nextIndex = (selected + this.items.length + 1) % this.items.length;
            short nextLength = (this.items[nextIndex][0] == 0)?(short)(this.items[nextIndex].length - 1):(short)this.items[nextIndex][0];
            app.renderer.renderSpan(this.items[nextIndex], (short)1, nextLength);
            this.nextTitle = app.renderer.buffer;
            
            int secondNextIndex = (selected + this.items.length + 2) % this.items.length;
            short secondNextLength = (this.items[secondNextIndex][0] == 0)?(short)(this.items[secondNextIndex].length - 1):(short)this.items[secondNextIndex][0];
            app.renderer.renderSpan(this.items[secondNextIndex], (short)1, secondNextLength);
            this.secondNextTitle = app.renderer.buffer;
            
            // nextBody gets the body of selection+1 and prevBody the body of
            // selection-1, so either scroll direction has its incoming body ready.
            bodyIndex = (selected + this.items.length + 1) % this.items.length;
            
            short nextBodyLength = (short)(this.items[bodyIndex].length - this.items[bodyIndex][0] - 1);
            short nextBodyStart = (this.items[bodyIndex][0] == 0)?(short)1:(short)(this.items[bodyIndex][0] + 1);
            app.renderer.width = (short)(this.canvasWidth - 12);
            app.renderer.height = (short)(this.bodyHeight - 1);
            app.renderer.background = 14020599;
            app.renderer.renderSpan(this.items[bodyIndex], nextBodyStart, nextBodyLength);
            this.nextBody = app.renderer.buffer;
            bodyIndex = (selected - 1 + this.items.length) % this.items.length;
            
            short prevBodyLength = (short)(this.items[bodyIndex].length - this.items[bodyIndex][0] - 1);
            short prevBodyStart = (this.items[bodyIndex][0] == 0)?(short)1:(short)(this.items[bodyIndex][0] + 1);
            app.renderer.renderSpan(this.items[bodyIndex], prevBodyStart, prevBodyLength);
            this.prevBody = app.renderer.buffer;
            // clipToHeight stayed true for all seven renders above and is cleared only here.
            app.renderer.clipToHeight = false;
        }
        
    }
    
    /**
     * Replaces the list: puts Exit at level 0 or Back at other levels, adds Delete when deletable,
     * restores the cursor saved for level, renders title as the header and lays out the rows.
     * level must be below the constructor's levels, and the saved cursor must be below
     * items.length whenever items is not empty. An empty items leaves only the header drawn.
     */
    final void setMenu(byte level, byte[][] items, byte[] title, boolean deletable) { 
        
        this.level = level;
        this.items = null;
        this.headerImage = null;
        this.items = items;
        this.prevBody = null;
        this.nextBody = null;
        this.secondNextTitle = null;
        this.secondPrevTitle = null; 
        this.nextTitle = null;
        this.prevTitle = null;
        this.currentTitle = null;
        this.currentBody = null;
        this.removeCommands();
        
        if(level == 0) {
            this.addCommand(exitCommand);
        } else {
            this.addCommand(backCommand);
        }
        
        if(deletable) {
            this.addCommand(deleteCommand);
        }
        
        // commandAction saves the cursor before leaving a level, so coming back to that level
        // selects the last chosen item again.
        this.selection = this.savedSelections[level]; 
        app.renderer.leftToRight = true;
        app.renderer.width = (short)this.canvasWidth;
        app.renderer.height = 22;
        // The header text is indented by originX 5, which goes back to 0 before layoutItems
        // renders the rows.
        app.renderer.originX = 5;
        app.renderer.background = 11173177;
        app.renderer.clipToHeight = true;
        app.renderer.renderSpan(title,(short)0,(short)title.length);
        app.renderer.clipToHeight = false;
        app.renderer.originX = 0;
        this.headerImage = app.renderer.buffer;
        this.layoutItems();
        this.repaint();
        
    }
    
    /**
     * Fills the background, then draws from the header downward in this order, so during a slide a
     * lower row covers the one above it where they overlap. A row whose image is null is skipped.
     */
    protected final void paint(Graphics g) {
        
        g.setColor(16770731);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);       
        
        if(this.headerImage != null) {
            g.drawImage(this.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        
        // secondPrevTitle sits fixed at y 24 under prevTitle and shows only when prevTitleY slides
        // down. The blank box at 45 is a backdrop uncovered when prevBodyY slides down.
        if(this.secondPrevTitle != null) {
            g.drawImage(this.secondPrevTitle, 16, 24, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,24,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.prevTitle.getWidth()+16, 24, Graphics.TOP|Graphics.LEFT);
            g.setColor(5596927);
            g.drawRect(5,45,this.canvasWidth-10-1,this.bodyHeight);
            g.setColor(14020599);
            g.fillRect(6,46,this.canvasWidth-12,this.bodyHeight-2);
        }
        
        if(this.prevTitle != null) {
            g.drawImage(this.prevTitle, 16, prevTitleY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,prevTitleY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.prevTitle.getWidth()+16, prevTitleY, Graphics.TOP|Graphics.LEFT);
        }
        
        // At rest prevBody sits at 45, behind the current title and body drawn after it; a
        // downward slide uncovers it as it moves to 69.
        if(this.prevBody != null) {
            g.setColor(5596927);
            g.drawRect(5,prevBodyY,this.canvasWidth-10-1,this.bodyHeight);
            g.drawImage(this.prevBody, 6, prevBodyY+1, Graphics.TOP|Graphics.LEFT);
        }
        
        if(this.currentTitle != null) {
            g.drawImage(this.currentTitle, 16, currentTitleY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,currentTitleY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.currentTitle.getWidth()+16, currentTitleY, Graphics.TOP|Graphics.LEFT);
        }
        
        if(this.currentBody != null) {
            g.setColor(5596927);
            g.drawRect(5,currentBodyY,this.canvasWidth-10-1,this.bodyHeight);
            g.drawImage(this.currentBody, 6, this.currentBodyY+1, Graphics.TOP|Graphics.LEFT); 
        }
        
        if(this.nextTitle != null) {
            g.drawImage(this.nextTitle, 16, nextTitleY, Graphics.TOP|Graphics.LEFT);
            
            g.drawImage(this.arrowLeft,5,nextTitleY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.nextTitle.getWidth()+16,nextTitleY, Graphics.TOP|Graphics.LEFT);
        }
        
        // Rows starting below the screen are skipped. At rest nextBodyY is canvasHeight - 1, so
        // only the top line of its box shows.
        if(this.nextBody != null && nextBodyY < this.canvasHeight) {
            g.setColor(5596927);
            g.drawRect(5,nextBodyY,this.canvasWidth-10-1,this.bodyHeight);
            g.drawImage(this.nextBody, 6, nextBodyY+1, Graphics.TOP|Graphics.LEFT); 
        }
        
        // At rest secondNextTitleY is below the screen (324 with canvasHeight 208), so this row
        // appears only late in an upward slide.
        if(this.secondNextTitle != null && secondNextTitleY < this.canvasHeight) {
            g.drawImage(this.secondNextTitle, 16, secondNextTitleY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,secondNextTitleY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.secondNextTitle.getWidth()+16, secondNextTitleY, Graphics.TOP|Graphics.LEFT);
        }

    }
    
    /**
     * Keys are dropped during a slide and when the list is empty. The scroll flags are picked up
     * only by run, so a press may wait for its next poll; FIRE goes straight to commandAction as
     * Select.
     */
    protected final void keyPressed(int keyCode) {

        if(this.animating) {
            return;
        }
        
        if(this.items.length > 0) {
        
            switch(this.getGameAction(keyCode)) {

                case Canvas.DOWN: {
                    scrollUpRequested = !this.animating;
                    return;
                }
                case Canvas.UP: {
                    scrollDownRequested = !this.animating;
                    return;
                }
                case Canvas.FIRE:{
                    this.commandAction(this.selectCommand,this);
                    return;
                }
            }
        } 
    }

    /**
     * A held UP or DOWN repeats through keyPressed, which ignores repeats while a slide runs, so
     * another slide is requested only once the current one ends; other held keys do nothing.
     */
    protected final void keyRepeated(int keyCode) {
        
        if(this.animating) {
            return;
        }
        switch(this.getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:{
                this.keyPressed(keyCode);
                return;
            }
        }
    }
    
    /**
     * Maps a tap by its y band. With x > 5, y 23 to 43 (the previous title row) acts as UP, y
     * above canvasHeight - 22 (the next title row) acts as DOWN, and y 47 to canvasHeight - 25
     * selects; taps in the gaps between bands do nothing. Taps at x 0 to 5 with y 24 to
     * canvasHeight - 2 go to pointerDragged.
     */
    protected final void pointerPressed(int x, int y) {
        if(this.animating) {
            return;
        }
        if(x > 5) {
            if(y > 22 && y < 44) {
                this.keyPressed(getKeyCode(UP));
                return;
            }
        
            if(y > this.canvasHeight-22) {
              this.keyPressed(getKeyCode(DOWN));
              return;
            }

            if(y > 46 && y < this.canvasHeight-22-2) {
              commandAction(this.selectCommand,this);
              return;
            }
        } else {
            if(y > 23 && y < this.canvasHeight-1) {
                this.pointerDragged(x,y);
            }
        }
        
        
    }
    
    /**
     * Every command first drops items and the row images and clears running and thread, so the
     * animation loop exits at its next check and only showNotify starts a new one. The rest of the
     * method dispatches by command, then by level and cursor.
     */
    public final void commandAction(Command command, Displayable displayable) {
        
        this.running = false;
        this.items = null;
        this.prevBody = null;
        this.nextBody = null;
        this.secondNextTitle = null;
        this.secondPrevTitle = null; 
        this.nextTitle = null;
        this.prevTitle = null;
        this.currentTitle = null;
        this.currentBody = null;
        this.thread = null;
        System.gc();
        
        if(command.equals(this.selectCommand)) {
            
            // Saved before dispatch, so setMenu restores it on return and the level 1 and level 2
            // branches can read savedSelections[0] as the top-level choice.
            this.savedSelections[this.level] = this.selection;
            
            if(this.level == 0) {
                
                // Top-level entries 0 to 8 each map to one app call. Entries 0 to 6 first set
                // pageCanvas.returnCode to 0, while entries 7 and 8 leave it unchanged.
                switch(this.selection) { 
                    
                    case 0: {

                        app.pageCanvas.returnCode = 0;
                        app.state = 0;
                        app.selectedIndex = -1;
                        app.processState();
                        
                        break;
                    }
                    case 1: {
                        app.pageCanvas.returnCode = 0;
                        app.showMenu((byte)1);
                        break;
                    }
                    case 2: {
                        app.pageCanvas.returnCode = 0;
                        app.showBookmarks();
                        break;
                    }
                    
                    case 3: {
                        app.pageCanvas.returnCode = 0;
                        app.state = 13;
                        app.showState(null);
                        break;
                    }
                    case 4: {
                        app.pageCanvas.returnCode = 0;
                        app.showMenu((byte)4);
                        break;
                    }
                    case 5: {
                        app.pageCanvas.returnCode = 0;
                        app.openSection((byte)3);
                        break;
                    }
                    case 6: {
                        app.pageCanvas.returnCode = 0;
                        app.openSection((byte)7);
                        break;
                    }
                    case 7: {
                        app.showMenu((byte)2);
                        break;
                    }
                    case 8: {
                        app.quit();
                        break;
                    }
                                    
                }
                    
            } else if (this.level == 1) {
               
               // At level 1, the entry chosen at level 0 decides what selection means.
               if(this.savedSelections[0] == 0) {
 
                   // returnCode is set before each app call and depends on the top-level entry: 4
                   // for entries 0 and 4, 1 for entry 1, 0 for entry 2 and 2 for entry 7.
                   app.pageCanvas.returnCode = 4;
                   
                   app.setSelection((byte)selection);
                           
                   app.state = 3;
                   app.selectedIndex = -1;
                   app.processState();
                    
               } else if(this.savedSelections[0] == 1) {
                    app.setSelection(selection);
                    app.pageCanvas.returnCode = 1;
                    // level is 1 here, so selection goes back to the level 0 cursor before
                    // processState runs.
                    this.selection = this.savedSelections[level-1];

                    app.state = 3;
                    app.selectedIndex = -1;
                    app.processState();
                } else if(this.savedSelections[0] == 4) {
                   
                    
                   // Items 0 and 1 both open section 10. From item 2 on, state is selection + 7,
                   // so item 3 gives state 10.
                   if(this.selection < 2) {
                       app.pageCanvas.returnCode = 4;
                       app.openSection((byte)10);
                   } else {
                       app.pageCanvas.returnCode = 4;
                       app.state = this.selection+7;
                       
                       app.showState(null);
                       
                   }
                           
               } else if(this.savedSelections[0] == 2) {
                   
                   app.pageCanvas.returnCode = 0;
                   app.openBookmark((byte)selection);
                   
               } else if(this.savedSelections[0] == 7) {
                  
                   // Items 0 to 4 each open one section with returnCode 2; any other index does
                   // nothing.
                   switch(this.selection) {
                       case 0:{
                            app.pageCanvas.returnCode = 2;
                            app.openSection((byte)6);
                            break;
                       }
                       case 1: {
                            app.pageCanvas.returnCode = 2;
                            app.openSection((byte)4);
                           break;
                       }
                       case 2: {
                            app.pageCanvas.returnCode = 2;
                            app.openSection((byte)5);
                            break;
                       }
                       case 3: {
                            app.pageCanvas.returnCode = 2;
                            app.openSection((byte)8);
                            break;
                       }
                       case 4: {
                           app.pageCanvas.returnCode = 2;
                            app.openSection((byte)9);
                           
                       }
                   }
               }
               
            } else if(this.level == 2) {
            
                app.pageCanvas.returnCode = 3;
                int[] chapterOrder = {(537)};
                if(this.savedSelections[0] == 1) {
                  
                    app.setSelection(chapterOrder[selectionOffset]+this.selection);
                    
                } else {
                    app.setSelection(chapterOrder[selectionOffset+30]+this.selection);
                }
                
                // Returns to the level 1 cursor before processState, as the level 1 path for
                // top-level entry 1 does.
                this.selection = this.savedSelections[level-1];
                app.state = 0;
                app.selectedIndex = -1;
                app.processState();
                
            
            }
                    
        } else if(command.equals(this.backCommand)) { 

            // Back is added only when level is not 0, so level - 1 always names a real entry.
            // Clearing this level's cursor makes the next visit start at item 0.
            this.savedSelections[this.level] = 0;
            this.selection = this.savedSelections[this.level-1];
            this.savedSelections[this.level] = 0;

            // Level 2 returns through showMenu(1), the same call top-level entry 1 makes.
            if(this.level == 2) {
                app.showMenu((byte)1);
                return;
            } else {
                app.showMenu((byte)0);
            }
            
        } else if(command.equals(this.deleteCommand)) { 
            
            // Delete passes the current cursor to app.deleteBookmark.
            app.deleteBookmark((byte)selection);
            
        } else if(command.equals(this.exitCommand)) { 
                
            app.quit();
           
        }
   
    }
    
    /**
     * Animation thread. It polls every 500 ms, so a key can wait up to half a second before
     * anything moves. Each pass re-lays out from the base slots, slides rows by bodyHeight + 24
     * px, then changes selection. Any exception ends the thread until showNotify starts another.
     */
    public final void run() {
         
        try {

            // A thread that showNotify has replaced ends here, so only one moves the rows.
            while(running && this.thread == Thread.currentThread()) {

                if(!(this.scrollUpRequested || this.scrollDownRequested)) {
                    
                    Thread.sleep(500);
                    
                    continue;
                }
                
                // With bodyHeight 114: frameCount is 6 + 28 = 34 frames of 4 px (136 px), plus a
                // final 114 % 4 = 2 px, for 138 = bodyHeight + 24 in all. That carries nextTitleY
                // 186 → 48 (currentTitleY's slot), nextBodyY 207 → 69 and secondNextTitleY 324 →
                // 186, so the last frame matches the layout one row on.
                this.scrollStep = 4;
                this.frameCount = 6+(this.bodyHeight/this.scrollStep);
                this.frameIndex = 0;
                // Set before layoutItems and the frames, so keys and taps stay ignored for the
                // whole slide.
                this.animating = true;
                
                if (this.scrollUpRequested) {
                    
                    this.scrollUpRequested = false;

                    this.layoutItems();

                    // slide the items up by one item, then advance the selection
                    while (this.animating) {

                        // Only the first 6 frames move the current row, 24 px in all, so it stops
                        // at title 24 and body 45 (the previous row's slots) while the rows below
                        // keep moving.
                        if (this.frameIndex < 6) {
                            this.currentTitleY -= this.scrollStep;
                            this.currentBodyY -= this.scrollStep;
                        }
                        this.nextTitleY -= this.scrollStep;
                        this.nextBodyY -= this.scrollStep;
                        this.secondNextTitleY -= this.scrollStep;

                        this.repaint();

                        // Frames alternate 5 and 6 ms by the parity of frameIndex; the 15 ms cap
                        // never changes these values.
                        this.frameDelay = (byte)(5 + this.frameIndex % 2);
                        Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);

                        this.frameIndex = this.frameIndex + 1;

                        if (this.frameIndex == this.frameCount) {

                            // Covers the pixels the 4 px steps leave over; it is 0 when bodyHeight
                            // is a multiple of 4.
                            this.scrollStep = this.bodyHeight % this.scrollStep;
                            
                            // With a zero remainder no extra frame is drawn, and the slide ends
                            // after frameCount frames.
                            if(this.scrollStep > 0) {
                                this.nextTitleY -= this.scrollStep;
                                this.nextBodyY -= this.scrollStep;
                                this.secondNextTitleY -= this.scrollStep;
                                this.repaint();
                                this.frameDelay = (byte)(5 + this.frameIndex % 2);
                                Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);
                            }
                            
                            this.animating = false;

                        }
                    }

                    // The next item becomes the selection, wrapping at the end: with 5 items, 4
                    // becomes (4 + 5 + 1) % 5 = 0. The slid images already match that layout, so
                    // nothing is re-rendered until the next slide.
                    this.selection = (short)((this.selection + this.items.length + 1) % this.items.length);
                    continue;
                }

                if (this.scrollDownRequested) {
                    
                    this.scrollDownRequested = false;
                    
                    this.layoutItems();

                    // slide the items down by one item, then step the selection back
                    while (this.animating) {

                        // Mirror of the upward pass. The upper pair moves 24 px into the middle
                        // slots, while the middle and lower rows travel bodyHeight + 24, e.g.
                        // currentTitleY 48 → 186 with bodyHeight 114.
                        if (this.frameIndex < 6) {
                            this.prevTitleY += this.scrollStep;
                            this.prevBodyY += this.scrollStep;
                        }
                        
                        this.currentTitleY += this.scrollStep;
                        this.currentBodyY += this.scrollStep;
                        this.nextTitleY += this.scrollStep;
                        this.nextBodyY += this.scrollStep;
                        this.secondNextTitleY += this.scrollStep;

                        this.repaint();

                        this.frameDelay = (byte)(5 + this.frameIndex % 2);
                        Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);

                        this.frameIndex = this.frameIndex + 1;

                        if (this.frameIndex == this.frameCount) {

                            this.scrollStep = this.bodyHeight % this.scrollStep;
                            if(this.scrollStep > 0) {
                                
                                this.currentTitleY += this.scrollStep;
                                this.currentBodyY += this.scrollStep;
                                this.nextTitleY += this.scrollStep;
                                this.nextBodyY += this.scrollStep;
                                this.secondNextTitleY += this.scrollStep;
                                this.repaint();

                                this.frameDelay = (byte)(5 + this.frameIndex % 2);
                                Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);
                            }
                            
                            this.animating = false;

                        }
                    }

                    // The previous item becomes the selection: with 5 items, 0 becomes (0 + 5 - 1)
                    // % 5 = 4.
                    this.selection = (short)((this.selection + this.items.length - 1) % this.items.length);
                }
            }

        } catch(Exception exception) {

            exception.printStackTrace();
            System.out.println("exception");
            return;

        }
        
        }

        /**
         * Starts a new animation thread each time the canvas is shown; the thread it replaces, like
         * one whose running commandAction cleared, ends at its next loop check.
         */
        protected final void showNotify() {

            // running is set before start so the new thread passes its first loop check, even if
            // commandAction had cleared the flag.
            this.running = true;
            this.thread = new Thread(this); 
            this.thread.start();
            
        }
     
}
