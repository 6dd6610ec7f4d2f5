/*
 * Drives the reader's screens and keeps a QuranReader session, a shared TextRenderer, a menu
 * canvas and a page canvas in step. Navigation calls (menus, bookmarks, search, and jumps by part,
 * chapter or verse) move the session and then render its buffer into an image. showState then
 * picks the screen from the int state field. A positive session status is copied into state and
 * sent through showMessage, which renders a message and then calls showState itself. Each caller
 * sets the renderer's size, background and direction before its render, because every screen
 * shares the one renderer.
 */
package Pribeza;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Built with the owning midlet and the screen size. It passes itself to ReaderCanvas, PageScreen,
 * NameForm and MiniCanvas, which call back into it.
 */
final class AppNavigator {
   ReaderCanvas menuCanvas;
   PageScreen pageCanvas;
   int screenWidth;
   int screenHeight;
   TextRenderer renderer;
   QuranReader session;
   NameForm nameForm;
   /**
    * Flow code read by showState and showMessage. 0 is the main menu, 1 and 14 are a page with a
    * page-number label, 13 is the search options canvas and 15 is passed through unchanged; any
    * other value reaches PageScreen minus one.
    */
   int state;
   /**
    * A value of -1 marks a page reached by search or by a direct jump, and showResult and
    * showSearchResults give it a different background. processState copies this value into
    * session.status before each step.
    */
   int selectedIndex;
   PribezaMidlet midlet;
   /**
    * Scratch space for digitsOf. Ten entries hold the ten decimal digits of the largest int.
    */
   byte[] digitBuffer = new byte[10];
   /**
    * Zero until a chapter is picked through the verse path of openChapterNumber.
    */
   byte chapterNumber = 0;
   /**
    * Colors are read by fixed index: 12 for the page-number label, 13 for the header, 17 for
    * messages and search pages, and 18 for normal pages.
    */
   int[] palette;
   /**
    * Rendered once by buildHeader and attached as the icon on page states 1 and 14.
    */
   Image headerImage = null;

   public AppNavigator(PribezaMidlet midlet, int width, int height) {
      this.palette = new int[]{0, 16777215, 13619199, 10994143, 13314491, 16777096, 13434815, 8627843, 15987639, 11513609, 15859894, 10630791, 14663335, 11173177, 16764159, 10033049, 12303291, 16770731, 16777215};
      this.midlet = midlet;
      this.screenWidth = width;
      this.screenHeight = height;
      this.renderer = new TextRenderer();
      this.renderer.loadGlyphs();
      this.menuCanvas = new ReaderCanvas(this, (byte)3);
      this.pageCanvas = new PageScreen(this);
      // The text area is the screen minus 13 pixels of width and minus the bar height, yShift and
      // 2 of height, the same box showResult renders into. That area is divided by lineSpacing and
      // by 6. For example, with 176x208, bar plus shift 20 and spacing 16: 163 * 186 / 16 / 6 =
      // 315.
      short pageSize = (short)((this.screenWidth - 13) * (this.screenHeight - (this.pageCanvas.barHeight + this.pageCanvas.yShift + 2)) / this.renderer.lineSpacing / 6);
      this.session = new QuranReader();
      this.session.pageSize = pageSize;
      // The renderer's byte limit is tied to the same page size.
      this.renderer.maxBytes = this.session.pageSize;
      this.renderer.highlightType = 1;
      this.session.open();
      // The constructor displays nothing. On a positive open status it only stores that code in
      // state; otherwise state keeps its default of 0.
      if (this.session.status > 0) {
         // buildHeader reads session.headerText, so it has to run after open.
         this.buildHeader();
         this.state = this.session.status;
      } else {
         this.buildHeader();
      }

   }

