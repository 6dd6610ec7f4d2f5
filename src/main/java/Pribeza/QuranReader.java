/*
 * Gives page-by-page navigation, bookmarks and text search over a book read in fixed pages of
 * pageSize bytes, built on an engine object and a store object. open creates the engine, the
 * store, the page buffer and the line holder when they are missing, and most entry points call it
 * first. A single status field carries every result: positive values are errors copied from the
 * engine or store, -1 means page moves are written to store.lastPage and store.lastChapter, and
 * -10 marks a seek made by a search that is not written. Searches call the engine's findPattern,
 * then rewind and seekPage to show the hit, with findBreak picking the page.
 */
package Pribeza;

public final class QuranReader {
	BookReader engine;
	BookStore store;
	short pageIndex=0, dataLength=0;
	byte[] buffer;
	byte[] headerText={(byte)'K',(byte)'Z',(byte)14,(byte)60,(byte)-32,
	(byte)'L',(byte)'Z',(byte)'Q',(byte)'h'};
	short pageSize=100;
	byte searchMode = 0;
	boolean caseSensitive=false;
	int status = 0;
	ItemBuffer currentLine;
	
	/**
	 * An engine or store that already exists is reused, and engine.state is reset to 0 in either
	 * case. The engine buffer holds two pages (2*100=200 bytes by default). A new store that
	 * openStore rejects is filled from the engine's readIndex. Afterwards status is the engine
	 * state, or the store status when the engine reports 0.
	 */
	final void open() { if(this.engine==null){
		this.engine = new BookReader();	engine.bufferSize=(short)(this.pageSize*2);
		this.engine.unitSize=this.pageSize;	this.engine.allocBuffer(); engine.openBook(); }
									  else engine.state=0;
									  
	if(this.store==null){ this.store = new BookStore(); 
		this.store.storeName = "Quran";
		if(!this.store.openStore()) this.store.saveEntries(this.engine.readIndex());
		} else engine.state=0; 
	if(this.buffer == null) this.buffer = new byte[this.pageSize*2];
	// pageIndex 0 means no page has been read yet, so nextPage reads page 1 next.
	this.dataLength = this.pageIndex = 0;
	if(this.currentLine==null) this.currentLine=new ItemBuffer();
	this.status = this.engine.state;
	if(this.status==0)this.status = this.store.status;}
	
	final void close()
	{this.release(); this.engine=null; this.store=null; this.buffer=null; this.currentLine=null;}
    
	final ItemBuffer[] getBookmarks(){
    // Only a leftover positive error is cleared; the negative markers -1 and -10 survive, so page
    // tracking is not lost.
    if(this.status > 0) this.status = 0;
    if(this.store==null) this.open();
    this.store.loadEntries();
    if(this.store.status > 0) this.status = this.store.status;
    return this.store.entries;
 }
	final void removeBookmark( byte index ) {
    if(this.status > 0) this.status = 0;
	if(this.store==null) this.open(); this.store.removeEntry( index );
	if(this.store.status > 0) this.status = this.store.status;
	}

	final void addBookmark( String name ) {
	if(this.status > 0) this.status = 0;
    if(this.store==null) { 
    this.open();
	if(this.status > 0) return;
	}
	// The bookmark offset is the end of the page shown. For example, page 3 with pageSize 100, a
	// chapter starting at 5000 and 80 bytes read gives 200+5000+80=5280.
	this.store.appendEntry( name.getBytes(), (this.pageIndex-1)*this.pageSize+this.engine.pageOffsets[this.engine.chapterIndex][0]+this.dataLength);
	if(this.store.status > 0) this.status = this.store.status;
	}
	
	final void reload() {
	if(this.store==null) this.open();
	// Loading the saved chapter into status makes rewind, which sees a value >= 0, seek that
	// chapter and switch status to -1, so the following seekPage records again.
	this.status = this.store.lastChapter;
	rewind();
	seekPage(store.lastPage);
	}
	
	final void rewind() { if(this.engine==null) { this.open(); }
	    if(this.status >= 0) {
	    engine.chapterIndex=this.status;
		engine.pageIndex = 0; engine.state = -1; this.status = engine.state;
		engine.seekChapter(); return; }
	// A negative status, such as -1 or -10, gives chapter 0 and is passed on to the engine
	// unchanged.
	engine.chapterIndex=0;
		engine.pageIndex = 0; engine.state = this.status;
		engine.seekChapter();
	}
	
	final void nextPage() { seekPage((short)( this.pageIndex+1 )); }
	
	final void previousPage() {
		// Page 1 has no predecessor, so status 2 is reported instead of seeking.
		if(this.pageIndex==1) this.status = 2;
		else this.seekPage((short) ( this.pageIndex-1 ));
	}
	
	final void release() { if(this.engine!=null) { this.engine.closeBook(); }
	 if(this.store!=null) this.store.closeStore();
	}
	
