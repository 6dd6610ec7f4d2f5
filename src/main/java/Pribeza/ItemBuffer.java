package Pribeza;

/**
 * Starts with a 30-byte name; offset and nameLength stay 0 until a caller sets them.
 */
public final class ItemBuffer {

    public int offset;
    public byte nameLength;
    public byte[] name;
    
    public ItemBuffer(){
        this.name = new byte[30];
    }
}
