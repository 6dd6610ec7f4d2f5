/*
 * Builds a form with a ten-character name field and, under it, an image of text drawn by the
 * owner's renderer. OK hands the typed name to the owner's addBookmark, and Back sets the owner's
 * state to 0 and calls processState. The constructor must add the field before configureForm,
 * because that method sets image, which is appended after it.
 */
package Pribeza;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Form that asks for a name and shows a rendered text image under the field; OK passes the text to
 * the owner's addBookmark.
 */
public final class NameForm extends Form implements CommandListener{
  AppNavigator owner;
  Command okCommand, backCommand;
  TextField nameField;
  Image image;
  public NameForm(AppNavigator owner){
    super(null);
    this.owner = owner;
    okCommand = new Command("OK", Command.OK, 0);
    backCommand = new Command("Back", Command.EXIT, 1);
    nameField = new TextField("Name:", null, 10, TextField.ANY);
    this.setCommandListener(this);
    this.addCommand(okCommand);
    this.addCommand(backCommand);
    this.append(nameField);
    configureForm(true);
    this.append(image);
  }
  /**
   * Sets the owner's renderer to two lines high and screen width, draws row 0 of txtBuf for first
   * or row 1 otherwise, then restores originX to 0. It copies the drawing into a new immutable
   * Image, which a Form item needs.
   */
  private void configureForm(boolean first){
    byte[][] txtBuf = new byte[][] {
      new byte[] {
        78, 97, 119, 83, -32, 80, 83, (byte) 0x3b, -32,
        72, 119, 113, 33, -32,
        79, 106, 45, 43, -32, 80, 98, 90,
        -32, 69, 106, 43,-32,
        45, 38, -32, 61, 38, 45, 43, -32,
        80, 124, 83, 81, 126, 88, -46
      }
    };
    owner.renderer.height = (short) (owner.renderer.lineSpacing * 2);
    owner.renderer.width = (short) owner.screenWidth;
    owner.renderer.originX = 10;
    owner.renderer.leftToRight = true;
    if(first) {
      owner.renderer.background = owner.palette[1];
      owner.renderer.renderSpan(txtBuf[0], (short) 0, (short) txtBuf[0].length);
    } else {
      owner.renderer.background = owner.palette[10];
      owner.renderer.renderSpan(txtBuf[1], (short) 0, (short) txtBuf[1].length);
    }
    image = owner.renderer.buffer;
    owner.renderer.originX = 0;
    image = Image.createImage(image);
  }
  /**
   * Commands are told apart with equals against the two Command objects made in the constructor.
   */
  public final void commandAction(Command c, Displayable d){
    if(c.equals(okCommand)){
      owner.addBookmark(nameField.getString());
    }else if(c.equals(backCommand)){
      owner.state = 0;
      owner.processState();
    }
  }
}
