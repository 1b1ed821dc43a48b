/*
 * Parses a packed sprite-animation resource and draws animation frames by clipping rectangles out
 * of one shared sheet image. loadResources must run before any constructor: it reads an index of
 * four-byte names and 16-bit offsets and buffers the whole resource in a static byte array. Each
 * constructor finds its entry by name and decodes part rectangles and per-sequence frame tables
 * through a static read cursor. Callers turn a timer into a frame with getFrame and pass it to
 * drawSequence, which sends each part to a plain or mirrored draw helper.
 */
package src;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
{  
   private static int    imageCount;
   private static int[]  offsets;
   private static String[] names;
   private static byte[] data = null;
         
   /**
    * Read cursor into data, shared by every instance; loadSprite moves it to the sprite's offset
    * and readByte advances it one byte per call.
    */
   private static int pos = 0;
     
   private Sprite  sprite;
	/**
	 * When 1, each part record begins with an extra mirror-flag byte.
	 */
	private int     format;
	private Image   image;
	private int     partCount; 	
	/**
	 * Top-left corner of each part inside the sheet image.
	 */
	private int[]   offsetX, offsetY;
	public  int[]   partWidth, partHeight;
	/**
	 * Anchor of each part, subtracted from the draw point when a sequence has no per-frame
	 * offsets.
	 */
	private int[]   originX;
	public  int[]   originY;
	private boolean[] mirrored;
		
	/////////////////////////////////////////////	

	private int sequenceCount;
	public  boolean[] looping;
	private boolean[] flagBit1;
	private boolean[] sharedPartIndices;
	
	/////////////////////////////////////////////
	
	private boolean[] noPartOffsets, sequenceMirrored;
	/**
	 * frameTicks is the number of timer units each frame lasts, derived from duration and
	 * frameCount.
	 */
	public  int[] frameTicks, duration;
	
	/////////////////////////////////////////////

	private int[] partsPerFrame;
	public  int[] frameCount;
	/**
	 * Indexed as [sequence][frame][part slot].
	 */
	private int[][][] partIndices, partOffsetsX, partOffsetsY;
 
	/**
	 * Index layout is one unsigned byte holding the entry count, then per entry four name bytes
	 * and an unsigned short offset. The resource is opened a second time so data starts at file
	 * offset zero, which the stored offsets assume. Any failure is swallowed, leaving whatever
	 * static state was set before it.
	 */
	public static final void loadResources() 
	{
	   try
      {                  
         // Read the index of image names and their data offsets
         DataInputStream ds = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
         
         imageCount = ds.readUnsignedByte();
         
         names   = new String[imageCount];
         offsets = new int[imageCount];
      
         byte[] str = new byte[4];
         
         for (int i=0; i<imageCount; i++) 
         {
            ds.readFully(str);	    
    	      // Decoded with the platform default encoding.
    	      names[i]   = new String(str);
    	      offsets[i] = ds.readUnsignedShort();
         }
         
         ds.close();
      
         // Keep the whole file in memory for sprite parsing
         ds = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
         ByteArrayOutputStream b = new ByteArrayOutputStream(); 
          
         int i;
         // Copies one byte at a time until read returns -1 at end of stream.
         while( (i = ds.read()) >= 0) 
            b.write(i);
    
         data = b.toByteArray();
      
         ds.close();
      } 
      catch (Throwable t) 
      {
      }
	   
	}
	/////////////////////////////////////////////	

	public AnimatedSprite(String name, Image image)
	{
	   // Uses the given image instead of loading one, so targetFormat is unused here.
	   loadSprite(name, image, 0);
	}
	
	/////////////////////////////////////////////

	public AnimatedSprite(String name, int targetFormat)
	{
		loadSprite(name, null, targetFormat);
	}
	
	/////////////////////////////////////////////

   private static int readByte()
   {
     int b;
     
     // Java bytes are signed, so adding 256 maps -128..-1 to 128..255, e.g. -1 becomes 255.
     if ((b=data[pos]) < 0)
      b += 256;
     
     pos++;
     return b;
   }
   
   /////////////////////////////////////////////
    
   private int readShort() 
   {
      // Big-endian: Java evaluates the left operand first, so bytes 0x01, 0x2C give 300.
      return (readByte() << 8) + readByte();     
   }
     
   /////////////////////////////////////////////

	private void loadSprite(String name, Image imageSource, int targetFormat)
	{
      // The last matching name wins; with no match loc stays -1, offsets[-1] throws, and the catch
      // below prints an error and leaves the tables null.
      int loc = -1;
      int i;
      
      for (i=0; i<imageCount; i++) 
         if (names[i].equals(name)) 
         {
            loc        = i;
         }
	  	
		try
		{         
		   pos = offsets[loc];
         
			// Version 1 stores part fields as single bytes; any other version uses two-byte
			// shorts.
			int version = readByte();
         
         format = readByte();
					
      	partCount = readByte();
		
   		offsetX = new int[partCount];
   		offsetY = new int[partCount]; 
   		partWidth = new int[partCount];	
   		partHeight = new int[partCount]; 
   		originX = new int[partCount];
   		originY = new int[partCount];
   		mirrored = new boolean[partCount];

			for (i=0; i<partCount; i++)
			{
				if (version == 1) 
				{
    				if (format == 1) 
               {
    					mirrored[i] = readByte() == 1;
               }
               
    				offsetX[i] = readByte();
    				offsetY[i] = readByte();
    				partWidth[i] = readByte();
    				partHeight[i] = readByte();
    				// Origins are stored with a bias of 127, so a stored 120 gives -7.
    				originX[i] = readByte() - 127;
    				originY[i] = readByte() - 127;
				} 
				else 
				{
   				if (format == 1)
   				   mirrored[i] = readByte() == 1;
   				                  	   				
    				offsetX[i] = readShort();
    				offsetY[i] = readShort();
    				partWidth[i] = readShort();
    				partHeight[i] = readShort();
    				// Same idea with a bias of 32767: a stored 32777 gives 10.
    				originX[i] = readShort() - 32767;
    				originY[i] = readShort() - 32767;
				}
			}
	     
			sequenceCount = readByte();
      	looping   = new boolean[sequenceCount];
		   flagBit1  = new boolean[sequenceCount];
		   sharedPartIndices  = new boolean[sequenceCount];
			noPartOffsets   = new boolean[sequenceCount];
			sequenceMirrored   = new boolean[sequenceCount];
			frameTicks = new int[sequenceCount];
      	duration   = new int[sequenceCount];	   	   	   	
			partsPerFrame = new int[sequenceCount];
			frameCount    = new int[sequenceCount];					

			partIndices    = new int[sequenceCount][][];
			partOffsetsX   = new int[sequenceCount][][];
			partOffsetsY   = new int[sequenceCount][][];
	
			for (i=0; i<sequenceCount; i++)
			{
      		// Bits: 0x01 loop, 0x02 flagBit1, 0x04 no offsets, 0x08 shared indices, 0x10 two-byte
      		// offsets, 0x20 mirrored.
      		int flag = readByte();
      		
      		/////////////////////////////

				looping[i]  = (flag & 0x01) != 0;
				flagBit1[i] = (flag & 0x02) != 0;
				noPartOffsets[i] = (flag & 0x04) != 0;
				sharedPartIndices[i] = (flag & 0x08) != 0;
				
				int wideOffsets = (flag & 0x10) >> 4;			
				
        		sequenceMirrored[i] = (flag & 0x20) != 0;

   			duration[i]       = readShort();
												
				partsPerFrame[i] = readByte();
				frameCount[i]    = readByte();
	    		
	    		// The +1 keeps the last timer value inside the last frame: duration 10 with 3
	    		// frames gives 4 ticks, so timer 9 maps to frame 2. A frameCount of 0 throws here
	    		// and ends the load.
	    		frameTicks[i]    = duration[i]/frameCount[i] + 1;			

            partIndices   [i] = new int[frameCount[i]][];				
				partOffsetsX  [i] = new int[frameCount[i]][];
				partOffsetsY  [i] = new int[frameCount[i]][];

				for (int j=0; j < frameCount[i]; j++)
				{
					partIndices   [i][j] = new int[partsPerFrame[i]];
					partOffsetsX  [i][j] = new int[partsPerFrame[i]];
					partOffsetsY  [i][j] = new int[partsPerFrame[i]];

					for (int k=0; k<partsPerFrame[i]; k++)
					{
						// Later frames reuse the part indices of the first frame
						if (sharedPartIndices[i] && j != 0)
						{
							partIndices[i][j][k] = partIndices[i][0][k];
						}
						else
						{							
							partIndices[i][j][k] = readByte();
						}
						
						// When offsets are omitted they are zeroed and drawSequence places parts
						// by their origins instead.
						if (!noPartOffsets[i])
						{
							if (wideOffsets == 0)
							{
								partOffsetsX[i][j][k] = readByte() - 127;
								partOffsetsY[i][j][k] = readByte() - 127;
							} 
							else 
							{
								partOffsetsX[i][j][k] = readShort() - 32767;
								partOffsetsY[i][j][k] = readShort() - 32767;
							}
						} 
						else 
						{
							partOffsetsX[i][j][k] = 0;
							partOffsetsY[i][j][k] = 0;
						}
					}
				}
			}		

         if (imageSource == null)
            image = GameEngine.loadImage(name, targetFormat);
         else
            image = imageSource;

			// One sprite over the whole sheet, flipped horizontally, serves every mirrored draw;
			// the helpers position it with setRefPixelPosition relative to this reference pixel.
			sprite = new Sprite(image);
			sprite.defineReferencePixel(-1, 0);
         sprite.setTransform(Sprite.TRANS_MIRROR);
		} 
		catch (Exception e)
		{
         System.out.println("Sprite load error: " + name);
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////////////
	// Return frame of sequence for timer value
	
	public final int getFrame(int spriteNo,int timer)
	{
	   try 
	   {	   
	      // Constrain time to the sequence duration
	      
   		if (timer >= duration[spriteNo]) 
   		{
   			if (looping[spriteNo]) 
   				timer %= duration[spriteNo];
   			else 
   				timer =  duration[spriteNo]-1;
         }
         
         return timer/frameTicks[spriteNo];
    	}
   	catch (Exception e)
   	{
   	   return 0;
   	}  		    
	}

	/////////////////////////////////////////////

	public final void drawSequence(Graphics canvas, int x, int y, int spriteNo, int frame) 
	{	 
      try
	   {
         int[] pindex = partIndices[spriteNo][frame];

   		if (noPartOffsets[spriteNo]) 
   		{
   			// A mirrored sequence flips each part's own mirror flag.
   			if(sequenceMirrored[spriteNo])
   				for(int i=partsPerFrame[spriteNo]; --i>=0;)
   					drawPartFrame(canvas, x, y, pindex[i], !mirrored[pindex[i]]);
   			else
   				for(int i=partsPerFrame[spriteNo]; --i>=0;)
   					drawPartFrame(canvas, x, y, pindex[i], mirrored[pindex[i]]);
   		} 
   		else 
   		{
     			int ox[] = partOffsetsX[spriteNo][frame];
     			int oy[] = partOffsetsY[spriteNo][frame];

            if(sequenceMirrored[spriteNo])
               for(int i=partsPerFrame[spriteNo]; --i>=0;)
                  drawOffsetPart(canvas, x, y, -ox[i]-partWidth[pindex[i]], oy[i], pindex[i], !mirrored[pindex[i]]);
            else
               for(int i=partsPerFrame[spriteNo]; --i>=0;)
                  drawOffsetPart(canvas, x, y, ox[i], oy[i], pindex[i], mirrored[pindex[i]]);      
         }   
   	}
   	catch (Exception e)
   	{   	   
   	}
	}

	/////////////////////////////////////////////
	
	private void drawPartFrame(Graphics g, int x, int y, int partIndex, boolean mirror)
	{
		if (!mirror)
		{
			// Just place at absolute screen position

			int partX = x - originX[partIndex];
   	  	int partY = y - originY[partIndex];

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			g.drawImage(image, partX-offsetX[partIndex], partY-offsetY[partIndex], 0);
		}	
		else
		{
			// Position relative to right edge using inverse transform

			int partX = x - originX[partIndex];
  	  		int partY = y - originY[partIndex];

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			sprite.setRefPixelPosition(partX+offsetX[partIndex]+partWidth[partIndex], partY-offsetY[partIndex]);
			sprite.paint(g);
		}      
	}	 

	/////////////////////////////////////////////

	public final void paintPart(Graphics g, int x, int y, int partIndex)
	{
		if (!mirrored[partIndex])
		{
			// Just place at absolute screen position

			int partX = x - originX[partIndex];
   	  	int partY = y - originY[partIndex];

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			g.drawImage(image, partX-offsetX[partIndex], partY-offsetY[partIndex], 0);
		}	
		else
		{
			// Position relative to right edge using inverse transform

			int partX = x - originX[partIndex];
  	  		int partY = y - originY[partIndex];

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			sprite.setRefPixelPosition(partX+offsetX[partIndex]+partWidth[partIndex]-1, partY-offsetY[partIndex]);
			sprite.paint(g);
		}      
	}	 

	/////////////////////////////////////////////
	
	private void drawOffsetPart(Graphics g, int x, int y, int offsetX, int offsetY,
								int partIndex, boolean mirror)
	{
		if (!mirror)
		{
			// Just place at absolute screen position
			
			int partX = x + offsetX;
   	  		int partY = y + offsetY;

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			g.drawImage(image, partX-this.offsetX[partIndex], 
							   partY-this.offsetY[partIndex], 0);
		}	
		else
		{
			// Position relative to right edge using inverse transform

			int partX = x + offsetX;
  	  		int partY = y + offsetY;

			g.setClip(partX, partY, partWidth[partIndex], partHeight[partIndex]);
			sprite.setRefPixelPosition(partX+this.offsetX[partIndex]+partWidth[partIndex]-1,
							           partY-this.offsetY[partIndex]);
			sprite.paint(g);
		}      
	}
}