   /**
    * Shows the screen for the current state, with image as the page content. States 0 and 13
    * ignore the image. State 10 from openChapterNumber passes null and reaches PageScreen as 9.
    */
   final void showState(Image image) {
      switch(this.state) {
      case 0:
         // Dropping the name form makes showNameForm build a fresh one next time.
         this.nameForm = null;
         this.showMenu((byte)0);
         break;
      case 1:
      case 14:
         // The page number is drawn into a 45-pixel strip one line high, and that buffer becomes
         // the page canvas label.
         byte[] digits = this.digitsOf(this.session.pageIndex);
         this.renderer.background = this.palette[12];
         this.renderer.width = 45;
         this.renderer.height = this.renderer.lineSpacing;
         this.renderer.leftToRight = true;
         this.renderer.renderSpan(digits, (short)0, (short)digits.length);
         this.pageCanvas.labelImage = this.renderer.buffer;
         this.pageCanvas.iconImage = this.headerImage;
         // State 1 hands PageScreen 0 and state 14 hands it -1.
         this.pageCanvas.showPage(image, this.state == 1 ? 0 : -1);
         Display.getDisplay(this.midlet).setCurrent(this.pageCanvas);
         break;
      case 13:
         MiniCanvas miniCanvas = new MiniCanvas(this, this.session.caseSensitive, this.session.searchMode);
         Display.getDisplay(this.midlet).setCurrent(miniCanvas);
         break;
      case 15:
         this.pageCanvas.showPage(image, this.state);
         Display.getDisplay(this.midlet).setCurrent(this.pageCanvas);
         break;
      default:
         // For example, state 4 from showMessage reaches PageScreen as 3, and state 6 from
         // showResult reaches it as 5.
         this.pageCanvas.showPage(image, this.state - 1);
         Display.getDisplay(this.midlet).setCurrent(this.pageCanvas);
      }

   }

   /**
    * Renders session.headerText one line high across the screen width minus 4, on palette entry
    * 13.
    */
   private void buildHeader() {
      this.renderer.background = this.palette[13];
      this.renderer.width = (short)(this.screenWidth - 4);
      this.renderer.height = this.renderer.lineSpacing;
      this.renderer.leftToRight = true;
      this.renderer.renderSpan(this.session.headerText, (short)0, (short)this.session.headerText.length);
      this.headerImage = this.renderer.buffer;
   }

   /**
    * Runs one paging step chosen by state: 0 reloads, 1 goes to the next page, 2 to the previous
    * page, and 3 seeks page 1. Any other state goes straight to the status check. A positive
    * status shows a message; otherwise showResult renders the page.
    */
   final void processState() {
      this.session.status = this.selectedIndex;
      switch(this.state) {
      case 0:
         this.session.reload();
         break;
      case 1:
         this.session.nextPage();
         break;
      case 2:
         this.session.previousPage();
         break;
      case 3:
         // A null store is reopened before the seek.
         if (this.session.store == null) {
            this.session.open();
         }

         this.session.seekPage((short)1);
      }

      if (this.session.status > 0) {
         this.state = this.session.status;
         this.showMessage();
      } else {
         this.showResult();
      }

   }

   final void addBookmark(String name) {
      // The form is discarded whether or not the save succeeds.
      this.nameForm = null;
      this.session.addBookmark(name);
      if (this.session.status > 0) {
         // Any failure in addBookmark is reported as state 7, not as the session's own code.
         this.state = 7;
         this.showMessage();
      } else {
         // State 0 makes processState reload the session and show the page again.
         this.state = 0;
         this.processState();
      }

   }

   /**
    * The same form object is reused until addBookmark or state 0 of showState drops it.
    */
   final void showNameForm() {
      if (this.nameForm == null) {
         this.nameForm = new NameForm(this);
      }

      Display.getDisplay(this.midlet).setCurrent(this.nameForm);
   }

