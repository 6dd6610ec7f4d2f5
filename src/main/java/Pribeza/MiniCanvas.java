package Pribeza;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************************************************************/
//                                                             		                                          MiniCanvas
final public class MiniCanvas extends Canvas implements CommandListener
{
	/**************************************************************************************************************************/
	//                                                                symbol buffer
	final byte[][] keyGroups=	 // codes cycled through by the keys 2 to 9 and 0
	{	
		{39,40,41,42},							
		{38,14,15}	,							
		{48,49,50,51},							
		{43,44,45,46,47},							
		{16,17,18,19},								
		{60,61,22,23},								
		{54,55,56,57,58,59},						
		{52,53,20,21},
		{-32}							
	}	
	;
		
	/**************************************************************************************************************************/
	//                                                                top level launcher
	AppNavigator app;		
	
	/**************************************************************************************************************************/
	//                                                                Screen Commands variables
	Command exitCommand, findCommand, clearCommand, settingsCommand, okCommand;

	/**************************************************************************************************************************/
	//                                                                Canvas Images
	Image settingsImage,													// the settings screen, drawn once
	 	   titleImage,														// title image on the search screen
	 	   labelImage,														// label of the search input box
		   footerImage,														// footer text
		   keyDisplayImage,													// image consisting of the characters entered in the input box
		   iconImage,														// header image on the settings screen
		   circleImage,														// circle image showing options to select from							
		   selectedImage,													// image marking a selected option
		   radioTopImage,													// heading of the first frame of options
		   radioBottomImage,												// heading of the second frame of options
		   firstLabelImage,													// text of label for the first option
		   secondLabelImage,												// text of label for the second option
		   thirdLabelImage;													// text of label for the third option

	/**************************************************************************************************************************/
    //                                                                font variable				
	Font font;																// the font being used

	/**************************************************************************************************************************/
	//                                                                variables and flags to help entering input	
	int lastKeyCode=-1,											        	// storing the pressed key
		width, 
		height, 
		highlightY;
	short headerHeight;														// the height of the header
	byte [] letters=new byte[20],											// storing all the input
    	    searchKey=new byte[2];											// first and last code of the input, passed with the search
	byte mode=0, 															// mode 0: the screen with the search edit box, other modes: setting screens
		 lastLetter=-1,														// last index into letters
		 currentKeyGroup=-1,												// keeping track of which key has been pressed to cycle through its characters
		 keyIndex=0,														// indicating which letter is being entered
		 selectedOption=0,													// keeping track of currently highlighted option in one list
		 pendingOption=0;													// the option which has been accepted by the user
	boolean caseSensitive=false,											// state of the option in the second frame
		    backspacePending=false;											// set by a backspace so that normalizeBuffer() restores the last code
	long lastKeyTime;										  			    // the last time the user has pressed a key
	
	
	/**************************************************************************************************************************/
    //                                                                Constructor			
	public MiniCanvas(AppNavigator an, boolean enabled, byte option)		
	{
		app=an;
		width=an.screenWidth;
		height=an.screenHeight;
		font=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,Font.SIZE_SMALL);
		
		// headerHeight is one text line plus 4 pixels. highlightY starts at the first option row, as
		// paint computes it for selectedOption 0.
		headerHeight=(short)(app.renderer.lineSpacing+4);
		highlightY=headerHeight+25;
		
		// create the Commands
		exitCommand=new Command("Exit", Command.EXIT, 3);
		// In MIDP a lower priority value ranks higher, so Find and OK come first.
		findCommand=new Command("Find", Command.SCREEN, 0);
		clearCommand=new Command("Clear", Command.SCREEN, 4);
		settingsCommand=new Command("Settings", Command.SCREEN, 3);		
		okCommand=new Command("Ok", Command.OK, 0);
		
		// initializing variables
		caseSensitive=enabled;
		selectedOption=option;
		pendingOption=option;

		setCommandListener(this);		
		
		// create images
		byte[][] miniBuffer=
		{
			{66,115,109,111,106},
			{76,123,126,88,-32,66,115,109,111,106},
			{68,88,38,75,103,-32,43,61,-32,68,90,54,-32,61,38,45,43,-32,76,125,126,88},
			{64,125,98,126,124,83,41},
		};		
		
