/*
 * Draws byte-coded text into a new off-screen Image, mixing glyph images with ASCII text drawn by
 * the device font. loadGlyphs must run first, because renderSpan reads glyphs, widths, asciiWidths
 * and markers. renderLine and renderHighlighted pick a span between separator bytes and pass it to
 * renderSpan. renderSpan walks the bytes, tracks the pen through head (width left on the line,
 * counting down from contentWidth) and lineY, and calls newLine and drawSymbol, which may replace
 * buffer with a taller image. All of these share the instance fields as scratch state, so one
 * instance renders one span at a time.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer {
	Image[] glyphs;
	Image buffer;
	Font font;
	StringBuffer word;
	Graphics graphics;
	int background=0xFFFFFF, highlight=0xFFFF55;
	short width, height, contentWidth, lineY, resourceLength;
	byte lineSpacing, originX, originY;
	byte errorCode=0, wordSpacing=3, baseLineHeight=20;
	byte ascent, yOffset;
	boolean leftToRight=true, clipToHeight=false;
	byte[] widths, asciiWidths, resourceData;
	short maxBytes, head, startOffset;
	byte glyphOffset, highlightType;
	Image[] markers;
	short[] matchPosArray=null;
/**************************************************
* Constructor: picks the font and sets up the line metrics
**************************************************/
	public TextRenderer() {
		maxBytes=200;
		originY=0;
		originX=0;
		// The font height nearest to 15 wins. With heights 12, 16 and 20 the differences are 3, 1
		// and 5, so the medium size is used.
		int[] sizes={Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
		byte difference = 127;
		byte best=0;
		for (byte j=0; j<3; j++) {
			byte jHeight = (byte)Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[j]).getHeight();
			if(difference > Math.abs(jHeight-(baseLineHeight-5))){
				difference=(byte)Math.abs(jHeight-(baseLineHeight-5));
				best=j;
			}
		}//isolate font with closest font.height to 15=baseLineHeight-5 and use it
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[best]);
		word=new StringBuffer(20);
		// The line pitch is at least 20 pixels, or the font height if that is larger.
		lineSpacing=baseLineHeight=(byte)Math.max(font.getHeight(),baseLineHeight);
		yOffset=0;
		// With yOffset 0 this is 15 minus the font baseline, so a baseline of 12 gives an ascent
		// of 3.
		ascent=(byte)(yOffset+9+4-font.getBaselinePosition()+2);
		markers=new Image[3];
	}
/**************************************************
* This method loads the glyph images and the ASCII
* character widths into their arrays and returns
* a value derived from the sum of all widths.
**************************************************/
	final int loadGlyphs() {
		// each glyph in e.chs is raw PNG data without header and footer;
		// b.png holds the data lengths, later replaced by the glyph widths
		glyphs=new Image[96];
		widths=new byte[96];
		// PNG header
      byte[] PNGHEADER = {
               ( byte ) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
               0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00  };	// IHDR chunk type
      // PNG footer
      byte[] PNGFOOTER = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte)0xae, 0x42, 0x60, (byte)0x82 };	// IEND with checksum
		int widthSum=0;
		try {
			InputStream glyphData=getClass().getResourceAsStream("e.chs"),
  lengthData=getClass().getResourceAsStream("b.png");
  			// The length table starts after a fixed number of skipped bytes, one unsigned byte per
  			// glyph.
  			lengthData.skip(0x75);
			lengthData.read(widths); 	
			
			byte[] tmp=new byte[200];
			for (byte i=0; i<96; i++) {
				// Lengths are read as unsigned, so -56 means 200. The total length+31 must fit in
				// the 200-byte tmp array.
				glyphData.read(tmp, 19, (widths[i]<0?widths[i]+256:widths[i]));
              System.arraycopy(PNGHEADER, 0, tmp, 0, 19);
              System.arraycopy(PNGFOOTER, 0, tmp, (widths[i]<0?widths[i]+256:widths[i])+19, 12);
				// The image is the 19-byte header, the data and the 12-byte footer, which gives
				// length+31 bytes.
				glyphs[i]=Image.createImage(tmp, 0, (widths[i]<0?widths[i]+256:widths[i])+31);
				// From here on, widths holds pixel widths rather than data lengths.
				widths[i]=(byte)glyphs[i].getWidth(); widthSum+=widths[i];
			}
			glyphData.close(); lengthData.close();
		} catch(Exception e) {errorCode=1;return 10;}
		asciiWidths=new byte[95];
		for(byte i=32; i<127; i++) {
			asciiWidths[i-32]=(byte)font.charWidth((char)i); widthSum+=asciiWidths[i-32];	
		}
		// The summed widths of 96 glyphs and 95 ASCII characters are divided by 180: a total of
		// 1800 gives 10.
		widthSum/=180;
		errorCode=0;
		// Symbols 3, 4 and 5 are loaded from 3.png, 4.png and 5.png and kept, so drawSymbol need
		// not reload them.
		for(byte i=3; i<6; i++) {
			loadPngResource(i);
			markers[i-3]=Image.createImage(resourceData, 0, resourceLength);
		}
		return widthSum;
	}