   final void showBookmarks() {
      // The -1 selection also colors a later showResult page with palette entry 17.
      this.selectedIndex = -1;
      ItemBuffer[] bookmarks = this.session.getBookmarks();
      // With no bookmarks the menu is built with no entries.
      byte[][] entries = new byte[bookmarks.length][];

      int index;
      for(index = 0; index < bookmarks.length; ++index) {
         // Each entry: the bookmark's name and its chapter number, padded to the entry length
         entries[index] = new byte[bookmarks[index].nameLength + 10];
         // The name goes at index 1 after a leading 0, and four fixed bytes follow at nameLength +
         // 1 to nameLength + 4.
         System.arraycopy(bookmarks[index].name, 0, entries[index], 1, bookmarks[index].nameLength);
         entries[index][0] = 0;
         entries[index][bookmarks[index].nameLength + 1] = -31;
         entries[index][bookmarks[index].nameLength + 2] = -32;
         entries[index][bookmarks[index].nameLength + 3] = -41;
         entries[index][bookmarks[index].nameLength + 4] = 48;
         // locatePage leaves the chapter index in position[0], which is printed one-based. The
         // engine's position is overwritten for every bookmark.
         this.session.engine.position[0] = bookmarks[index].offset;
         this.session.engine.locatePage();
         byte[] chapterDigits = this.digitsOf(this.session.engine.position[0] + 1);
         System.arraycopy(chapterDigits, 0, entries[index], bookmarks[index].nameLength + 5, chapterDigits.length);
         // The closing byte sits right after the digits, at nameLength + 5 + digit count. With
         // nameLength 20 and chapter 7 it lands at 26, and 27 to 29 are padding. The extra ten
         // bytes leave room for up to four digits.
         entries[index][bookmarks[index].nameLength + 3 + chapterDigits.length + 2] = -40;

         for(byte pos = (byte)(bookmarks[index].nameLength + 3 + chapterDigits.length + 3); entries[index].length > pos; ++pos) {
            entries[index][pos] = -31;
         }
      }

      byte[] title = new byte[]{72, 119, 113, 83, 41, -32, 79, 26, 104};
      // A zero here sends a number later typed into openChapterNumber down the direct page path
      // rather than the verse path.
      this.menuCanvas.savedSelections[1] = 0;
      this.menuCanvas.setMenu((byte)1, entries, title, true);
      // Called by hand before setCurrent, as showMenu also does.
      this.menuCanvas.showNotify();
      Display.getDisplay(this.midlet).setCurrent(this.menuCanvas);
   }

   /**
    * Renders session.buffer from dataLength into the page box at origin 0,0. A renderer error
    * shows its code as a message. Otherwise the state comes from status: -1 gives 1, -6 gives 5
    * (PageScreen sees 4), and anything else gives 6.
    */
   private void showResult() {
      this.renderer.leftToRight = true;
      // Pages reached with selection -1 use palette entry 17; all others use entry 18.
      this.renderer.background = this.selectedIndex == -1 ? this.palette[17] : this.palette[18];
      this.renderer.originX = 0;
      this.renderer.originY = 0;
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.height = (short)(this.screenHeight - (this.pageCanvas.barHeight + this.pageCanvas.yShift + 2));
      this.renderer.renderLine(this.session.buffer, this.session.dataLength);
      // Mark takes the page's position from where this render started.
      this.session.dataLength = this.renderer.startOffset;
      if (this.renderer.errorCode != 0) {
         this.state = this.renderer.errorCode;
         this.showMessage();
      } else {
         this.state = this.session.status == -1 ? 1 : (this.session.status == -6 ? 5 : 6);
         this.showState(this.renderer.buffer);
      }

   }

   /**
    * Renders the page with one highlighted run at the engine's matchPos, matchLength long. It
    * always ends in state 14, so the page shows with its number label.
    */
   private void showSearchResults() {
      this.renderer.leftToRight = true;
      // The literal is the same color as palette entry 18.
      this.renderer.background = this.selectedIndex == -1 ? this.palette[17] : 16777215;
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.height = (short)(this.screenHeight - (this.pageCanvas.barHeight + this.pageCanvas.yShift + 2));
      this.renderer.highlightType = 2;
      int[] highlights = new int[]{this.session.engine.matchPos};
      this.renderer.renderHighlighted(this.session.buffer, this.session.dataLength, highlights, this.session.engine.matchLength);
      // As in showResult: Mark takes the page's position from where the render started.
      this.session.dataLength = this.renderer.startOffset;
      // The highlight type goes back to 1 so that later plain renders match the constructor's
      // setting.
      this.renderer.highlightType = 1;
      this.state = 14;
      this.showState(this.renderer.buffer);
   }

   final void deleteBookmark(byte index) {
      this.session.removeBookmark(index);
      // The list is rebuilt so that menu positions line up with the shortened bookmark list.
      this.showBookmarks();
   }