		// search title image 
		app.renderer.width=45;
		app.renderer.height=app.renderer.lineSpacing;
		app.renderer.background=app.palette[13];
		app.renderer.renderSpan(miniBuffer[0],(short)0,(short)miniBuffer[0].length);
		titleImage=app.renderer.buffer;
		
		// the label above the input box
		app.renderer.width=90;
		app.renderer.background=0x00FFFFFF;
		app.renderer.renderSpan(miniBuffer[1],(short)0,(short)miniBuffer[1].length);
		labelImage=app.renderer.buffer;
		
		// the footer text
		app.renderer.width=(short)app.screenWidth;
		app.renderer.background=0x00FFFFFF;
		app.renderer.renderSpan(miniBuffer[2],(short)0,(short)miniBuffer[2].length);
		footerImage=app.renderer.buffer;

		// the header image of the settings screen
		app.renderer.width=45;
		app.renderer.height=app.renderer.lineSpacing;
		app.renderer.background=app.palette[13];
		app.renderer.renderSpan(miniBuffer[3],(short)0,(short)miniBuffer[3].length);
		iconImage=app.renderer.buffer;
		
		// the option circle images
		InputStream stream;
		// If either image is missing or cannot be read, the constructor returns before showScreen,
		// so no commands are added to the canvas.
		if (((stream = this.getClass().getResourceAsStream("circle.png")) == null))
			return;
		
		try
		{			
		    byte[] data=new byte[stream.available()];			
		    new DataInputStream(stream).readFully(data);
		    stream.close();
		    circleImage = Image.createImage(data, 0, data.length);
		}
		catch (IOException ioe) 
	    {
			return; 
		}
		
		if (((stream = this.getClass().getResourceAsStream("selected.png")) == null))
			return;
		
		try
		{			
		    byte[] data=new byte[stream.available()];			
		    new DataInputStream(stream).readFully(data);
		    stream.close();
		    selectedImage = Image.createImage(data, 0, data.length);
		}
		catch (IOException ioe) 
	    {
			return; 
		}
	    