/**************************************************
* Renders the text between the first separator before
* position p and the first separator from p onwards
**************************************************/
	final void renderLine(byte[] b, short p) {
		errorCode=0; short j=0, requested=p;
		// Only the first maxBytes (200) bytes are searched for the start separator.
		if(p>maxBytes) p=maxBytes;
		// The span begins after the first separator in b[0..p), or at p+1 when there is none. The
		// second loop runs only when the requested position was above maxBytes.
		for(;j<p;j++) {if(b[j]==-32 || b[j]==-31 || b[j]==-13)break;}
		short start=startOffset=(short)(j+1);
		for(;p<requested;p++) {if(b[p]==-32 || b[p]==-31 || b[p]==-13)break;}
		// For example, a separator at 10 and p=50 gives start 11 and length 39, so bytes 11 to 49
		// are drawn. With requested 250 and a separator at 230, the length is 230-11=219.
		p-=startOffset;
		renderSpan(b, start, p);
	}
	final void renderSpan(byte[] b, short curPos, short length) {//curPos is the start and length the number of bytes
		try{
			errorCode=0; buffer=null; graphics=null; lineY=originY;
		// Every call starts a new image of width by height, and a null b returns right after
		// creating it.
		buffer=null; buffer=Image.createImage(width, height);
		graphics=buffer.getGraphics();
		if(b==null) return;
		graphics.setFont(font);
		graphics.setColor(background);
		graphics.fillRect(0,0,width,height);
		graphics.translate(originX,originY);
		// Drawing uses one pixel less in each direction. Both are restored at the end, or in the
		// catch once the Graphics exists.
		width-=1; height-=1;
		contentWidth=(short)(width-2*originX);
		graphics.setColor(0);
		word.delete(0, word.length());
		head=contentWidth;
		byte baseWidth=(byte)(glyphs[95].getWidth()); 
		short match=0;
		short end=(short)(length+curPos);
		while(curPos<end) {
			step: {
			short l;
			// Bytes from -12 upward are glyph images. Above 82 the index is l-33 and these glyphs
			// also get glyph 95 drawn under them; otherwise it is l+12, so -12 maps to 0 and 82 to
			// 94.
			if((l=(short)(b[curPos])) >= -12) {
				//a glyph that does not fit moves to the next line
				boolean onBase=l>82;
				short s=(short)((onBase)?widths[l-33]:widths[l+12]);
				// Bytes -2 to -10 take no width, so they never cause a wrap.
				if((head-s) < 0 && !( l<=-2 && l>=-10)) {
					// With clipToHeight set, rendering stops once another line would pass height;
					// every wrap point repeats this check.
					if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
					head=contentWidth;
					newLine();
				}
				// Marks -2 to -7 drop 2 pixels unless they are the first byte or follow -9. Other
				// marks get 0, and full glyphs get 4.
				if(l<=-2 && l>=-10) glyphOffset=(byte)((l>-8 && curPos!=0 && b[curPos-1]!=-9)?2:0);
				else glyphOffset=4;
				// matchPosArray holds inclusive start and end pairs, and match moves to the next
				// pair once the end byte is drawn.
				if(highlightType==2 && match<matchPosArray.length-1 && curPos>=matchPosArray[match] && curPos<=matchPosArray[match+1]) {
					graphics.setColor(highlight);
					short a=(short)(onBase?glyphs[l-33]:glyphs[l+12]).getWidth();
					graphics.fillRect(head-a,lineY+yOffset,a,lineSpacing-2);
					graphics.setColor(0);
					if(matchPosArray[match+1]==curPos)match+=2;
				}
				if(onBase) graphics.drawImage(glyphs[95], head-baseWidth ,lineY+yOffset+glyphOffset, Graphics.TOP|Graphics.LEFT);
				// With leftToRight set, x is head itself, so runs fill from the right edge
				// leftward. Otherwise x is mirrored as contentWidth-head. Mark -10 is shifted 2
				// pixels only while it is drawn.
				if(leftToRight && !( l<=-2 && l>=-10))head-=s;else if(l==-10)head-=2;
				graphics.drawImage((onBase?glyphs[l-33]:glyphs[l+12]), (leftToRight)?head:contentWidth-head ,lineY+yOffset+glyphOffset, Graphics.TOP|Graphics.LEFT);
				if(l==-10)head+=2; if(!leftToRight && !( l<=-2 && l>=-10)) head-=s;
			}else {
			switch(l) {
			case -32: {//space between words
				head-=wordSpacing;
				if(head < 0) {
					if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
					head=contentWidth;
					newLine();
				}else if(highlightType==2 && match<matchPosArray.length-1 && curPos>=matchPosArray[match] && curPos<=matchPosArray[match+1]) {
					graphics.setColor(highlight);
					graphics.fillRect(head,lineY+yOffset,wordSpacing,lineSpacing-2);
					graphics.setColor(0);
					if(matchPosArray[match+1]==curPos)match+=2;
				}
				// The glyph run after a space is measured so that the whole run moves to the next
				// line when it does not fit. A run at least as wide as a line is not moved, and it
				// breaks glyph by glyph instead.
				short next=(short)(curPos+1);
				if(next>=end) break step;
				short s=0;
				if(b[next]>=-12) {
					//width of the following glyph word
					for(;next<end && b[next]>=-12; next++) {
						if(!( b[next]<=-2 && b[next]>=-10)){
							s+=(b[next]<83)?widths[b[next]+12]:widths[b[next]-33];
					}}
					if(((head-s) < 0) && (s<contentWidth)){
						if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
						head=contentWidth;
						newLine();
				}}
				break step;
				}
			// These bytes draw nothing but still go through the lookahead after the switch.
			case -31: case -30:
				break;
			case -15: {//symbol: position, symbol id and its parameters
				// b[curPos+1] is the position and b[curPos+2] the symbol id. For id 4, brPos
				// counts the bytes up to the next -15 minus two: a hit at curPos 10 with -15 at 16
				// gives 16-11-2=3. curPos is left on the id byte.
				int i=(curPos+1); short brPos;
				if(b[i+1]!=4) {
					brPos=1;
				}else {
					for(brPos=(short)(i);b[brPos]!=-15;brPos++);
					brPos=(short)(brPos-i-2);
				}
				drawSymbol(b[i],b[(curPos=(short)(i+1))],brPos);
				if(b[curPos]==5) {
					if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
					head=contentWidth;
					newLine(); 
					break step;
				}
				break;
				}
			case -13: //mark for a new line
				if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
				head=contentWidth;
				newLine();
				break step;
			default: {//plain text, drawn with the font
				// ASCII text is stored negated, so -65 is drawn as 'A'. -32 continues the run as a
				// space.
				word.append((char)(b[curPos]*-1));
				short fitLength=0, fitWidth, runWidth;
				runWidth=fitWidth=(short)(asciiWidths[b[curPos]*-1-32]);
				while(curPos+1<end && b[curPos+1]<-12 && b[curPos+1]!=-13 && b[curPos+1]!=-31 && b[curPos+1]!=-30 && b[curPos+1]!=-15){
					runWidth+=(asciiWidths[b[curPos+1]*-1-32]);
					word.append((char)(b[curPos+1]*-1));
					if((head-runWidth) > 0) {
						// A space that still fits is remembered as the break point, and the text
						// up to it is drawn when a later character overflows.
						if(b[curPos+1]==-32) { fitLength=(short)word.length(); fitWidth=runWidth; }//remember the last space that still fits
					}else if(fitLength != 0) {
						String s=word.toString();
						if(leftToRight)head-=fitWidth;
						graphics.drawSubstring(s, 0, fitLength, (leftToRight)?head:contentWidth-head, lineY+ascent, Graphics.TOP|Graphics.LEFT);
						if(!leftToRight)head-=fitWidth;
						word.delete(0, fitLength);
						fitLength=0; runWidth-=fitWidth; fitWidth=0;
						if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
						head=contentWidth;
						newLine();
					}else if(head < contentWidth){
						if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
						head=contentWidth;
						newLine();
					}else {
						String s=word.toString();
						graphics.drawSubstring(s, 0, s.length()-1, 0, lineY+ascent, Graphics.TOP|Graphics.LEFT);
						word.delete(0, s.length()-1);
						fitLength=0; fitWidth=0; runWidth=(short)(asciiWidths[b[curPos+1]*-1-32]);
						if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
						head=contentWidth;
						newLine();
					}
					curPos++;
				}
					String s=word.toString();
					word.delete(0, word.length());
					short wordWidth=(short)(font.stringWidth(s));
					if((head-wordWidth) < 0) {
						if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
						head=contentWidth; 
						newLine();
					}
					if(leftToRight)head-=wordWidth;
					graphics.drawString(s, (leftToRight)?head:contentWidth-head, lineY+ascent, Graphics.TOP|Graphics.LEFT);
					if(!leftToRight)head-=wordWidth;
					break step;
				}
			}
					// After non-glyph bytes the next glyph run is measured in the same way as
					// after a space.
					short next=(short)(curPos+1);
					if(next<end){
							short s=0;
							if(b[next]>=-12) {
							for(;next<end && b[next]>=-12; next++) {
								if(!( b[next]<=-2 && b[next]>=-10)){
									s+=(b[next]<83)?widths[b[next]+12]:widths[b[next]-33];
							}}
							if(((head-s) < 0) && (s<contentWidth)){
								if(clipToHeight && lineY+2*lineSpacing > height){curPos=end;continue;}
								head=contentWidth;
								newLine();
							}}
						}
			}
			}
			curPos++;
		}
		graphics=null;
		width+=1;  height+=1;
		// A failed render gives back the pixel taken off width and height once it was taken.
		}catch(Exception e){e.printStackTrace(); if(graphics!=null){width+=1; height+=1; graphics=null;}}
	}