   /**
    * index is a position in the list that showBookmarks built, in the same getBookmarks order.
    */
   final void openBookmark(byte index) {
      // A bookmark's offset is a text offset, as in showBookmarks.
      this.loadPageAt(this.session.getBookmarks()[index].offset);
   }

   private void releaseSession() {
      if (this.session != null) {
         this.session.release();
      }

   }

   /**
    * Must run at most once, since the session field is null afterwards.
    */
   final void shutdown() {
      // Session resources are released before close.
      this.releaseSession();
      this.session.close();
      this.session = null;
      this.renderer = null;
      this.menuCanvas = null;
      this.pageCanvas = null;
   }

   final void quit() {
      // The midlet reference is dropped after destroyApp, so later Display lookups through it are
      // not possible.
      this.midlet.destroyApp(true);
      this.midlet = null;
   }

   /**
    * Sets both the selection and the session status, then rewinds the session. loadPageAt and
    * openChapterNumber then reset selectedIndex to -1.
    */
   final void setSelection(int index) {
      this.selectedIndex = index;
      this.session.status = index;
      this.session.rewind();
   }

   final void openSection(byte choice) {
      // Choice 0 gives 1, choice 1 gives 0, and choice 2 gives -1.
      this.selectedIndex = choice * -1 + 1;
      this.session.status = this.selectedIndex;
      this.session.rewind();
      this.session.seekPage((short)1);
      if (this.session.status > 0) {
         this.state = this.session.status;
         this.showMessage();
      } else {
         // Renders the same way as showResult, but always on palette entry 18, and it leaves
         // session.dataLength unchanged.
         this.renderer.leftToRight = true;
         this.renderer.background = this.palette[18];
         this.renderer.originX = 0;
         this.renderer.originY = 0;
         this.renderer.width = (short)(this.screenWidth - 13);
         this.renderer.height = (short)(this.screenHeight - (this.pageCanvas.barHeight + this.pageCanvas.yShift + 2));
         this.renderer.renderLine(this.session.buffer, this.session.dataLength);
         this.state = this.session.status == -1 ? 1 : (this.session.status == -6 ? 5 : 6);
         this.showState(this.renderer.buffer);
      }

   }

