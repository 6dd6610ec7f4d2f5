/*
 * Loads one of two bundled PNG resources, chosen by kind, into image, and paints it horizontally
 * and vertically centered over a filled background. Call loadImage before paint; until image is
 * set, paint draws nothing.
 */
package Pribeza;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageCanvas extends Canvas {   
        
    Image image = null;
    byte kind;
            
    final void loadImage() {
      
        InputStream is;
        int length;
        // kind 1 selects a.png, and any other value (including the default 0) selects d.png. Each
        // branch fixes how many bytes readFully must get.
        if(this.kind == 1) {
            is = getClass().getResourceAsStream("a.png");
            length = 1539;
        } else {
            is = getClass().getResourceAsStream("d.png");
            length = 4447;
        }
        if(is != null) {
            byte imageData[] = new byte[length];
            try {
                new DataInputStream(is).readFully(imageData);
                this.image = Image.createImage(imageData, 0, length);
                is.close();
            } catch (Exception e) {
            }
        }
    } 

    protected final void paint(Graphics graphics) {
        
        if(this.image == null) return;
        
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.image,this.getWidth()/2, this.getHeight()/2 - image.getHeight()/2,Graphics.TOP|Graphics.HCENTER);
        
    }
}