		showScreen((byte)0); // the first screen is the search box screen
	}

	/**************************************************************************************************************************/
	//                                                                together with removeCommand(), setting the visible commands on the screen		
	
	private void showScreen(byte screen)
	{
		mode=screen;
		clearCommands();
		switch(screen)
		{
		    case 0:			// the screen with the search edit box				
				addCommand(exitCommand);
				addCommand(findCommand);
				addCommand(clearCommand);
				addCommand(settingsCommand);				
			break;
			
			case 1: // the settings screen
				addCommand(okCommand);
				byte[][] searchOptionLabels=
				{
					{66,26,86,-32,66,115,109,111,106},
					{76,103,-32,79,109,105},
					{38,81,125,111,83,-32,64,83,-32,38,80,109,26,83},
					{38,62,109,88,38,-32,64,83,-32,38,81,125,111,83},
					{80,113,106,22,-32,66,115,109,111,106},
					{35,126,105,-32,76,123,124,33}
				};
				
				// The settings labels and the preview are rebuilt each time this screen opens.
				// paint only adds the selection marks and the highlight on top.
				app.renderer.width=76;
				app.renderer.height=app.renderer.lineSpacing;
				app.renderer.background=0x00FFFFFF;
				app.renderer.renderSpan(searchOptionLabels[0],(short)0,(short)searchOptionLabels[0].length);
				radioTopImage=app.renderer.buffer;
				app.renderer.renderSpan(searchOptionLabels[4],(short)0,(short)searchOptionLabels[4].length);
				radioBottomImage=app.renderer.buffer;
				
				app.renderer.width=76-6;
				app.renderer.renderSpan(searchOptionLabels[1],(short)0,(short)searchOptionLabels[1].length);
				firstLabelImage=app.renderer.buffer;
				app.renderer.renderSpan(searchOptionLabels[2],(short)0,(short)searchOptionLabels[2].length);
				secondLabelImage=app.renderer.buffer;
				app.renderer.renderSpan(searchOptionLabels[5],(short)0,(short)searchOptionLabels[5].length);
				thirdLabelImage=app.renderer.buffer;
				buildSettingsImage();			
			break;									
		}	
	}
	
	/**
	 * Removing a command that is not on the canvas does nothing, so every screen change clears all
	 * five before adding its own.
	 */
	private void clearCommands()
	{
		removeCommand(findCommand);
		removeCommand(clearCommand);
		removeCommand(settingsCommand);
		removeCommand(exitCommand);
		removeCommand(okCommand);
	}

	/**
	 * Draws the parts of the settings screen that do not change with selection. The circle
	 * positions match the marks in paint and the rows in pointerPressed.
	 */
	private void buildSettingsImage()
	{
		// offscreen image of the settings screen
		settingsImage=Image.createImage(width, headerHeight+135);
		Graphics g=settingsImage.getGraphics();
		
		// draw the header
		g.setColor(app.palette[13]);
		g.fillRect(0,0,width,headerHeight);
		g.setColor(0x00000000);
		g.drawLine(0,headerHeight,width,headerHeight);
		g.drawImage(iconImage,width-28,1,Graphics.TOP|Graphics.HCENTER);
				
		// draw the two frames
		g.setColor(0x005599FF);
				
		g.drawRect(10,headerHeight+15,width-20,59);											
		g.drawRect(10,headerHeight+85,width-20,38);
		
		// first line of text for the first section
		g.drawImage(radioTopImage,width-15,headerHeight+13-radioTopImage.getHeight()/2,Graphics.TOP|Graphics.RIGHT);					
		g.drawImage(firstLabelImage,width-30,headerHeight+25,Graphics.TOP|Graphics.RIGHT);		
		// second line of text for the first section			
		g.drawImage(secondLabelImage,width-30,headerHeight+28+firstLabelImage.getHeight(),Graphics.TOP|Graphics.RIGHT);	
		
		// first line of text for the second section
		g.drawImage(radioBottomImage,width-15,headerHeight+85-radioBottomImage.getHeight()/2,Graphics.TOP|Graphics.RIGHT);					
		g.drawImage(thirdLabelImage,width-30,headerHeight+95,Graphics.TOP|Graphics.RIGHT);
		
		// draw the radio buttons
		g.drawImage(circleImage,width-18, headerHeight+31,Graphics.TOP|Graphics.RIGHT);					
		g.drawImage(circleImage,width-18, headerHeight+34+firstLabelImage.getHeight(),Graphics.TOP|Graphics.RIGHT);					
		g.drawImage(circleImage,width-18, headerHeight+101,Graphics.TOP|Graphics.RIGHT);		
	}

	/**************************************************************************************************************************/
	//                                                                managing the GUI						
	protected final void paint(Graphics g)
	{
		g.setFont(font);		
		g.setColor(0x00FFFFFF); 
	
		g.fillRect(0,0,width,height);
		if(mode==0)
		{		
			// draw the header
			g.setColor(app.palette[13]);
			g.fillRect(0,0,width,headerHeight);
			g.setColor(0x00000000);
			g.drawLine(0,headerHeight,width,headerHeight);
			// draw the title image of the header
			g.drawImage(titleImage,width-28,1,Graphics.TOP|Graphics.HCENTER);
					
			// fill the strip showing the letters of the current key			
			g.setColor(0x00FFFFCC);
			g.fillRect(0,headerHeight+10,width,app.renderer.lineSpacing+1);
			
			g.setColor(0x00DDDD00);
			g.drawLine(0,headerHeight+9,width,headerHeight+9);
			g.drawLine(0,headerHeight+11+app.renderer.lineSpacing,width,headerHeight+11+app.renderer.lineSpacing);
				    		        
			// fill the buttons
			if (currentKeyGroup!=-1)
			{				
				g.setColor(0x00000000);
				app.renderer.leftToRight=true;
				app.renderer.width=16;
				app.renderer.height=(short)(app.renderer.lineSpacing+1);
				                 
				for (byte i=0;i< keyGroups[currentKeyGroup].length;i++)
				{
					app.renderer.buffer=null; // to make renderSpan() creates a new buffer
					if (i==(keyIndex%keyGroups[currentKeyGroup].length))
					{
				        // the selected text button
						app.renderer.background=0x0088FF22;
					}
				    else // text buttons that don't have focus
				    {				    						    					    					  
						app.renderer.background=0x00FFFFCC;
				    }
					app.renderer.renderSpan(keyGroups[currentKeyGroup],(short)(i),(short)1);
					// Buttons are 16 pixels wide and run right to left, with centres at width-8,
					// width-24 and so on. The green one is the code that keyIndex would write,
					// using the same modulo as keyPressed.
					g.drawImage(app.renderer.buffer,width- 8*(2*i+1),headerHeight+10,Graphics.TOP|Graphics.HCENTER);
				}
			}

			// draw the characters chosen so far
			if (keyDisplayImage!=null)
				g.drawImage(keyDisplayImage,width-12,headerHeight+49,Graphics.TOP|Graphics.RIGHT);
			
			// draw input box label
			g.setColor(0x00FFFF00);			
			g.drawImage(labelImage,width-10,headerHeight+32,Graphics.TOP|Graphics.RIGHT);

			// draw the text box
			g.setColor(0x00A0A0CC);
			g.drawRect(10,headerHeight+50,width-20,2*app.renderer.lineSpacing+4);
						
			// write the label below the input box
		
			g.drawImage(footerImage,width-10,headerHeight+labelImage.getHeight()+2*app.renderer.lineSpacing+40,Graphics.TOP|Graphics.RIGHT);
		}
		else // drawing the settings screen
		{
			// the row of the highlighted option, found before the scroll below uses it
			switch(selectedOption)
		    {
				case 0: highlightY=headerHeight+25; break;
				case 1: highlightY=headerHeight+28+firstLabelImage.getHeight(); break;
				case 2: highlightY=headerHeight+55+secondLabelImage.getHeight()+firstLabelImage.getHeight(); break;
				case 3: highlightY=headerHeight+95; break;
				default: highlightY=headerHeight+25; break;						
		    }

			// scroll up when the highlighted option is below the screen
			if (highlightY+20>height)
				g.translate(0,height-highlightY-30);

			g.drawImage(settingsImage,0,0,Graphics.TOP|Graphics.LEFT);
			
			// mark selected options
			int imageY;
			// pendingOption is only ever 0 or 1 here; any other value marks the first row.
			switch(pendingOption)
            { 			
				case 0: imageY=headerHeight+31; break;
				case 1: imageY=headerHeight+34+firstLabelImage.getHeight(); break;
				default: imageY=headerHeight+31; break;
            }
			g.drawImage(selectedImage,width-18,imageY,Graphics.TOP|Graphics.RIGHT);
			if (caseSensitive) // mark the 3rd option in the list
				g.drawImage(selectedImage,width-18,headerHeight+101,Graphics.TOP|Graphics.RIGHT);
			
			// draw highlight rectangle around the currently selected option
			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(0x00999999);
			
			g.drawRect(15,highlightY,width-30,20);			
		}
	}
	
	/**************************************************************************************************************************/
	//                                                                managing the GUI										

	protected final void keyPressed(int keyCode)
	{
		if(mode==0)
		{
			// these are the keys not related to digits
			if(getGameAction(keyCode) == Canvas.FIRE && keyCode!=Canvas.KEY_NUM5)	 
			{
				commandAction(findCommand,this);	
				return;
			}
			if((getGameAction(keyCode) == Canvas.UP && keyCode!=Canvas.KEY_NUM2) ||
				(getGameAction(keyCode) == Canvas.RIGHT && keyCode!=Canvas.KEY_NUM6) ||
				(getGameAction(keyCode) == Canvas.DOWN && keyCode!=Canvas.KEY_NUM8) ||
				(getGameAction(keyCode) == Canvas.LEFT && keyCode!=Canvas.KEY_NUM4))	
			return;
			
			// these keys are processed here		
			if(keyCode == -8 || getKeyName(keyCode).toUpperCase().indexOf("CLEAR")!=-1 ||
				getKeyName(keyCode).toUpperCase().indexOf("BACK_SPACE")!=-1) // clear backspace
			{								
				if (lastLetter>-1)
					lastLetter--; // delete last character		
				// reinitialize keypad control variables
				currentKeyGroup=-1;
				lastKeyCode=-1;
				keyIndex=0;				
				backspacePending=true;				
			}												 
			else
				if (lastLetter<20)									
				{
					//generic key processing here
					if(keyCode==Canvas.KEY_NUM1)
						return;
					else	
						if(lastKeyCode!=keyCode)
						{					                
							switch(keyCode)
		                    {
                                case Canvas.KEY_NUM2: currentKeyGroup=0; break;                       
                                case Canvas.KEY_NUM3: currentKeyGroup=1; break;                       
                                case Canvas.KEY_NUM4: currentKeyGroup=2; break;                       
                                case Canvas.KEY_NUM5: currentKeyGroup=3; break;                       
                                case Canvas.KEY_NUM6: currentKeyGroup=4; break;                       
                                case Canvas.KEY_NUM7: currentKeyGroup=5; break;                       
                                case Canvas.KEY_NUM8: currentKeyGroup=6; break;                       
                                case Canvas.KEY_NUM9: currentKeyGroup=7; break;
                                case Canvas.KEY_NUM0: currentKeyGroup=8; break;
                                default: return; 
		                    }					    			    
		                    keyIndex=0; 
						    lastKeyCode=keyCode; // remember the key
							lastKeyTime=System.currentTimeMillis();
						}else 
							if (keyCode==Canvas.KEY_NUM0) 
							{
								keyIndex=0;		
							}
							else
							{
			                    // A repeat of the same key within 1000 ms replaces the last code.
			                    // lastLetter steps back here and forward again below. With key 2,
			                    // quick presses give 39, 40, 41 and 42, and the fifth wraps back
			                    // to 39 through the modulo.
			                    if(System.currentTimeMillis()-lastKeyTime < 1000) // replaces the last character with the next one of the key and resets the time						
								{
		     					    lastKeyTime=System.currentTimeMillis();
		 						    lastLetter--;
								    keyIndex++;
								}
					            else
								{
								    lastKeyTime=System.currentTimeMillis();
								    keyIndex=0;
								}							
							}
				
					// letters holds 20 codes, at indexes 0..19. A cycling press still works
					// when the buffer is full, because lastLetter was stepped back first.
					if (lastLetter<19)
					{
						lastLetter++;
						letters[lastLetter]=keyGroups[currentKeyGroup][keyIndex%keyGroups[currentKeyGroup].length];
					}
				}
			
			normalizeBuffer();
			app.renderer.leftToRight=true;			
			app.renderer.width=(short)(width-24);
			app.renderer.background=0x00FFFFFF;
			// The whole buffer is re-rendered after every key, including backspace, at width-24 so
			// it fits inside the box.
			app.renderer.renderSpan(letters,(short)0,(short)(lastLetter+1));
			keyDisplayImage=app.renderer.buffer;
		}
		else // process input for groups of radio buttons
		{			
			switch(getGameAction(keyCode))
		    {
				case Canvas.DOWN: 
				{
					// Keys move selectedOption over 0..2. Option 2 is the one in the second frame,
					// and FIRE on it flips caseSensitive instead of setting pendingOption.
					if(selectedOption< 2) // last option
						selectedOption++;
				} 
			    break;
			    
				case Canvas.UP: 
				{
					if(selectedOption > 0) // first option
						selectedOption--;
				} 
			    break;
			    
				case Canvas.FIRE: 
				{
					if (selectedOption < 2) // first frame
					{	
						pendingOption=selectedOption; // mark option as selected
					}
					else
					{
						// the option of the second frame is toggled
						caseSensitive=!caseSensitive;
					}
				}
                break;
			}    
		}
		repaint();	
	}
	
	/**************************************************************************************************************************/
	//         reshapes the last codes of the buffer depending on their neighbours
	
	private void normalizeBuffer ()
	{
		// Runs after every key. The code before the last is reshaped only when it is not -32, 14,
		// 38, 61, 83, 106, 43..47 or 88..92. That set holds 38, 61 and 43..47 both as typed and
		// after toDisplayCode (83, 106, 88..92). The first code is never reshaped here, because
		// lastLetter must be at least 1.
		if (lastLetter>0 && letters[lastLetter-1]!= -32 && letters[lastLetter-1]!= 14 &&
			letters[lastLetter-1]!= 38 && letters[lastLetter-1]!= 61 &&
			letters[lastLetter-1]!= 83 && letters[lastLetter-1]!= 106 &&
			((letters[lastLetter-1]<=42 || letters[lastLetter-1]>=48) &&
            (letters[lastLetter-1]<=87 || letters[lastLetter-1]>=93)))
		{
			// When the newest code is 14, 15 or -32, the else branch undoes the earlier reshaping.
			// Example: 16 then 38 leaves {66, 83}. Tapping the same key again turns 83 into 14,
			// and 66 goes back to 16.
			if(letters[lastLetter]!= 14 && letters[lastLetter]!= 15 && letters[lastLetter]!= -32)
			{
				letters[lastLetter-1]=toStoredCode(letters[lastLetter-1]);										                							   				
				letters[lastLetter-1]=toAltCode(letters[lastLetter-1]);
				
				byte secondLast;
                // code 82 also reshapes the code before it
				if(letters[lastLetter-1]==82 && lastLetter >1 && (secondLast=letters[lastLetter-2])!= -32 && 
					secondLast!= 14 && secondLast!= 38 && secondLast!= 61 &&
					secondLast!= 83 && secondLast!= 106 &&
					((secondLast<=42 || secondLast>=48) &&
					(secondLast<=87 || secondLast>=93)))
				{
					letters[lastLetter-2]=toStoredCode(letters[lastLetter-2]);										                							   				
					letters[lastLetter-2]=toAltCode(letters[lastLetter-2]);
					letters[lastLetter-1]=127; // placeholder, turned back into 15 by a backspace
				}
				
				letters[lastLetter]=toDisplayCode(letters[lastLetter]);							
			}
			else // reverse some swapped positions to what they are representing
			{			
				letters[lastLetter-1]=fromStoredCode(letters[lastLetter-1]);							
				letters[lastLetter-1]=fromAltCode(letters[lastLetter-1]);				
		    }
		}
		
		// After a backspace, the new last code is taken back out of its alt form. Example: a last
		// code shown as 27 (16 after toDisplayCode) becomes toAltCode(27)=111 when another code
		// follows. Deleting that code brings 111 back to 27.
		if (backspacePending && lastLetter>-1) // restore the new last code after a backspace
		{	
			letters[lastLetter]=fromStoredCode(letters[lastLetter]);							
			letters[lastLetter]=fromAltCode(letters[lastLetter]);
						
			// 127 marks the 82 case. It becomes 15 again, and the code before it is undone in the
			// reverse order of the two calls that reshaped it.
			if (letters[lastLetter]==127)
			{
				letters[lastLetter]=15;				
				letters[lastLetter-1]=fromAltCode(letters[lastLetter-1]);
				letters[lastLetter-1]=fromStoredCode(letters[lastLetter-1]);				
		    }			
			backspacePending=false;			
	    }
	}	
	
	private static byte toDisplayCode(byte code)
	{
		if (code>15 && code <24)
			code+=11;
		else
			if (code>37 && code <62)
				code+=45;
	    
		return code;
	}

	private static byte toStoredCode(byte code)
	{
		if (code==15)
			code+=67;
		else
			if (code==23)
				code+=58;
			else
				if (code>15 && code <20)
					code+=50;
				else
					if (code>19 && code <23)
						code+=15;
					else
						if (code>38 && code <43)
							code+=23;
						else
							if (code>47 && code <52)
								code+=22;
							else
								if (code>53 && code <61)
							    	code+=20;
	    
		return code;
	}
	
	// reverses toStoredCode()
	private static byte fromStoredCode (byte code)
	{
		if (code==82)
			code-=67;
		else
			if (code==81)
				code-=58;
			else
				if (code>65 && code <70)
					code-=50;
				else
					if (code>34 && code <38)
						code-=15;
					else
						if (code>61 && code <66)
							code-=23;
						else
							if (code>69 && code <74)
								code-=22;
							else
								if (code>73 && code <81)
									code-=20;
	
		return code;
	}
	
	private static byte toAltCode(byte code)
	{
		if (code==34)
			code+=92;
		else		
			if (code>26 && code <31)
				code+=84;
			else
				if (code>30 && code <34)
					code-=7;
				else
			        if (code>83 && code <88)
			        	code+=23;
			        else					
				        if (code>92 && code <97)
				        	code+=22;
				        else					
					        if (code>98 && code <106)
					        	code+=20;			            
			        	
		return code;						
	}
	
	// reverses toAltCode()
	private static byte fromAltCode(byte code)
	{
		if (code==126)
			code-=92;
		else
			if (code>110 && code <115)
				code-=84;
			else
				if (code>23 && code <27)
					code+=7;
			    else
			        if (code>106 && code <111)
			        	code-=23;
			        else
				        if (code>114 && code <119)
				        	code-=22;
				        else					
					        if (code>118 && code <126)
					        	code-=20;
	    
		return code;
	}

	private static byte fromSearchCode(byte code)
	{
		if (code==81)
			code+=45;
		else
			if (code>34 && code <38)
				code-=11; 
			else
				if (code>61 && code <81)
				    code+=45;
	    
		return code;
	}
	
	/**************************************************************************************************************************/
	//                                                                command handling			

	public final void commandAction(Command c, Displayable d)
	{
	    if (c.equals(findCommand))
	    {	    	
			// lastLetter 0 means a single code; Find needs at least two.
			if (lastLetter<=0) // at least two codes are needed
				return;

			// The first and last codes go through different mappings. Example: typing 16 then 39
			// leaves {66, 84}, and Find sends 111 and 107 as searchKey.
			searchKey[0]=letters[0];
			searchKey[1]=letters[lastLetter];				
			searchKey[0]=fromSearchCode(searchKey[0]);
			searchKey[1]=toAltCode(searchKey[1]);
			searchKey[1]=toStoredCode(searchKey[1]);				
			
			// The length passed is a count, one more than the last index.
			app.submitInput(letters,(byte)(lastLetter+1),searchKey);		    
	    }
	    else if (c.equals(exitCommand))
        {
			app.state=0;
	        app.showState(null);
	    }
	    else if (c.equals(okCommand))
	    {	    
	        // Choices made on the settings screen reach app only here; selectedOption is kept for
	        // the next visit.
	        app.setOptions(caseSensitive, pendingOption);
			showScreen((byte)0);
	        repaint();
	    }
	    else if (c.equals(settingsCommand))
	    {
			showScreen((byte)1);
	        repaint();
	    }

	    else if (c.equals(clearCommand))
	    {
		    // The buffer bytes are left in place; with lastLetter at -1 none of them are read.
		    keyDisplayImage=null;
		    currentKeyGroup=-1;
		    lastLetter=-1;
		    lastKeyCode=-1;
		    keyIndex=0;
		    repaint();
	    }
	}	

    /**************************************************************************************************************************/
    //                                                                touch input on the settings screen												

	protected final void pointerPressed(int x, int y)
	{
		if (mode==0)
			return;
		
		if (x<15 || x>width-15)
			return;
		
		// Each row matches a 20-pixel highlight row drawn in paint. x is limited to the same
		// 15-pixel inset.
		if (y>= headerHeight+25 && y<= headerHeight+45)
		{
			selectedOption=0;
			pendingOption=selectedOption;
		}
		else
		if (y>= headerHeight+ 28+firstLabelImage.getHeight() && y<= headerHeight+48+firstLabelImage.getHeight())
		{
			selectedOption=1;
			pendingOption=selectedOption;			
		}
		else
		if (y>= headerHeight+87 && y<= headerHeight+117)
		{
			// Touch marks the second-frame option as 2, the index the keys give it.
			selectedOption=2;
			caseSensitive=!caseSensitive;
		}
		repaint();
	}	
}