/**************************************************
* This method draws a symbol image at the given
* position and moves the pen after it
**************************************************/
	private void drawSymbol(byte position, byte symID, int brPos) {
		// Position 3 first moves the pen up one line.
		if(position==3) {lineY-=baseLineHeight;}
		Image img;
		if(symID >= 3 && symID <= 5) img=markers[symID-3];
		else{
			loadPngResource(symID);
			if(resourceData==null) return;
			img=Image.createImage(resourceData, 0, resourceLength);
			if(img==null) return;
		}
		if(img==null) return;
		int x=head, size=img.getWidth(), y=lineY;
		switch(position) {
		case 0: case 4:
			// Positions 0 and 4 place the image to the left of the pen when head exceeds its
			// width, plus brPos*9 and the width of markers[1] for id 4. Otherwise it goes at the
			// right edge of the next line.
			x=((head>(img.getWidth()+((symID==4)?(brPos*9+markers[1].getWidth()):0)))?head-img.getWidth():contentWidth-img.getWidth());
			y=((head>(img.getWidth()+((symID==4)?(brPos*9+markers[1].getWidth()):0)))?lineY:lineY+baseLineHeight);
			// Images shorter than a line are centred against the text baseline.
			if(img.getHeight()<baseLineHeight)y+=ascent+font.getBaselinePosition()-9-(img.getHeight()-9)/2;
		; break;
		case 1: x=(contentWidth-img.getWidth())/2; y=lineY+baseLineHeight; break;
		case 2: x=contentWidth-img.getWidth(); y=lineY+baseLineHeight; break;
		case 3: x=0; y=lineY+baseLineHeight; 
		}
		//grow the buffer when the image does not fit
		if(y+img.getHeight() > height) {height=(short)(y+img.getHeight());
			// The image is one pixel larger than width and height, because those are one short
			// while drawing.
			Image resized=Image.createImage(width+1, height+1);
			graphics=resized.getGraphics();
			graphics.setColor(background);
			graphics.fillRect(0,0,width+1,height+1);
			graphics.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
			buffer=null;
			buffer=resized;
			graphics.translate(originX,originY);
		}
		graphics.drawImage(img,x,y,Graphics.TOP|Graphics.LEFT);
		//resume
		graphics.setColor(0);
		graphics.setFont(font);
		// Position 1 and any other value above 4 continue below the image. Positions 2 and 3, and
		// 0 when it wrapped, move one line down.
		if(position>0 && position!=2 && position!=3)lineY=(short)(y+img.getHeight());
		else{if(position==3 || position==2 || head<=img.getWidth()+((symID==4)?(brPos*9+markers[1].getWidth()):0)) {lineY+=baseLineHeight;}
		}
		this.head=(short)x;
		// Position 2 recentres the pen. With contentWidth 200, size 20 and brPos 3 this gives
		// (200-40)/2+20=100, plus 21/2=10, so 110.
		if(position==2) {head=(short)((contentWidth-2*size)/2+size); head+=(brPos*7)/2;}
	}	
	private void loadPngResource(byte n) {
		InputStream in=getClass().getResourceAsStream(""+n+".png");
        if (in == null) return;
		try {
			int available=in.available();
			// The array only grows, so it may be longer than resourceLength, and callers pass
			// resourceLength to createImage.
			if(resourceData==null || resourceData.length < available) {
				resourceData=null;
				resourceData=new byte[available];
			}
			in.read(resourceData, 0, available);
			in.close();
			resourceLength=(short)available;
		} catch (IOException e) { resourceData=null; }
	} 
