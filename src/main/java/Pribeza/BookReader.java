/*
 * Reads book text from bundled resources into a shared byte buffer, one buffer-sized chunk at a
 * time, and searches it. The book is spread over files named book1.chs onward; chapterStarts gives
 * the first chapter index held by each file, and pageOffsets gives each chapter's start as an
 * offset into all files laid end to end. The field state picks the source: -1 reads book chapters,
 * -2 to -9 read a section of a.png located through seekTable, and a positive value records the
 * last failure or end. A caller sets bufferSize and unitSize, sets state and chapterIndex, calls
 * seekChapter, then calls readChunk after each change of chapterOffset. findPattern scans the
 * files for pattern and uses locatePage to turn the hit into a chapter and offset.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

public final class BookReader{
  byte[] buffer = null;
  int state = 0;

  short bufferSize = 0;
  short bytesRead = 0;
  short writeOffset;
  short unitSize;

  /**
   * Chapter being read; it indexes pageOffsets, so it must stay below pageOffsets.length.
   */
  int chapterIndex = 0;
  int pageIndex = 0;
  int chapterLength = 0;
  /**
   * Requested read position within the current chapter; readChunk reads from here and may reset it
   * to zero after moving the stream.
   */
  int chapterOffset;
  /**
   * Chapter-relative offset of the data now at the front of buffer.
   */
  int prevOffset = 0;
  int chunkLength;
  int totalLength;
  int lastChunkLength = 0;
  int prevChunkLength;
  int foundOffset;

  /**
   * Result of locatePage: holds an absolute offset on entry, then the chapter index and the offset
   * within that chapter.
   */
  int[] position = {0, 0};
  /**
   * Entry b is the first chapter of file book(b+1).chs, so chapters 4 to 5 sit in book3.chs, and
   * the last entry ends the last file.
   */
  short[] chapterStarts = {0, 2, 4, 6, 9, 13, 18, 23, 28, 35, 41, 49, 59, 75, 95, 114};
  /**
   * Entries 0 to 7 are skip offsets into a.png for states -2 to -9; entries 8 to 15 are the
   * matching section lengths.
   */
  short[] seekTable = {1539, 1697, 1832, 2316, 2703, 3408, 3764, 5308, 158, 135, 484, 387, 705, 356, 1544, 1341};

  int[][] pageOffsets = {{0}, {787}, {119358}, {187077}, {259493}, {312663}, {372088}, {441372}, {467782}, {520532}, {556256}, {594907}, {631176},
    {648884}, {666899}, {682853}, {722684}, {756472}, {790209}, {811651}, {841279}, {868116}, {895285}, {918414}, {946112}, {966086}, {997387}, {1022446}, {1053193},
    {1075272}, {1093914}, {1105095}, {1113525}, {1142785}, {1162217}, {1178542}, {1195235}, {1217912}, {1235909}, {1261031}, {1287459}, {1304840}, {1322722}, {1342052},
    {1350406}, {1360224}, {1373362}, {1385537}, {1398265}, {1405276}, {1413976}, {1422854}, {1429849}, {1438107}, {1446584}, {1456090}, {1465732}, {1478068}, {1487911},
    {1497530}, {1505093}, {1509582}, {1513704}, {1517736}, {1523239}, {1529287}, {1535407}, {1542480}, {1550017}, {1556307}, {1561904}, {1566901}, {1573160}, {1577646},
    {1584076}, {1588654}, {1594246}, {1599925}, {1604550}, {1609190}, {1613188}, {1616050}, {1618378}, {1622550}, {1625377}, {1628166}, {1629805}, {1631864}, {1634310},
    {1638081}, {1640181}, {1641936}, {1644112}, {1645538}, {1646368}, {1647365}, {1649743}, {1650472}, {1652654}, {1653756}, {1654959}, {1655936}, {1656985}, {1657456},
    {1658345}, {1658957}, {1659527}, {1660259}, {1660699}, {1661448}, {1661996}, {1662662}, {1663064}, {1663685}, {1664173}
  };

  byte[] pattern;
  byte[] altPattern;
  int searchPos = 0;
  int matchPos = 0;
  short matchPage;

  short patternLength = 0;
  short matchLength = 0;
  boolean caseSensitive = false;

  InputStream stream;

  final void allocBuffer(){
    if(buffer == null) {
      buffer = new byte[bufferSize];
    }
    if(state > 0) state = 0;
  }
  /**
   * Opens book1.chs and reads the total text length stored in a.png. A missing book1.chs sets
   * state 1.
   */
  final void openBook(){
    stream = getClass().getResourceAsStream("book1.chs");
    if(state > 0) state = 0;
    if(stream == null){
      state = 1;
      return;
    }
    try{
      InputStream in = getClass().getResourceAsStream("a.png");
      in.skip(6649);
      // The byte read here, minus 128, is the count of further bytes to skip before the stored
      // length.
      in.skip(in.read() - 128);
      byte[] buf = new byte[3];
      in.read(buf, 0, 3);
      // Three bytes, each biased by -128, form a big-endian 24-bit number; bytes -128, -127, 0
      // give 0*65536 + 1*256 + 128 = 384.
      chapterLength = (128 + buf[0]) * 65536 + (128 + buf[1]) * 256 + (128 + buf[2]);
      totalLength = chapterLength;
      in.close();
    }catch(IOException iox){
      state = 1;
      return;
    }
  }
  final void closeBook(){
    if(stream != null){
      try{
        stream.close();
        if(state > 0) state = 0;
      }catch(IOException iox){
        state = 2;
      }
    }
  }
  /**
   * Drops any open stream and reopens at the start of the unit chosen by state and chapterIndex,
   * resetting the read position so the next readChunk starts from zero.
   */
  final void seekChapter(){
    chapterOffset = 0;
    prevOffset = 0;
    bytesRead = 0;
    if(stream != null) {
      try{
        stream.close();
      }catch(Exception ex){}
      stream = null;

    }
    switch(state){
      case -2 : case -3 : case -4 : case -5 : case -6 : case -7 : case -8 : case -9 : {
        try{
          stream = getClass().getResourceAsStream("a.png");
          // For state -2 this skips seekTable[0] = 1539 bytes and takes seekTable[8] = 158 as the
          // section length; state -9 uses entries 7 and 15.
          stream.skip(seekTable[-state - 2]);
          chapterLength = seekTable[-state + 6];
        }catch(Exception iox){
          stream = null;
        }
      }
      break;
      case -1 : {
        if(stream!=null) closeBook();
        // Finds the first file whose first chapter lies beyond chapterIndex; for chapter 5 the
        // loop stops at b = 3 (chapterStarts[3] = 6), opens book3.chs and skips pageOffsets[5] -
        // pageOffsets[4] = 53170 bytes.
        for(byte b=1;b<chapterStarts.length;b++){
          if(chapterIndex < chapterStarts[b]){
            stream = getClass().getResourceAsStream(new StringBuffer().append("book").append(b).append(".chs").toString());
            chapterLength = pageOffsets[chapterIndex][0] - pageOffsets[chapterStarts[b-1]][0];
            break;
          }
        }
        try{
          stream.skip(chapterLength);
          // Length is the distance to the next chapter's start, or to totalLength for the last
          // chapter; chapter 5 gets 372088 - 312663 = 59425.
          chapterLength = ((chapterIndex + 1 == pageOffsets.length) ? totalLength : pageOffsets[chapterIndex+1][0]) - pageOffsets[chapterIndex][0];
          pageIndex = 0;
        }catch(Exception iox){
          stream = null;
        }
      }
    }
  }
  /**
   * Fills buffer with the bytes at chapterOffset, and sets bytesRead to the count now valid in
   * buffer. Reading forward reuses the open stream, and reading backward reopens it. If no stream
   * is open, state 0 falls back to openBook.
   */
  final void readChunk(){
    if(buffer == null){
      buffer = new byte[bufferSize];
    }
    if(stream == null){
      // A chapter or section that seekChapter could not open has no stream: an error, not book1.
      if(state < 0) state = 3;
      else openBook();
      if(state > 0) return;
    }
    // Keeps the size of the previous chunk, because the stream now sits at prevOffset +
    // prevChunkLength and forward skips are measured from there.
    if(lastChunkLength != 0){
      prevChunkLength = lastChunkLength;
    }else{
      prevChunkLength = bufferSize;
    }
    lastChunkLength = bufferSize;
    // A chapter row with more than one offset is read entry by entry: chapterOffset / unitSize
    // picks the entry, and the chunk runs to the next entry, the next chapter or totalLength.
    if(pageOffsets[chapterIndex].length > 1){
      if(chapterOffset / unitSize == pageOffsets[chapterIndex].length) {
        state = 4;
        return;
      }
    }else
    if(chapterLength <= chapterOffset) {
      if(pageIndex + 1 == pageOffsets[chapterIndex].length){
        state = 4;
      }
      return;
    }
    if(pageOffsets[chapterIndex].length > 1) {
      lastChunkLength = chapterOffset / unitSize;
      chapterOffset = pageOffsets[chapterIndex][lastChunkLength] - pageOffsets[chapterIndex][0];
      if(lastChunkLength != pageOffsets[chapterIndex].length - 1) {
        lastChunkLength = pageOffsets[chapterIndex][lastChunkLength + 1] - pageOffsets[chapterIndex][lastChunkLength];
      }else{
        if(pageOffsets.length - 1 == chapterIndex) {
          lastChunkLength = totalLength - pageOffsets[chapterIndex][lastChunkLength];
        }else{
          lastChunkLength = pageOffsets[chapterIndex + 1][0] - pageOffsets[chapterIndex][lastChunkLength];
        }
      }
    }
    try{ // got residue bytes? move to front, read remaining.
      if(bytesRead != 0) {
        if(chapterOffset > prevOffset){
          // A target beyond half of the previous chunk is reached by skipping from the stream's
          // current position: with prevOffset 0, prevChunkLength 512 and target 1000, the stream
          // skips 488 bytes and a full chunk is read.
          if(prevOffset + prevChunkLength / 2 < chapterOffset){
            chunkLength = chapterOffset;
            chapterOffset -= prevOffset + prevChunkLength;
            prevOffset = chunkLength;
            chunkLength = lastChunkLength;
            writeOffset = 0;
          }else{
            // Otherwise the second half of the buffer moves to the front and only the other half
            // is read behind it, so with a 512-byte chunk 256 bytes are kept and 256 are read at
            // offset 256.
            writeOffset = (short) (lastChunkLength / 2);
            System.arraycopy(buffer, writeOffset, buffer, 0, writeOffset);
            chunkLength = writeOffset;
            prevOffset = chapterOffset;
            chapterOffset = 0;
          }
        }else{
          // An InputStream cannot move backward, so a backward move reopens the file or section
          // and skips from its start again.
          stream.close();
          if(state == -1) {
            stream = null;
            for(byte b=1;b<chapterStarts.length;b++){
              if(chapterIndex < chapterStarts[b]){
                stream = getClass().getResourceAsStream(new StringBuffer().append("book").append(b).append(".chs").toString());
                stream.skip(pageOffsets[chapterIndex][0] - pageOffsets[chapterStarts[b-1]][0]);
                break;
              }
            }

          }else{
            stream = getClass().getResourceAsStream("a.png");
            stream.skip(seekTable[-state - 2]);
            chapterLength = seekTable[-state + 6];
          }
          prevOffset = chapterOffset;
          chunkLength = lastChunkLength;
          writeOffset = 0;
        }
      }else{ // or just read first block
        prevOffset = chapterOffset;
        chunkLength = lastChunkLength;
        writeOffset = 0;
      }
      stream.skip(chapterOffset);
      // The read is cut at the chapter end; the position used is prevOffset when chapterOffset was
      // zeroed. A 158-byte section with a 512-byte chunk reads 158 bytes.
      if( ( (chapterOffset == 0) ? prevOffset : chapterOffset ) + chunkLength > chapterLength){
        chunkLength = chapterLength - ( (chapterOffset == 0) ? prevOffset : chapterOffset );
      } 
      bytesRead = (short) stream.read(buffer, writeOffset, chunkLength);
      // In the half-keep case writeOffset equals chunkLength, so the kept half is added: 256 read
      // plus 256 kept gives bytesRead 512.
      bytesRead = (short) (bytesRead + ((writeOffset == chunkLength && bytesRead != -1) ? writeOffset : 0));
      if(state == -1) {
        // Only the newly read bytes are shifted by 0x31; the kept half was shifted on an earlier
        // call.
        for(int i=writeOffset;i<bytesRead;i++) buffer[i] = (byte) (buffer[i] - 0x31);
      }
      // End of stream before the chapter length is reached still reports the remaining length as
      // read.
      if(bytesRead == -1 && chapterLength > chapterOffset){
        bytesRead = (short) (chapterLength - ( (chapterOffset == 0) ? prevOffset : chapterOffset ) );
      }
      if(bytesRead == -1){
        state = (state == -1) ? 4 : 2;
        return;
      } else{
        if(state > 0) state = 0;
        return;
      }
    }catch(IOException iox){ // assume trouble with file.
      state = 3;
      return;
    }
  }
  final ItemBuffer[] readIndex(){
    InputStream in = getClass().getResourceAsStream("a.png");
    try{
      in.skip(6649);
      in.skip(in.read() - 125);
      byte count = (byte) (in.read() - 128);
      byte[] buf = new byte[3];
      ItemBuffer[] entries = new ItemBuffer[count];
      for(byte b=0;b<count;b++){
        entries[b] = new ItemBuffer();
        entries[b].nameLength = (byte) (in.read() - 128);
        in.read(entries[b].name, 0, entries[b].nameLength);
        in.read(buf, 0, 3);
        entries[b].offset = (128 + buf[0]) * 65536 + (128 + buf[1]) * 256 + (128 + buf[2]);
      }
      in.close();
      if(state > 0) state = 0;
      return entries;
    }catch(Exception ex){
      state = 100;
      return null;
    }
  }
  /**
   * Searches from the absolute offset searchPos through every book file for pattern, comparing
   * bytes after subtracting 0x31. On a hit it sets matchPos, matchLength, matchPage and position;
   * otherwise state becomes 12. Any open reading stream is closed, so the next readChunk reopens
   * via openBook, and state stays positive until seekChapter is called again.
   */
  final void findPattern(){
    matchPos = -1;
    try{
      bytesRead = 0;
      if(stream != null){
        stream.close();
        stream = null;
      }
      byte file = 1;
      int going = 1;
      short start = -1;
      short matched = 0;
      short carry = 0;
      writeOffset = 0;
      chunkLength = bufferSize;
      patternLength = (short) pattern.length;
      if(searchPos >= 0) {
        for(byte b=1;b<chapterStarts.length;b++){
          if(searchPos < pageOffsets[chapterStarts[b]][0]){
            stream = getClass().getResourceAsStream(new StringBuffer().append("book").append(b).append(".chs").toString());
            // Turns searchPos into an offset within the chosen file; available() then stands as
            // that file's length.
            searchPos -= pageOffsets[chapterStarts[b-1]][0];
            file = b;
            break;
          }
        }
        chapterLength = stream.available();
        stream.skip(searchPos);
      }
      while(going != 0){
        if(searchPos + chunkLength > chapterLength){
          chunkLength = chapterLength - searchPos;
        }
        chunkLength = stream.read(buffer, writeOffset, chunkLength);
        if(chunkLength > 0){
          for(int i=writeOffset;i<carry+chunkLength;i++) buffer[i]-=0x31;
          // The carried bytes of a partial match stand before the bytes just read.
          for(;writeOffset<carry+chunkLength;writeOffset++){
            // Bytes from -10 to -2 after the shift are passed over without comparing, so they may
            // sit inside a match and still count toward matchLength.
            if(buffer[writeOffset] < -1 && buffer[writeOffset] > -11) continue;

            // Without caseSensitive, altPattern[0] also matches the first pattern byte and
            // altPattern[1] the last one; middle bytes must match exactly.
            if(pattern[matched] == buffer[writeOffset] || !caseSensitive && (matched == 0 ? altPattern[0] == buffer[writeOffset] : matched == patternLength - 1 && altPattern[1] == buffer[writeOffset])){
              if(matched == 0) start = writeOffset;
              matched++;
              if(matched == patternLength){
                if(file > 1) {
                  // Adds back the file's start so matchPos is an absolute offset across all files.
                  searchPos += pageOffsets[chapterStarts[file-1]][0];
                }
                matchLength = (short) (writeOffset - start + 1);
                matchPos = start + searchPos;
                going = 0;
                break;
              }
            }else if(matched != 0){
              // A failed partial match is tried again from the byte after its start.
              writeOffset = start;
              matched = 0;
            }
          }
          if(going == 0) break;
          // A partial match at the buffer end is copied to the front and kept as carry, so a match
          // that spans two reads is still found; searchPos advances only past the bytes dropped.
          if(matched != 0){
            System.arraycopy(buffer, start, buffer, 0, matched);
            writeOffset = matched;
            start = 0;
            searchPos += (chunkLength - matched) + carry;
            chunkLength = bufferSize - matched;
            carry = matched;
          }else{
            writeOffset = 0;
            searchPos += chunkLength + carry;
            carry = 0;
            chunkLength = bufferSize;
          }
        }else{
          // When a file runs out the search moves on to the next file from offset zero, dropping
          // any partial match.
          if(file < chapterStarts.length - 1){
            file++;
            start = -1;
            matched = 0;
            carry = 0;
            stream.close();
            stream = getClass().getResourceAsStream(new StringBuffer().append("book").append(file).append(".chs").toString());
            chapterLength = stream.available();
            writeOffset = 0;
            chunkLength = bufferSize;
            searchPos = 0;
          }else{
            break;
          }
        }
      }
      if(state > 0) state = 0;
      foundOffset = matchPos;
      if(matchPos != -1){
        position[0] = matchPos;
        locatePage();
        matchPage = (short) (position[1] / unitSize + 1);
        if(pageOffsets[position[0]].length != 1) position[1] = matchPage - 1;
      }else{
        state = 12;
      }
      stream.close();
      stream = null;
    }catch(Exception ex){
      ex.printStackTrace();
      state = 5;
      System.out.println("have ex. find()");
    }
  }
  /**
   * Binary search over chapter starts maps the absolute offset in position[0] to a chapter. For
   * 60000 it finds chapter 1, because 787 <= 60000 < 119358, and leaves position as {1, 59213}.
   * Rows with several entries get a second search, and position[1] becomes entry times unitSize.
   */
  final void locatePage(){
    int found = 0;
    int mid=0;
    int max = pageOffsets.length;
    int min = 0;
    while(found == 0){
      mid = (min + max) / 2;
      // A match is found when the offset lies from this chapter's start up to, not including, the
      // next one.
      if(pageOffsets[mid][0] <= position[0] && pageOffsets[mid + 1][0] > position[0]){
        found = 1;
      }else{
        if(pageOffsets[mid][0] > position[0]){
          max = mid - 1;
        }else{
          min = mid + 1;
        }
      }
    }
    if(pageOffsets[mid].length == 1){
      position[1] = (position[0] - pageOffsets[mid][0]);
      position[0] = mid;
    }else{
      found = 0;
      position[1] = mid;
      min = 0;
      max = pageOffsets[position[1]].length;
      while(found == 0){
        mid = (min + max) / 2;
        if( pageOffsets[position[1]][mid] <= position[0] && ((mid + 1 == pageOffsets[position[1]].length) ? pageOffsets[position[1]+1][0] : pageOffsets[position[1]][mid + 1] ) > position[0]){
          found = 1;
        }else{
          if(pageOffsets[position[1]][mid] > position[0]){
            max = mid - 1;
          }else{
            min = mid + 1;
          }
        }
      }
      position[0] = position[1];
      position[1] = mid * unitSize;
      matchPos -= pageOffsets[position[0]][mid];
    }
  }
}