	final void seekPage( short p) {
	if(this.engine == null) { this.open(); }
	if(this.status==-1){
		this.store.lastPage=p; this.store.lastChapter=(short)engine.chapterIndex;
	}
	this.pageIndex=p;
	// -10 reaches the engine as -1, the same value a recorded move gives, while the store is left
	// alone.
	this.engine.state = this.status==-10 ? -1 : this.status;
	// Page p starts (p-1)*pageSize into the chapter: page 3 starts at 200.
	this.engine.chapterOffset = (p-1)*this.pageSize;
    this.engine.readChunk();
    // When the engine fails, the page number steps back by one, but never below 1, and the stored
    // page does too when recording. The buffer keeps the last page that was read.
    if(this.engine.state > 0) { if(this.pageIndex!=1) {this.pageIndex--;
	if(this.status==-1) this.store.lastPage--;
	}
	 this.status = this.engine.state; return; }
	this.dataLength = this.engine.bytesRead;
    System.arraycopy(this.engine.buffer, 0, this.buffer, 0, this.dataLength);
	this.status = this.engine.state;
	}
	
	final void findFirst(byte[] pattern, byte[] altPattern) {
	if(this.engine==null) this.open();
	this.engine.pattern=pattern;
	this.engine.altPattern=altPattern;
	this.engine.chapterLength=this.engine.totalLength;
	switch(this.searchMode) {
	// Mode 1 starts searching at the saved page. Mode 2 searches from 0 up to the end of the saved
	// page and then falls into default, which only repeats searchPos=0.
	case 1 : this.engine.searchPos = this.engine.pageOffsets[this.store.lastChapter][0]+((this.store.lastPage-1)*this.pageSize); break;
	case 2 : this.engine.searchPos = 0; this.engine.chapterLength=this.engine.pageOffsets[this.store.lastChapter][0]+(this.store.lastPage*this.pageSize);
	default : this.engine.searchPos = 0; break;
	} this.engine.caseSensitive= this.caseSensitive;
	this.engine.matchPage=-1;
	this.engine.findPattern();
	// The chapter of the hit goes into status so that rewind seeks it.
	if(this.engine.state > 0) { this.status = this.engine.state; return; }this.status=this.engine.position[0];
    this.rewind();
	this.status=-10;
    this.seekPage( this.engine.matchPage );
	// When the chapter's pageOffsets row has one entry, matchPos is first reduced by the chapter's
	// start. It is later reduced by the start of the page shown, which makes it an index into the
	// page buffer.
	if(engine.pageOffsets[engine.position[0]].length==1)engine.matchPos= engine.matchPos-( engine.pageOffsets[engine.position[0]][0]);
	// With no separator before the hit, the previous page is shown instead.
	short breakPage=this.findBreak(this.engine.matchPage, this.engine.matchPos);
	if(this.engine.matchPage!=breakPage){this.status=-10; this.seekPage(breakPage);}
	if(engine.pageOffsets[engine.position[0]].length==1)engine.matchPos= engine.matchPos-(this.pageIndex-1)*pageSize;
	}
	
	final short findBreak(short page, int offset) {//returns the previous page when no separator precedes the offset in the buffer
	// 250 becomes 50 with pageSize 100; offset 0 returns page-1, except on page 1, which has no page before it.
	offset %= this.pageSize;
		short b=0;
		for(;b<offset;b++){if(this.buffer[b]==-32 || this.buffer[b]==-31 || this.buffer[b]==-13)break;}
		if(b==offset && page>1) return (short)(page-1);
		return page;
	}
	
	final void findNext() { 
 // The search continues just past the previous hit. Mode 1 needs no case because searchPos already
 // follows that hit.
 this.engine.searchPos = this.engine.foundOffset+this.engine.matchLength;
 this.engine.chapterLength=this.engine.totalLength;
	switch(this.searchMode) {
	case 2 : this.engine.chapterLength=this.engine.pageOffsets[this.store.lastChapter][0]+(this.store.lastPage*this.pageSize);
	default : break;
	} this.engine.findPattern();
	if(this.engine.state > 0) { this.status = this.engine.state; return; }
    this.status=this.engine.position[0];
    this.rewind();
	this.status=-10;
    this.seekPage( this.engine.matchPage );
	if(engine.pageOffsets[this.engine.position[0]].length==1)engine.matchPos= engine.matchPos-(engine.pageOffsets[this.engine.position[0]][0]);
	short breakPage=this.findBreak(this.engine.matchPage, this.engine.matchPos);
	if(this.engine.matchPage!=breakPage){this.status=-10; this.seekPage(breakPage);}
	if(engine.pageOffsets[engine.position[0]].length==1)engine.matchPos= engine.matchPos-(this.pageIndex-1)*pageSize;
	}
	
}