   /**
    * Maps state codes to entries of the message table and renders the chosen one two lines high.
    * It then sets the follow-up state (4 in most cases, 2 after code 12) and shows it through
    * showState. States 2 and 4 return without showing anything.
    */
   final void showMessage() {
      byte[][] messages = new byte[][]{{72, 119, 113, 33, -32, 75, 107, 103, -32, 61, 66, 106, 43, -32, 80, 88, 38, 45, 43, -46}, {79, 97, 83, 78, 24, 33, -32, 38, 81, 105, -32, 76, 109, 83, 39, -32, 62, 33, -32, 63, 83, 81, 83, 60, -32, 45, 70, 126, 88, -46, -31, -32, 62, 83, -32, 14, 45, 46, 61, 23, -32, 79, 106, 74, 120, 126, 86, -32, 62, 90, 38, 23, -32, 71, 124, 83, -32, 12, -32, 78, 97, 119, 83, -32, 80, 98, 90, 38, 41, -32, 69, 106, 43, -32, 45, 38, -32, 66, 26, 86, -32, 38, 45, 38, 82, 33, -32, 69, 88, 79, 83, 41, -32, 61, -32, 79, 113, 117, 106, 78, 83, 41, -32, 79, 119, 126, 88, -32, 64, 90, -32, 12, -32, 62, 90, 38, 23, -32, 79, 83, -32, 38, 45, 70, 83, 58, -32, 80, 124, 83, 81, 126, 88, -46, -31, -13, -99, -111, -109, -31, -46, -31, -97, -115, -97, -110, -97, -102, -122, -97, -114, -31, -64, -31, -99, -111, -110, -116, -97, -99, -116, -13, -31, 62, 90, 38, 23, -32, 64, 26, 126, 33, -32, 79, 113, 117, 106, 78, 83, 41, -32, 43, 81, 122, 90, -32, 12, -32, 62, 33, -32, 70, 83, 81, 86, -32, 71, 90, 76, 86, -32, 79, 90, 38, 66, 24, 33, -32, 80, 124, 83, 81, 126, 88, -46}, {78, 97, 119, 83, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45, -32, 45, 38, -32, 79, 111, 88, 43, 38, -32, 80, 117, 84, -32, 80, 124, 83, 81, 126, 88, -46}, {71, 124, 83, -32, 79, 34, -32, 64, 106, 38, 80, 126, 88, -32, 68, 88, 38, 76, 110, 90, -32, -1, -1, 0, -32, -34, -31, 72, 119, 113, 33, -32, 79, 26, 104, -34, -31, -32, 43, 38, 71, 109, 33, -32, 62, 83, 71, 126, 88, -46}, {72, 119, 113, 33, -32, 79, 106, 45, 43, -32, 80, 98, 90, -32, 61, 66, 106, 43, -32, 80, 88, 38, 45, 43, -46}, {76, 123, 124, 33, -32, 79, 106, 45, 43, -32, 80, 98, 90, -32, 81, 83, 74, 86, -32, 80, 116, 88, -46}, {71, 124, 83, 45, 22, -32, 70, 106, 45, 22, -32, 61, 38, 45, 43, -32, 71, 88, 22, -32, 38, 71, 109, 107, 83, 22, -32, 79, 34, -32, 62, 83, 71, 88, -46}, {71, 124, 83, 45, 22, -32, 66, 91, 15, -32, 61, 38, 45, 43, -32, 71, 88, 22, -32, 38, 71, 109, 107, 83, 22, -32, 79, 34, -32, 62, 83, 71, 88, -46, -31}, {71, 124, 83, 45, 22, -32, 14, 81, 33, -32, 61, 38, 45, 43, -32, 71, 88, 22, -32, 38, 71, 109, 107, 83, 22, -32, 79, 34, -32, 62, 83, 71, 88, -46}};
      this.renderer.height = (short)(this.renderer.lineSpacing * 2 + 2);
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.leftToRight = true;
      this.renderer.background = this.palette[17];
      switch(this.state) {
      case 1:
      case 3:
      case 5:
         this.state = 4;
         this.renderer.renderSpan(messages[2], (short)0, (short)messages[2].length);
         break;
      case 2:
      case 4:
         return;
      case 7:
         this.state = 4;
         this.renderer.renderSpan(messages[3], (short)0, (short)messages[3].length);
         break;
      case 10:
         this.state = 4;
         this.renderer.renderSpan(messages[0], (short)0, (short)messages[0].length);
         break;
      case 11:
         this.state = 4;
         this.renderer.renderSpan(messages[4], (short)0, (short)messages[4].length);
         break;
      case 12:
         this.state = 2;
         this.renderer.renderSpan(messages[5], (short)0, (short)messages[5].length);
         break;
      case 16:
      case 17:
      case 18:
         this.pageCanvas.returnCode = 4;
         // Codes 16, 17 and 18 pick messages 6, 7 and 8. For example, 16 draws messages[6], sets
         // returnCode 4, and then shows state 4, which reaches PageScreen as 3.
         this.renderer.renderSpan(messages[this.state - 10], (short)0, (short)messages[this.state - 10].length);
         this.state = 4;
         break;
      default:
         // Unknown codes are shown as their number
         byte[] digits = this.digitsOf(this.state);
         this.renderer.renderSpan(digits, (short)0, (short)digits.length);
         this.state = 4;
      }

      this.showState(this.renderer.buffer);
   }

