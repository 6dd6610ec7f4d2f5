package Pribeza;

/**
 * Starts with a 30-byte buffer; length and kind stay 0 until a caller sets them.
 */
public final class ItemBuffer {

    public int length;
    public byte kind;
    public byte[] buffer;
    
    public ItemBuffer(){
        this.buffer = new byte[30];
    }
}