/**************************************************
* Prepare for rendering a line with the matched ranges highlighted
**************************************************/
	final void renderHighlighted(byte[] b, short size, int[] positions, short matchLength) {
		// The array is reallocated only when the number of pairs changes.
		if(matchPosArray==null || matchPosArray.length != positions.length*2) {
			matchPosArray=null;
			matchPosArray=new short[positions.length*2];
		}
		// End is inclusive: position 40 with matchLength 5 gives (40,44).
		short  lastOffset=(short)(matchLength-1); int index=0;
		for(int k=0; k<positions.length; k++) {
			matchPosArray[index]=(short)positions[k]; index++;
			matchPosArray[index]=(short)(positions[k]+lastOffset); index++;
		}
		renderLine(b, size);
	}
/**************************************************
* Utilities        
**************************************************/
	private void newLine() {
		// When the next line would pass height, the image grows to lineY+lineSpacing (+1) and the
		// old content is copied in. The new Graphics needs its translation, colour and font set
		// again.
		lineY+=lineSpacing;
				//grow the buffer when the next line does not fit
				if(lineY+lineSpacing > height) {height=(short)(lineY+lineSpacing);
				Image resized=Image.createImage(width+1, height+1);
				graphics=resized.getGraphics();
				graphics.setColor(background);
				graphics.fillRect(0,0,width+1,height+1);
				graphics.drawImage(buffer,0,0, Graphics.TOP|Graphics.LEFT);
				buffer=null;
				buffer=resized;
				graphics.translate(originX,originY);
				graphics.setColor(0);
				graphics.setFont(font);
				}
	}
}
