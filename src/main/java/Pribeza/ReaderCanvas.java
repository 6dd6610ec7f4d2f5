package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling menu with five title rows and three body boxes. A background thread animates one-row
 * moves, and paint draws rows at whatever positions that thread has left. Each item is a byte
 * array whose byte 0 splits a title span from a body span.
 */
public final class ReaderCanvas extends Canvas implements Runnable
                                                         , CommandListener {
    
    AppNavigator game = null;
    Command selectCommand;
    Command backCommand;
    Command exitCommand;
    Command deleteCommand; 
    int canvasWidth;
    int canvasHeight;
    int scrollStep;
    int frameCount;
    int frameIndex;
    Image upperItem;
    Image middleItem;
    Image lowerItem;
    Image headerImage; 
    Image selectedItem;
    Image arrowLeft;
    Image arrowRight;
    Image belowLowerItem;
    Image belowUpperItem;
    Image highlightedItem;
    Image aboveUpperItem;
    short middleY;
    short middleBarY;
    short lowerY;
    short belowLowerY;
    short belowUpperY;
    short itemHeight;
    short highlightedY;
    short upperY;
    short selection = 0;
    short selectionOffset = 0;
    short[]  savedSelections;
    byte frameDelay;
    byte level;
    byte[][] items; 
    boolean scrollUpRequested = false;
    boolean animating = false;
    boolean running = false;
    boolean scrollDownRequested = false;
    Thread thread = null;
    
    /**
     * k sets how many menu levels keep a saved cursor; every level later passed to setMenu must be
     * below k.
     */
    ReaderCanvas(AppNavigator game, byte k) {
        
        super();
        this.game = game;
        
        this.selectCommand = new Command("Select",Command.ITEM,1);
        this.backCommand = new Command("Back",Command.BACK,1);
        this.exitCommand = new Command("Exit",Command.EXIT,0);
        this.deleteCommand = new Command("Delete",Command.CANCEL,1); 
        this.canvasWidth = game.screenWidth;
        this.canvasHeight = game.screenHeight;
        this.savedSelections = new short[k];
        
        for(byte i=0; i<k; i++) {
            this.savedSelections[i] = 0;
        }

        this.setCommandListener(this);
        this.addCommand(selectCommand);
       
        try {
           
            // A failure loading either arrow leaves both arrows null.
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
     * selectCommand is not removed here, so it stays across setMenu calls while the
     * level-dependent commands are swapped.
     */
    private void removeCommands() {
        
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.deleteCommand);

    }
    
    /**
     * Resets every row to its base slot and re-renders the rows around selection, which must lie
     * in [0, items.length). Fixed slots: title rows at 24 and 48, body boxes at 45 and 69.
     */
    private void layoutItems() {
        
        this.upperY = 24;
        this.highlightedY = (short)(this.upperY + 22 - 1);
        this.middleY = 48;
        this.middleBarY = (short)(this.middleY + 22 - 1);
        
        // With canvasHeight 208: lowerY 186, belowLowerY 207, itemHeight 114, belowUpperY 207 +
        // 114 + 3 = 324, which stays off screen until a scroll brings it in.
        this.lowerY = (short)(this.canvasHeight - 22);
        this.belowLowerY = (short)(this.canvasHeight - 1);
        this.itemHeight = (short)(this.canvasHeight - 94);
        this.belowUpperY = (short)(this.belowLowerY + this.itemHeight + 3);
        short n = this.selection;
        
        this.highlightedItem = null;
        this.belowUpperItem = null;
        this.belowLowerItem = null;
        this.aboveUpperItem = null; 
        this.lowerItem = null;
        this.upperItem = null;
        this.middleItem = null;
        this.selectedItem = null;
        int n2 = 0;

        
        // setMenu renders a title with (0, title.length), so the last two renderSpan arguments are
        // start and count. The body is then bytes items[n][0]+1 to the end, the title is bytes
        // 1..items[n][0], and a byte 0 of zero makes both use the whole tail.
        if(this.items.length > 0) {
            short n7 = (this.items[n][0] == 0)?(short)1:(short)(this.items[n][0] + 1);
            game.renderer.leftToRight = true;
            short n8 = (short)(this.items[n].length - this.items[n][0] - 1);
            game.renderer.width = (short)(this.canvasWidth - 12);
            game.renderer.height = (short)(this.itemHeight - 1);
            game.renderer.background = 14020599;
            game.renderer.inCloseParen = true;
            game.renderer.renderSpan(this.items[n], n7, n8);
            game.renderer.inCloseParen = false;
            // renderer.buffer is read right after each renderSpan and before the next render call,
            // so each capture must follow its own call.
            this.selectedItem = game.renderer.buffer;
        }
        
        if(this.items.length > 0) {
            game.renderer.width = (short)(this.canvasWidth - 32);
            game.renderer.height = 22;
            game.renderer.background = 5596927;
            game.renderer.inCloseParen = true;
            
            // Title rows cover selection-2 to selection+2. Adding items.length before % keeps the
            // dividend non-negative once there are two or more items; with one item, every row
            // resolves to index 0.
            int n9 = (n + this.items.length - 2) % this.items.length;
            short n10 = (this.items[n9][0] == 0)?(short)(this.items[n9].length - 1):(short)this.items[n9][0];
            game.renderer.renderSpan(this.items[n9], (short)1, n10);
            this.aboveUpperItem = game.renderer.buffer;
            
            int n12 = (n + this.items.length - 1) % this.items.length;
            short n13 = (this.items[n12][0] == 0)?(short)(this.items[n12].length - 1):(short)this.items[n12][0];
            game.renderer.renderSpan(this.items[n12], (short)1, n13);
            this.upperItem = game.renderer.buffer;
            
            int n15 = (n + this.items.length) % this.items.length;
            short n16 = (this.items[n15][0] == 0)?(short)(this.items[n15].length - 1):(short)this.items[n15][0];
            
            
            game.renderer.renderSpan(this.items[n15], (short)1, n16);
            this.middleItem = game.renderer.buffer;
            
            int n18 = (n + this.items.length + 1) % this.items.length;
            short n19 = (this.items[n18][0] == 0)?(short)(this.items[n18].length - 1):(short)this.items[n18][0];
            game.renderer.renderSpan(this.items[n18], (short)1, n19);
            this.lowerItem = game.renderer.buffer;
            
            int n21 = (n + this.items.length + 2) % this.items.length;
            short n22 = (this.items[n21][0] == 0)?(short)(this.items[n21].length - 1):(short)this.items[n21][0];
            game.renderer.renderSpan(this.items[n21], (short)1, n22);
            this.belowLowerItem = game.renderer.buffer;
            
            // belowUpperItem gets the body of selection+1 and highlightedItem the body of
            // selection-1, so either scroll direction has its incoming body ready.
            n2 = (n + this.items.length + 1) % this.items.length;
            
            short n25 = (short)(this.items[n2].length - this.items[n2][0] - 1);
            short n26 = (this.items[n2][0] == 0)?(short)1:(short)(this.items[n2][0] + 1);
            game.renderer.width = (short)(this.canvasWidth - 12);
            game.renderer.height = (short)(this.itemHeight - 1);
            game.renderer.background = 14020599;
            game.renderer.renderSpan(this.items[n2], n26, n25);
            this.belowUpperItem = game.renderer.buffer;
            n2 = (n - 1 + this.items.length) % this.items.length;
            
            short n28 = (short)(this.items[n2].length - this.items[n2][0] - 1);
            short n29 = (this.items[n2][0] == 0)?(short)1:(short)(this.items[n2][0] + 1);
            game.renderer.renderSpan(this.items[n2], n29, n28);
            this.highlightedItem = game.renderer.buffer;
            // inCloseParen stayed true for all seven renders above and is cleared only here.
            game.renderer.inCloseParen = false;
        }
        
    }
    
    /**
     * Switches to a new menu level. It swaps commands, restores that level's saved cursor, renders
     * the header and lays out rows. With an empty items array only the header is shown and
     * keyPressed ignores keys.
     */
    final void setMenu(byte level, byte[][] items, byte[] title, boolean deletable) { 
        
        this.level = (byte)level;
        this.items = (byte[][])null;
        this.headerImage = null;
        this.items = items;
        this.highlightedItem = null;
        this.belowUpperItem = null;
        this.belowLowerItem = null;
        this.aboveUpperItem = null; 
        this.lowerItem = null;
        this.upperItem = null;
        this.middleItem = null;
        this.selectedItem = null;
        this.removeCommands();
        
        // Level 0 gets Exit and deeper levels get Back; the Back handler relies on this, because
        // level-1 is only read when level is at least 1.
        if(level == 0) {
            this.addCommand(exitCommand);
        } else {
            this.addCommand(backCommand);
        }
        
        if(deletable) {
            this.addCommand(deleteCommand);
        }
        
        this.selection = (short)(this.savedSelections[(int)level]); 
        game.renderer.leftToRight = true;
        game.renderer.width = (short)this.canvasWidth;
        game.renderer.height = 22;
        // The margin applies only to the header and is reset to 0 so item rows render without it.
        game.renderer.originX = 5;
        game.renderer.background = 11173177;
        game.renderer.inCloseParen = true;
        game.renderer.renderSpan(title,(short)0,(short)title.length);
        game.renderer.inCloseParen = false;
        game.renderer.originX = 0;
        this.headerImage = game.renderer.buffer;
        this.layoutItems();
        this.repaint();
        
    }
    
    /**
     * Draw order matters: later rows cover earlier ones, so rows sliding in the run loop pass over
     * or uncover what was painted before them.
     */
    protected final void paint(Graphics g) {
        
        g.setColor(16770731);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);       
        
        if(this.headerImage != null) {
            g.drawImage(this.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        
        // aboveUpperItem sits fixed at y 24 under upperItem and shows only when upperY slides
        // down. The blank box at 45 is a backdrop uncovered when highlightedY slides down.
        if(this.aboveUpperItem != null) {
            g.drawImage(this.aboveUpperItem, 16, 24, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,24,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.upperItem.getWidth()+16, 24, Graphics.TOP|Graphics.LEFT);
            g.setColor(5596927);
            g.drawRect(5,45,this.canvasWidth-10-1,this.itemHeight);
            g.setColor(14020599);
            g.fillRect(6,46,this.canvasWidth-12,this.itemHeight-2);
        }
        
        if(this.upperItem != null) {
            g.drawImage(this.upperItem, 16, upperY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,upperY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.upperItem.getWidth()+16, upperY, Graphics.TOP|Graphics.LEFT);
        }
        
        if(this.highlightedItem != null) {
            g.setColor(5596927);
            g.drawRect(5,highlightedY,this.canvasWidth-10-1,this.itemHeight);
            g.drawImage(this.highlightedItem, 6, highlightedY+1, Graphics.TOP|Graphics.LEFT);
        }
        
        if(this.middleItem != null) {
            g.drawImage(this.middleItem, 16, middleY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,middleY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.middleItem.getWidth()+16, middleY, Graphics.TOP|Graphics.LEFT);
        }
        
        if(this.selectedItem != null) {
            g.setColor(5596927);
            g.drawRect(5,middleBarY,this.canvasWidth-10-1,this.itemHeight);
            g.drawImage(this.selectedItem, 6, this.middleBarY+1, Graphics.TOP|Graphics.LEFT); 
        }
        
        if(this.lowerItem != null) {
            g.drawImage(this.lowerItem, 16, lowerY, Graphics.TOP|Graphics.LEFT);
            
            g.drawImage(this.arrowLeft,5,lowerY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.lowerItem.getWidth()+16,lowerY, Graphics.TOP|Graphics.LEFT);
        }
        
        // The lower body box starts on the last pixel row and the one below it starts off screen;
        // each is skipped until its y is inside the canvas.
        if(this.belowUpperItem != null && belowLowerY < this.canvasHeight) {
            g.setColor(5596927);
            g.drawRect(5,belowLowerY,this.canvasWidth-10-1,this.itemHeight);
            g.drawImage(this.belowUpperItem, 6, belowLowerY+1, Graphics.TOP|Graphics.LEFT); 
        }
        
        if(this.belowLowerItem != null && belowUpperY < this.canvasHeight) {
            g.drawImage(this.belowLowerItem, 16, belowUpperY, Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowLeft,5,belowUpperY,Graphics.TOP|Graphics.LEFT);
            g.drawImage(this.arrowRight,this.belowLowerItem.getWidth()+16, belowUpperY, Graphics.TOP|Graphics.LEFT);
        }

    }
    
    /**
     * Keys only set a request flag for the run thread; nothing moves here. They are ignored while
     * a pass animates or when the menu is empty.
     */
    protected final void keyPressed(int keyCode) {

        int n = 0;
        if(this.animating) {
            return;
        }
        
        if(this.items.length > 0) {
        
            n = this.getGameAction(keyCode);
            switch(n) {

                case Canvas.DOWN: {
                    // Evaluates to true, since animating returned early above. DOWN requests the
                    // pass that advances selection by one.
                    scrollUpRequested = ((!this.animating & true) & true);
                    return;
                }
                case Canvas.UP: {
                    // UP requests the pass that steps selection back by one.
                    scrollDownRequested = ((!this.animating & true) & true);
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
     * Only UP and DOWN auto-repeat; FIRE is left out, so a held key selects once.
     */
    protected final void keyRepeated(int keyCode) {
        
        int n = 0;
        if(this.animating) {
            return;
        }
        n = this.getGameAction(keyCode);
        switch(n) {
            case Canvas.UP:
            case Canvas.DOWN:{
                this.keyPressed(keyCode);
                return;
            }
        }
    }
    
    /**
     * Touch zones follow the layout. The band 22..44 acts as UP, the bottom 22 px as DOWN, and the
     * band between them selects. A press at x 5 or less goes to pointerDragged instead.
     */
    protected final void pointerPressed(int x, int y) {
        if(this.animating) {
            return;
        }
        if(x > 5) {
            if(y > 22 && y < 44) {
                // getKeyCode turns the game action into a key code that keyPressed maps back
                // through getGameAction.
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
     * Every command first stops the run loop and drops the items and rendered rows. Row images
     * stay empty until setMenu supplies new items, and showNotify starts a fresh thread.
     */
    public final void commandAction(Command command, Displayable displayable) {
        
        this.running = false;
        this.items = (byte[][])null;
        this.highlightedItem = null;
        this.belowUpperItem = null;
        this.belowLowerItem = null;
        this.aboveUpperItem = null; 
        this.lowerItem = null;
        this.upperItem = null;
        this.middleItem = null;
        this.selectedItem = null;
        this.thread = null;
        System.gc();
        
        if(command.equals(this.selectCommand)) {
            
            // The cursor is saved before dispatch, so a later setMenu for this level restores it.
            this.savedSelections[(int)this.level] = this.selection;
            
            if(this.level == (byte)0) {
                
                switch(this.selection) { 
                    
                    case 0: {

                        game.pageCanvas.returnCode = 0;
                        game.state = (byte)0;
                        game.selectedIndex = -1;
                        game.processState();
                        
                        break;
                    }
                    case 1: {
                        game.pageCanvas.returnCode = 0;
                        game.showMenu((byte)1);
                        break;
                    }
                    case 2: {
                        game.pageCanvas.returnCode = 0;
                        game.showBookmarks();
                        break;
                    }
                    
                    case 3: {
                        game.pageCanvas.returnCode = 0;
                        game.state = (byte)13;
                        game.showState((Image)null);
                        break;
                    }
                    case 4: {
                        game.pageCanvas.returnCode = 0;
                        game.showMenu((byte)4);
                        break;
                    }
                    case 5: {
                        game.pageCanvas.returnCode = 0;
                        game.openSection((byte)3);
                        break;
                    }
                    case 6: {
                        game.pageCanvas.returnCode = 0;
                        game.openSection((byte)7);
                        break;
                    }
                    case 7: {
                        game.showMenu((byte)2);
                        break;
                    }
                    case 8: {
                        game.quit();
                        break;
                    }
                                    
                }
                    
            } else if (this.level == 1) {
               
               if(this.savedSelections[0] == 0) {
 
                   game.pageCanvas.returnCode = 4;
                   
                   game.setSelection((byte)selection);
                           
                   game.state = 3;
                   game.selectedIndex = -1;
                   game.processState();
                    
               } else if(this.savedSelections[0] == 1) {
                    game.setSelection(selection);
                    game.pageCanvas.returnCode = 1;
                    this.selection = this.savedSelections[level-1];

                    game.state = 3;
                    game.selectedIndex = -1;
                    game.processState();
                } else if(this.savedSelections[0] == 4) {
                   
                    
                   if(this.selection < 2) {
                       game.pageCanvas.returnCode = 4;
                       game.openSection((byte)10);
                   } else {
                       game.pageCanvas.returnCode = 4;
                       // From index 2 on, the state is selection + 7, so index 2 gives state 9.
                       game.state = this.selection+7;
                       
                       game.showState((Image)null);
                       
                   }
                           
               } else if(this.savedSelections[0] == 2) {
                   
                   game.pageCanvas.returnCode = 0;
                   game.openBookmark((byte)selection);
                   
               } else if(this.savedSelections[0] == 7) {
                  
                   switch(this.selection) {
                       case 0:{
                            game.pageCanvas.returnCode = 2;
                            game.openSection((byte)6);
                            break;
                       }
                       case 1: {
                            game.pageCanvas.returnCode = 2;
                            game.openSection((byte)4);
                           break;
                       }
                       case 2: {
                            game.pageCanvas.returnCode = 2;
                            game.openSection((byte)5);
                            break;
                       }
                       case 3: {
                            game.pageCanvas.returnCode = 2;
                            game.openSection((byte)8);
                            break;
                       }
                       case 4: {
                           game.pageCanvas.returnCode = 2;
                            game.openSection((byte)9);
                           
                       }
                   }
               }
               
            } else if(this.level == 2) {
            
                game.pageCanvas.returnCode = 3;
                int[] chapterOrder = {(537)};
                if(this.savedSelections[0] == 1) {
                  
                    game.setSelection(chapterOrder[selectionOffset]+this.selection);
                    
                } else {
                    game.setSelection(chapterOrder[selectionOffset+30]+this.selection);
                }
                
                this.selection = this.savedSelections[level-1];
                game.state = 0;
                game.selectedIndex = -1;
                game.processState();
                
            
            }
                    
        } else if(command.equals(this.backCommand)) { 

            // Back clears this level's saved cursor so re-entering it starts at the first item.
            this.savedSelections[(int)this.level] = 0;
            this.selection = this.savedSelections[(int)(byte)(this.level-1)];
            this.savedSelections[(int)this.level] = 0;

            // Level 2 returns through showMenu(1), the same call top-level entry 1 makes.
            if(this.level == 2) {
                game.showMenu((byte)1);
                return;
            } else {
                game.showMenu((byte)0);
            }
            
        } else if(command.equals(this.deleteCommand)) { 
            
            game.deleteBookmark((byte)selection);
            
        } else if(command.equals(this.exitCommand)) { 
                
            game.quit();
           
        }
   
    }
    
    /**
     * Animation thread. It polls every 500 ms, so a key can wait up to half a second before
     * anything moves. Each pass re-lays out from the base slots, slides rows by itemHeight + 24
     * px, then changes selection. Any exception ends the thread until showNotify starts another.
     */
    public final void run() {
         
        try {

            // A thread that showNotify has replaced ends here, so only one moves the rows.
            while(running && this.thread == Thread.currentThread()) {

                if(!(this.scrollUpRequested || this.scrollDownRequested)) {
                    
                    Thread.sleep((long)500);
                    
                    continue;
                }
                
                // With itemHeight 114: frameCount is 6 + 28 = 34 frames of 4 px (136 px), plus a
                // final 114 % 4 = 2 px, for 138 = itemHeight + 24 in all. That carries lowerY 186
                // → 48 (middleY's slot), belowLowerY 207 → 69 and belowUpperY 324 → 186, so the
                // last frame matches the layout one row on.
                this.scrollStep = 4;
                this.frameCount = 6+(this.itemHeight/this.scrollStep);
                this.frameIndex = 0;
                this.animating = true;
                
                if (this.scrollUpRequested) {
                    
                    this.scrollUpRequested = false;

                    // Laying out first discards offsets left by the previous pass, so they never
                    // accumulate.
                    this.layoutItems();

                    // slide the items up by one item, then advance the selection
                    while (this.animating) {

                        // The middle pair moves only 6 × 4 = 24 px, into the upper slots (48 → 24,
                        // 69 → 45), while the rows below travel the full distance.
                        if (this.frameIndex < 6) {
                            this.middleY -= this.scrollStep;
                            this.middleBarY -= this.scrollStep;
                        }
                        this.lowerY -= this.scrollStep;
                        this.belowLowerY -= this.scrollStep;
                        this.belowUpperY -= this.scrollStep;

                        this.repaint();

                        // The frame delay alternates 5 and 6 ms.
                        this.frameDelay = (byte)(5 + this.frameIndex % 2);
                        Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);

                        this.frameIndex = this.frameIndex + 1;

                        if (this.frameIndex == this.frameCount) {

                            // Covers the pixels the 4 px steps leave over; it is 0 when itemHeight
                            // is a multiple of 4.
                            this.scrollStep = this.itemHeight % this.scrollStep;
                            
                            if(this.scrollStep > 0) {
                                this.lowerY -= this.scrollStep;
                                this.belowLowerY -= this.scrollStep;
                                this.belowUpperY -= this.scrollStep;
                                this.repaint();
                                this.frameDelay = (byte)(5 + this.frameIndex % 2);
                                Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);
                            }
                            
                            this.animating = false;

                        }
                    }

                    // selection changes only after the animation, so layoutItems during the pass
                    // still centres on the old item.
                    this.selection = (short)((this.selection + this.items.length + 1) % this.items.length);
                    continue;
                }

                if (this.scrollDownRequested) {
                    
                    this.scrollDownRequested = false;
                    
                    this.layoutItems();

                    // slide the items down by one item, then step the selection back
                    while (this.animating) {

                        // Mirror of the upward pass. The upper pair moves 24 px into the middle
                        // slots, while the middle and lower rows travel itemHeight + 24, e.g.
                        // middleY 48 → 186 with itemHeight 114.
                        if (this.frameIndex < 6) {
                            this.upperY += this.scrollStep;
                            this.highlightedY += this.scrollStep;
                        }
                        
                        this.middleY += this.scrollStep;
                        this.middleBarY += this.scrollStep;
                        this.lowerY += this.scrollStep;
                        this.belowLowerY += this.scrollStep;
                        this.belowUpperY += this.scrollStep;

                        this.repaint();

                        this.frameDelay = (byte)(5 + this.frameIndex % 2);
                        Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);

                        this.frameIndex = this.frameIndex + 1;

                        if (this.frameIndex == this.frameCount) {

                            this.scrollStep = this.itemHeight % this.scrollStep;
                            if(this.scrollStep > 0) {
                                
                                this.middleY += this.scrollStep;
                                this.middleBarY += this.scrollStep;
                                this.lowerY += this.scrollStep;
                                this.belowLowerY += this.scrollStep;
                                this.belowUpperY += this.scrollStep;
                                this.repaint();

                                this.frameDelay = (byte)(5 + this.frameIndex % 2);
                                Thread.sleep(this.frameDelay > 15 ? 15L : this.frameDelay);
                            }
                            
                            this.animating = false;

                        }
                    }

                    // Adding items.length keeps the result non-negative when stepping back from 0.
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

            this.running = true;
            this.thread = new Thread(this); 
            this.thread.start();
            
        }
     
}