   /**
    * Menus 0, 2 and 4 use fixed lists, and menu 1 is read from the resource. For any other value
    * no new menu is set, and the canvas is shown with its current content.
    */
   final void showMenu(byte menu) {
      byte[][] items;
      byte[] title;
      if (menu == 0) {
         items = new byte[][]{{13, 14, 69, 90, 81, 105, -32, 72, 119, 113, 33, -32, 79, 105, -32, 43, 70, 109, 90, 70, 34, -32, 62, 33, -32, 14, 69, 90, 81, 105, -32, 72, 119, 113, 33, -32, 79, 97, 83, 78, 24, 33, -32, 71, 88, 22}, {5, 74, 26, 90, 70, 86, -32, 74, 26, 90, 70, 86, -32, 70, 106, 45, 22, -32, 37, 83}, {9, 72, 119, 113, 83, 41, -32, 79, 26, 104, -32, 43, 70, 109, 90, 70, 34, -32, 62, 33, -32, 72, 119, 113, 83, 41, -32, 35, 123, 83, 79, 86, -32, 77, 89, 38, 45, 23, -32, 71, 88, 22}, {5, 66, 115, 109, 111, 106, -32, 66, 115, 109, 111, 106, 23, -32, 35, 107, 83, 45, 64, 34, -32, 43, 45, -32, 79, 109, 105}, {10, 62, 90, 61, -32, 62, 33, -32, -46, -46, -46, -32, 79, 90, 38, 66, 24, 33, -32, 62, 33, -32, 66, 91, 15, 12, -32, 70, 106, 45, 22, -32, 81, 83, -32, 14, 81, 33, -32, 69, 83, 50}, {13, 38, 52, 123, 83, 35, 83, 41, -32, 76, 109, 126, 107, 33, -32, 38, 52, 123, 83, 35, 83, 64, 34, -32, 43, 45, 62, 83, 45, 22, -32, 38, 81, 105, -32, 76, 109, 126, 107, 33}, {6, 45, 38, 37, 125, 124, 83, -32, 45, 38, 37, 125, 124, 83, 23, -32, 38, 70, 109, 119, 83, 43, 22, -32, 38, 46, -32, 76, 109, 126, 107, 33}, {7, 43, 45, 62, 83, 45, 22, 23, -32, 43, 45, 62, 83, 45, 22, -32, 64, 106, 78, 126, 88, 76, 125, 125, 88, 22, -32, -46, -46, -46}, {4, 69, 90, 61, 16, -32, 69, 90, 61, 16, -32, 38, 46, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45}};
         title = new byte[]{75, 90, 14, 60, -32, 76, 90, 81, 104};
         this.menuCanvas.setMenu((byte)0, items, title, false);
      } else if (menu == 2) {
         items = new byte[][]{{9, 64, 106, 38, 74, 120, 125, 83, 79, 33, -32, 75, 106, 38, 80, 126, 105, -32, 61, -32, 79, 106, 38, 45, 43, -32, 79, 90, 62, 106, 52, -32, 62, 33, -32, 68, 100, -32, 80, 116, 90}, {6, 62, 83, 80, 126, 83, 60, -32, 62, 83, 80, 126, 83, 60, -32, 64, 106, 78, 126, 88, -32, 38, 81, 105, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45}, {6, 69, 83, 43, 79, 126, 105, 69, 83, 43, 79, 126, 105, -32, 64, 106, 78, 126, 88, -32, 76, 109, 126, 107, 33, -32, 75, 90, 14, 60, -32, 76, 90, 81, 104}, {15, 63, 83, 45, 48, -32, 14, 70, 83, 60, -32, 38, 74, 91, 38, 45, -32, 43, 45, 62, 83, 45, 22, -32, 64, 106, 78, 126, 88, -32, 76, 125, 125, 88, 22, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45}, {6, -65, -73, -67, -84, -67, -31, 63, 116, 109, 126, 107, 83, 60, -32, 35, 123, 124, 34, -32, 64, 106, 78, 126, 88, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45}};
         title = new byte[]{43, 45, 62, 83, 45, 22, 23};
         this.menuCanvas.setMenu((byte)1, items, title, false);
      } else if (menu == 4) {
         items = new byte[][]{{11, 62, 90, 61, 62, 33, -32, 70, 106, 45, 22, -32, 62, 83, -32, 38, 80, 109, 114, 83, 39, -32, 80, 83, 59, -32, 70, 106, 45, 22}, {17, 62, 90, 61, 62, 33, -32, 70, 106, 45, 22, -32, -45, -31, -32, 14, 81, 33, -32, 62, 83, -32, 38, 80, 109, 114, 83, 39, -32, 80, 83, 59, -32, 70, 106, 45, 22, -32, 61, -32, 61, 38, 45, 43, -32, 76, 90, 43, 60, -32, 71, 124, 83, 45, 22, -32, 14, 81, 33, -32, 79, 106, 45, 43, -32, 80, 98, 90}, {9, 62, 90, 61, 62, 33, -32, 66, 91, 15, -32, 62, 83, -32, 61, 38, 45, 43, -32, 76, 90, 43, 60, -32, 71, 124, 83, 45, 22, -32, 66, 91, 15}};
         title = new byte[]{62, 90, 61, 62, 33, -32, -46, -46, -46};
         this.menuCanvas.setMenu((byte)1, items, title, false);
      } else if (menu == 1) {
         // This block ends at 5821, which is where loadVerse's offset table begins.
         int[] range = new int[]{0, 5821};

         try {
            // The start of f.chs holds a count followed by length-prefixed entries
            InputStream in = this.getClass().getResourceAsStream("f.chs");
            byte[] data = new byte[range[1] - range[0]];
            in.skip(range[0]);
            new DataInputStream(in).readFully(data, 0, data.length);
            in.close();
            // The count is two bytes, each stored with a -128 bias. For example, bytes -128 and
            // -14 give 0 * 256 + 114 = 114 entries.
            items = new byte[(data[0] + 128) * 256 + data[1] + 128][];
            int pos = 2;

            for(int index = 0; index < items.length; ++index) {
               // Entry lengths are used as stored, without the bias the count has.
               items[index] = new byte[data[pos]];
               ++pos;
               System.arraycopy(data, pos, items[index], 0, items[index].length);
               pos += items[index].length;
            }

            // Records the current selection before the menu is replaced.
            this.menuCanvas.selectionOffset = this.menuCanvas.selection;
            title = new byte[]{74, 26, 90, 70, 86};
            this.menuCanvas.setMenu((byte)1, items, title, false);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.menuCanvas.showNotify();
      Display.getDisplay(this.midlet).setCurrent(this.menuCanvas);
   }

   // Decimal digits of value, least significant first, each stored as digit - 1
   private byte[] digitsOf(int value) {
      byte count = 0;

      while(true) {
         if (value <= 9) {
            this.digitBuffer[count] = (byte)(value - 1);
            byte[] digits = new byte[count + 1];
            System.arraycopy(this.digitBuffer, 0, digits, 0, digits.length);
            return digits;
         }

         // For example, 305 gives {4, -1, 2}: the digits 5, 0 and 3, each minus one. A value of 0
         // gives {-1}.
         this.digitBuffer[count] = (byte)(value % 10 - 1);
         value /= 10;
         ++count;
      }
   }

   final void submitInput(byte[] input, byte length, byte[] altCodes) {
      // Only the first length bytes of input form the query.
      byte[] query = new byte[length];
      System.arraycopy(input, 0, query, 0, query.length);
      // Sets selection and status to -1 and rewinds the session before the search starts.
      this.setSelection(-1);
      this.session.findFirst(query, altCodes);
      if (this.session.status > 0) {
         this.state = this.session.status;
         this.showMessage();
      } else {
         this.showSearchResults();
      }

   }

   final void findNext() {
      this.setSelection(-1);
      // Uses the same status handling as submitInput. A hit is drawn by showSearchResults.
      this.session.findNext();
      if (this.session.status > 0) {
         this.state = this.session.status;
         this.showMessage();
      } else {
         this.showSearchResults();
      }

   }

   final void setOptions(boolean caseSensitive, byte searchMode) {
      // Stored in the session and handed to MiniCanvas whenever state 13 is shown.
      this.session.searchMode = searchMode;
      this.session.caseSensitive = caseSensitive;
   }

   final void openPart(byte index) {
      // Thirty text offsets. Index 1 to 30 picks offsets[index - 1], so index 1 loads offset 63;
      // any other index shows message state 17.
      int[] offsets = new int[]{63, 49194, 99840, 149691, 199208, 248432, 296265, 349725, 401828, 454249, 505041, 557826, 612103, 666962, 722750, 780394, 841346, 895352, 952355, 1012260, 1067536, 1125305, 1183607, 1247358, 1301819, 1360289, 1417994, 1478135, 1535470, 1599988};
      if (index > 0 && index < 31) {
         this.loadPageAt(offsets[index - 1]);
      } else {
         this.state = 17;
         this.showMessage();
      }

   }

   final void openChapterNumber(byte number) {
      // Chapter numbers run from 1 to 114, matching loadVerse's last entry. Others show message
      // state 16.
      if (number > 0 && number < 115) {
         // A zero saved selection takes the direct path: number 2 selects index 1, and
         // processState in state 3 then seeks page 1.
         if (this.menuCanvas.savedSelections[1] == 0) {
            this.setSelection(number - 1);
            this.state = 3;
            this.selectedIndex = -1;
            this.processState();
         } else {
            // loadVerse later reads this as the chapter whose verse table it looks up.
            this.chapterNumber = number;
            // State 10 sends a null image to PageScreen with code 9.
            this.state = 10;
            this.showState(null);
         }
      } else {
         this.state = 16;
         this.showMessage();
      }

   }

   final void loadVerse(short verse) {
      InputStream in = this.getClass().getResourceAsStream("f.chs");

      try {
         // 3-byte offsets start at 5821; the last entry has no following offset
         in.skip(5821 + (this.chapterNumber - 1) * 3);
         byte[] header = new byte[6];
         // Each offset is 3 bytes. For example, chapter 2 skips to 5824 and reads 6 bytes: its own
         // start and the next chapter's start.
         in.read(header, 0, this.chapterNumber != 114 ? 6 : 3);
         // Each byte is stored with a -128 bias, so the bytes -128, -127, -128 decode to 0 * 65536
         // + 1 * 256 + 0 = 256.
         int start = (header[0] + 128) * 65536 + (header[1] + 128) * 256 + header[2] + 128;
         int end;
         if (this.chapterNumber == 114) {
            end = start + 15;
         } else {
            end = (header[3] + 128) * 65536 + (header[4] + 128) * 256 + header[5] + 128;
         }

         // A span of 15 bytes, which chapter 114 always gets, accepts verses up to (15 + 3) / 3 =
         // 6. A higher verse shows message state 18 instead.
         if (verse > (end - start + 3) / 3) {
            in.close();
            this.state = 18;
            this.showMessage();
            return;
         }

         // The stream already sits past the bytes just read, so those are taken back off. The jump
         // then lands start bytes after this chapter's table entry, plus three bytes per earlier
         // verse.
         in.skip(start - (this.chapterNumber != 114 ? 6 : 3) + (verse - 1) * 3);
         in.read(header, 0, 3);
         in.close();
         // The verse's own 3-byte entry decodes the same way into the text offset that is loaded.
         start = (header[0] + 128) * 65536 + (header[1] + 128) * 256 + header[2] + 128;
         this.loadPageAt(start);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Moves the session to the page holding a text offset. If that page's break falls elsewhere, it
    * moves to the break page, and then the result is rendered.
    */
   private void loadPageAt(int offset) {
      if (this.session.engine == null) {
         this.session.open();
      }

      this.session.engine.position[0] = offset;
      this.session.engine.locatePage();
      // The page is one-based. For example, position[1] 250 with unitSize 100 gives page 3.
      short page = (short)(this.session.engine.position[1] / this.session.engine.unitSize + 1);
      // When a chapter has more than one page offset, position[1] is rewritten to the zero-based
      // page.
      if (this.session.engine.pageOffsets[this.session.engine.position[0]].length != 1) {
         this.session.engine.position[1] = page - 1;
      }

      this.setSelection(this.session.engine.position[0]);
      this.selectedIndex = -1;
      // A status of -1 makes showResult choose state 1, unless the break search below changes it.
      this.session.status = this.selectedIndex;
      this.session.seekPage(page);
      if (this.session.engine.pageOffsets[this.session.engine.position[0]].length == 1) {
         // With a single page offset, the offset is made relative to that offset's start before
         // findBreak.
         offset -= this.session.engine.pageOffsets[this.session.engine.position[0]][0];
      }

      short breakPage = this.session.findBreak(page, offset);
      if (page != breakPage) {
         // Status -10 is neither -1 nor -6, so showResult then ends in state 6.
         this.session.status = -10;
         this.session.seekPage(breakPage);
      }

      this.showResult();
   }
}
