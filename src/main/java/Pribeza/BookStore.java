/*
 * Saves the reading position and a bookmark list in a MIDP record store, with every stored byte
 * holding its value minus 128. openStore must run first: it creates the two records or loads them
 * into lastPage, lastChapter and data. saveEntries, appendEntry and removeEntry only change data
 * in memory, and closeStore writes data and the position back. A zero name-length byte marks the
 * first empty slot and so ends the list.
 */
package Pribeza;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the last reading position and up to 100 bookmark slots in a record store. Record 1 holds
 * page and chapter, and record 2 holds 3400 bytes of 34-byte slots.
 */
public final class BookStore{
  RecordStore store = null;
  public byte[] data = null;
  public String storeName;
  public byte status = 0;
  short lastPage;
  short lastChapter;
  int index;
  ItemBuffer entries[];
  public final boolean openStore(){
    try{
      store = RecordStore.openRecordStore(storeName, true);
      byte[] buf = new byte[4];
      data = new byte[3400];
      // A store with fewer than two records is treated as new; the first record {-128, -127, -128,
      // -128} decodes to page 1 and chapter 0, which are the values set below.
      if(store.getNextRecordID() < 3){
        buf[0] = -128;
        buf[1] = -127;
        buf[2] = -128;
        buf[3] = -128;
        store.addRecord(buf, 0, 4);
        store.addRecord(data, 0, 3400);
        lastPage = 1;
        lastChapter = 0;
        status = 0;
        // Returns false for a new store and also on failure, when status is 5.
        return false;
      }
      store.getRecord(1, buf, 0);
      store.getRecord(2, data, 0);
      lastPage = (short) ((128+buf[0]) * 256 + 128 + buf[1]);
      lastChapter = (short) ((128+buf[2]) * 256 + 128 + buf[3]);
      status = 0;
      return true;
    }catch(Exception ex){
      status = 5;
      return false;
    }
  }
  public final void saveEntries(ItemBuffer[] entries){
    if(entries == null) return;
    if(store == null) {
      openStore();
      if(status > 0){
        return;
      }
    }
    if(data == null) data = new byte[3400];
    byte count = (byte) entries.length;
    for(index=0;index<count;index++){
      data[index * 34] = entries[index].nameLength;
      // The offset is split into three bytes biased by -128: 70000 gives -127, -111 and -16 (1, 17
      // and 112).
      data[index * 34 + 1] = (byte) (entries[index].offset / 65536 - 128);
      data[index * 34 + 2] = (byte) (entries[index].offset % 65536 / 256 - 128);
      data[index * 34 + 3] = (byte) (entries[index].offset % 65536 % 256 - 128);
      System.arraycopy(entries[index].name, 0, data, index * 34 + 4, 30);
    }
    // Clears the length byte of each later slot, so entries left from a longer list no longer
    // count.
    for(int i=count;i<100;i++) data[i * 34] = 0;
    status = 0;
  }

  public final void loadEntries(){
    // Counts slots up to the first zero length byte; the loop exits with index 3400 when all 100
    // slots are used, which also gives 100.
    for(index=0;index<3400;index+=34){
      if(data[index] == 0) break;
    }
    index /= 34;
    entries = null;
    entries = new ItemBuffer[index];
    for(index=0;index<entries.length;index++){
      entries[index] = new ItemBuffer();
      entries[index].nameLength = data[index * 34];
      entries[index].offset = (128 + data[index * 34 + 1]) * 65536 + (128 + data[index * 34 + 2]) * 256 + (128 + data[index * 34 + 3]);
      System.arraycopy(data, index * 34 + 4, entries[index].name, 0, 30);
    }
    status = 0;
  }
  public final void appendEntry(byte[] name, int pos){
    index=0;
    byte[] candidate = new byte[34];
    // Names are cut to 30 bytes, the size of the name field in a slot.
    candidate[0] = (byte) (name.length > 30 ? 30 : name.length);
    candidate[1] = (byte) (pos / 65536 - 128);
    candidate[2] = (byte) (pos % 65536 / 256 - 128);
    candidate[3] = (byte) (pos % 65536 % 256 - 128);
    // Negates each byte of the caller's array in place before storing it.
    for(index=0;index<name.length;index++) name[index]*=-1;
    System.arraycopy(name, 0, candidate, 4, candidate[0]);
    for(index=0;index<3400;index+=34){
      if(data[index] == 0) break;
    }
    // No empty slot sets status 7 and leaves data unchanged.
    if(index == 3400){
      status = 7;
      return;
    }
    System.arraycopy(candidate, 0, data, index, 34);
    status = 0;
  }
  /**
   * Shifts every later slot down by 34 bytes over the removed one and zeroes the last slot,
   * keeping the entries contiguous.
   */
  public final void removeEntry(byte index){
    for(this.index=index * 34;this.index<3366;this.index++){
      data[this.index] = data[this.index + 34];
    }
    for(this.index=3366;this.index<3400;this.index++){
      data[this.index] = 0;
    }
  }
  /**
   * Writes both records and closes the store; on failure status is 6 and store is kept, so the
   * call can be tried again.
   */
  public final void closeStore(){
    if(store == null) return;
    try{
      byte[] buf = new byte[4];
      buf[0] = (byte) (lastPage / 256 - 128);
      buf[1] = (byte) (lastPage % 256 - 128);
      buf[2] = (byte) (lastChapter / 256 - 128);
      buf[3] = (byte) (lastChapter % 256 - 128);
      store.setRecord(1, buf, 0, 4);
      store.setRecord(2, data, 0, 3400);
      store.closeRecordStore();
      status = 0;
      store = null;
    }catch(Exception ex){
      status = 6;
    }
  }
}
