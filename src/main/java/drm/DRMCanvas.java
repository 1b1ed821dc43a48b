/*
 * Runs a full-screen promotional canvas that lists up to ten games named by the MIDlet's
 * GetMoreFun-* properties and a lang.txt resource, and opens a game's link through the platform
 * when it is selected. checkStart must be called first: it takes the MIDlet from drmi, checks the
 * Disable property, calls init to read properties, soft keys, text lines and icons, then picks the
 * first screen and starts the thread. That thread's run loop calls update, repaints and sleeps
 * about 20 ms per frame. Key presses reach key_pressed through mapKey and are consumed by update,
 * while paint draws from the positions set by resize and the line offsets set by wrapText.
 */
package drm;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DRMCanvas extends Canvas implements Runnable 
{ public DRMCanvas(DRMI drmi) { super(); this.drmi=drmi;
  }
//****************************************************************
public void sizeChanged(int width, int height)
{ screen_width=width; screen_height=height;
}
//****************************************************************
private int screen_width,screen_height;
private boolean running=false;
private Thread drawing;
private MIDlet midlet;
public DRMI drmi;
private Font titleFnt; private int titleFontHeight;
private int leftSoftKey,rightSoftKey,framesToExit=-1;
/**
 * Raw property strings, by index: 0-9 game links, 10 Disable, 11 NumGames, 12-19 colours, 20
 * WaitTime, 21 PortalMode, 22 Unicode.
 */
private String[] s;
/**
 * Integers parsed from s at the same indices: 11 is the game count, 12-19 RGB colours and 20 the
 * countdown in milliseconds. The defaults set in init stay when a property is missing or not a
 * decimal integer.
 */
private int[] t;
private Image img[];
private String[] text;
/**
 * Start and end character offsets of wrapped body lines, line k at 2k and 2k+1, which caps
 * wrapping at 50 lines.
 */
public short[] yofs;
public int lineCount=0;
public Font bodyFont = null;
private boolean init()
{ try 
{ titleFnt=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM); 
  s=new String[23]; t=new int[21]; img=new Image[10]; text=new String[32];
  t[0xB]=0; t[0xC]=0x5089BD;t[0xD]=0xF7C141;t[0xE]=0xF7C141;t[0xF]=0xFFFFFF;t[0x10]=0x2D6AA1;
  t[0x11]=0xFFF7A5;t[0x12]=0xE47915;t[0x13]=0xFFFFFF;t[0x14]=10000; yofs=new short[100];
  bodyFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL); titleFontHeight=titleFnt.getHeight(); bodyFontHeight=bodyFont.getHeight();
  }
catch(Throwable mr) 
	{return false; }
  // Builds each property name from its index, so s[i] lines up with the t[i] parsed later; a
  // missing property leaves null.
  for(int i=0; i<23; i++) { String todo="GetMoreFun-";
  switch(i) 
{ case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:  todo+="Game"+i;  break;
  case 10: todo+="Disable";               break; case 11: todo+="NumGames";                                                     break;
  case 12: todo+="BackColor";             break; case 13: todo+="ChoiceColor";                                                  break;
  case 14: todo+="TitleColor";            break; case 15: todo+="BodyColor";                                                    break;
  case 16: todo+="SelectColor";           break; case 17: todo+="TickerColor";                                                  break;
  case 18: todo+="BorderColor";           break; case 19: todo+="InnerColor";                                                   break;
  case 20: todo+="WaitTime";              break; case 21: todo+="PortalMode";                                                   break;
  case 22: todo+="Unicode";               break;                                                        }
  try  
{ s[i]=midlet.getAppProperty(todo);
  }
  catch(Throwable t) 
	{}
  } System.gc();
  // Scans key codes for names containing SOFT with a 1 or 2 in them; getKeyName throws on codes
  // the device lacks, and the catch skips those.
  resize(); if(!loadResources()) {return false;} leftSoftKey=0; rightSoftKey=0; for(int i=-127; i<127; i++) 
{ 
  try {if(getKeyName(i).toUpperCase().indexOf("SOFT")>=0) 
{ if(getKeyName(i).indexOf("1")>=0) 
{ leftSoftKey=i; } if(getKeyName(i).indexOf("2")>=0) 
{ rightSoftKey=i; } } }
  catch(Throwable t) 
	{} }
  return true; }
// shrinks the image to 2/3 unless its size already suits the screen width
private Image shrinkImage(Image src)
{ 
	// Shrinks only icons wider than 80 px on screens at most 132 px wide. Each 2x2 output block
	// copies source pixels from offset (x,y), so output column 2x comes from source column 3x and
	// every third column and row is dropped; a 90 px icon becomes 60 px.
	if(src==null||(src.getWidth()>80&&screen_width>132)||src.getWidth()<=80) 
{ return src; } int w=2*src.getWidth()/3, h=2*src.getHeight()/3; Image im=Image.createImage(w,h); Graphics g=im.getGraphics(); 
	for(int y=0; y<h>>1; y++) {for(int x=0; x<w>>1; x++) { g.setClip(x<<1,y<<1,2,2); g.drawImage(src,-x,-y,Graphics.TOP|Graphics.LEFT); } } return im; }
public final int readChar(InputStream in) 
{ try { if(s[22]==null) 
{ return in.read();} //not unicode
  // In Unicode mode each character is two bytes, low byte first: bytes 0x41 then 0x00 give 0x0041.
  int ret=in.read(); if(ret<0) 
{ return -1;}
  int msb=in.read(); if(msb<0) 
{ return -1;}
  return (ret&0xFF)|((msb&0xFF)<<8);
  }
  catch(Throwable t) {
	  return -1;
  }}
private boolean loadResources()
{ InputStream in=null; try 
{ in=getClass().getResourceAsStream("/GetMoreFun/lang.txt"); 
  // Discards the first two-byte unit of the file in Unicode mode.
  if(s[22]!=null) 
	{ readChar(in); }
  int count=0;
	while(count<32) 
	{ int chr;
  StringBuffer b=new StringBuffer(); boolean hasChar=true;
  // a leading line break left from the previous line is skipped
  if((chr=readChar(in))==0x0A||chr==0x0D) 
	{hasChar=false;}
  // A line ends at CR, LF or end of stream. The next line's first read drops one CR or LF, so CRLF
  // counts as one break, and lines past the end of the file become empty strings.
  while(true) 
{ if(!hasChar) 
{ chr=readChar(in);
  hasChar=true;
  } else { if(chr==-1||chr==0x0A||chr==0x0D) 
{ break; } else { b.append((char)chr); hasChar=false; } } } text[count]=b.toString(); count++; } }
  catch(Throwable ex) 
	{return false; }
  finally { try { in.close(); } catch(Throwable ex) {} }
	// Without a NumGames property, the first lang.txt line gives the game count.
	if(s[11]==null) 
	{s[11]=text[0]; }
  for(int i=11; i<23; i++) 
{ if(s[i]!=null) 
{ try 
{t[i]=Integer.parseInt(s[i]);
  }
  	catch(Throwable ex) {} } }
  // Loads one icon per game. A missing first icon fails init; a later failure cuts the game count
  // to the icons loaded. Because img holds 10 entries, index 10 throws and caps the count at 10.
  for(int i=0; i<t[11]; i++){try 
{ img[i]=shrinkImage(Image.createImage("/GetMoreFun/game"+i+".png"));
  }
  catch(Throwable ex) 
{ if(i<1) 
	{ return false; } t[11]=i; break; } } running=true; return true; }
public final void stop()
{ try 
{ titleFnt=null; s=null; t=null; img=null; text=null; yofs=null; bodyFont=null; System.gc(); }catch(Throwable ex) {} }
public final synchronized void keyPressed(int key) 
{ key_pressed=mapKey(key);
  }
public final void keyReleased(int key) {mapKey(key); }
	/**
	 * Maps keys to internal codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7
	 * right soft. Digits 2, 8, 4, 6, 5, 1 and 3 are checked before the detected soft keys and game
	 * actions.
	 */
	public final int mapKey(int key) {
	switch(key) 
	{ case '2': return -1;
	case '8': return -2; case '4': return -3; case '6': return -4; case '5': return -5; case '1': return -6;
	case '3': return -7; }
	if(leftSoftKey!=0) 
	{ if(key==leftSoftKey) 
	{ return -6; } }
	if(rightSoftKey!=0) 
	{ if(key==rightSoftKey) 
	{ return -7; } }
	switch(getGameAction(key)) 
{ case Canvas.UP: return -1;
	case Canvas.DOWN: return -2;
	case Canvas.LEFT: return -3;
	case Canvas.RIGHT: return -4;
	}
	// Raw soft key codes checked by absolute value when neither the key name nor the game action
	// identified them.
	switch(Math.abs(key)) 
{ case 1:  case 21: return -6;
case 4:  case 22: return -7;
case 6:  case 202: return -6;
case 7:  case 203: return -7;
	}
	if(getGameAction(key)==Canvas.FIRE) 
	{ return -5; }
	return key;
	}
public final void checkStart()
{ try { midlet=(MIDlet)drmi; String go=midlet.getAppProperty("GetMoreFun-Disable").toLowerCase(); 
  if(go.compareTo("true")==0||go.compareTo("1")==0) 
	{ drmi.DRMQuit(); return; }
	}
	catch(Throwable t) {} 
	setFullScreenMode(true);
  if(!init()) { exit(); return; }
  // One game shows screen 11, the countdown page for game 0; several games show screen 10, the
  // scrolling icon strip.
  showScreen(t[11]<=1?11:10);
  drawing=new Thread(this);
  drawing.start();
	}
/**
 * Sleeps at least 5 ms even when n is smaller.
 */
public static void sleepFor(long n) 
{ try { Thread.currentThread().yield();
  if(n>5) 
	{ Thread.currentThread().sleep(n); } else { Thread.currentThread().sleep(5); } } 
	catch(Throwable t) 
{ }
  }
private int maxScroll=0; private int bodyFontHeight;
	private int linePadding=2;
	private int fy; private int softBarY; private int my; private int topY;
	private long countdownEnd=0; private boolean scrollable=false;
	private int ticker=0;
	private int arrow_pause; private int scrollX;
	private int sbx; private int sbh;
	private int sby; private int lineHeight; private int barHeight;
	private int ch2; private int sby1;
	private int key_pressed;
	private int screen=-1; private int options=0; private int totalOptions=0; private int delay=0;
// lays out the title, body, selection bar and soft key rows for the current screen size
public final void resize() 
{ screen_width=getWidth(); screen_height=getHeight(); linePadding=screen_width/70;
  if(linePadding<=0) 
	{ linePadding=1; }
	linePadding=screen_height/70;
  if(linePadding<=0) 
{ linePadding=1;
  }
  lineHeight=bodyFontHeight+linePadding;
  // Lays out rows from the top and bottom. For a 208 px screen (padding 2) and a 16 px title font:
  // ch2=18, fy=190, softBarY=188, my=166, sby=168, sby1=22, sbh=144.
  ch2=titleFontHeight+linePadding; topY=linePadding; fy=screen_height-ch2;
	softBarY=fy-linePadding; my=softBarY-ch2-linePadding*2;
  sby=my+linePadding; barHeight=ch2+linePadding;
  sby1=topY+ch2+linePadding; sbh=my-sby1;
  // The body text wraps within sbx, leaving the right sixteenth of the width for the scrollbar.
  sbx=screen_width-(screen_width>>4);
  }
// a countdown title is replaced by the regular one once the user scrolls
public final void resetPage() {countdownEnd=0; if(screenLayouts[screen][0]==-2) {screenLayouts[screen][0]=6; }
}
/**
 * Screen 11 never changes. Other screens wrap around the game count: with 3 games, 2+1 gives 0 and
 * 0-1 gives 2.
 */
public final int nextScreen(int tot, int inc) {  if(tot == 11) {return tot; } tot += inc;  if(tot >= t[11]) {tot = 0; } 
 if(tot < 0) {tot = t[11] - 1; } return tot; }
/**
 * Each row: title text index (-2 means countdown), body text index, left and right soft key
 * labels, option label; rows 10 and 11 are the summary screens.
 */
public int[][] screenLayouts = { {6,10,5,4,9}, {6,12,5,4,11}, {6,14,5,4,13}, {6,16,5,4,15}, {6,18,5,4,17}, {6,20,5,4,19},
								{6,22,5,4,21}, {6,24,5,4,23}, {6,26,5,4,25}, {6,28,5,4,27}, {-2,8,3,4,7}, {-2,10,5,4,9}};
/**
 * Counts option labels from index 4 up to a -1 or the end of the row.
 */
public final void showScreen(int targetScreen) { screen = targetScreen; options = 0; delay = 0; scrollable = false; countdownEnd = 0; totalOptions = 0; while(totalOptions < screenLayouts[screen].length-4 && screenLayouts[screen][totalOptions+4] != -1) {totalOptions++; } ticker = 0;
  if(screenLayouts[screen][1]<0) 
{ return;
  }
  int f = 0;
  switch(screen) {
  case 10:
  // Starts the countdown and reserves blank body lines under the icon, rounded up: a 40 px icon
  // with 14 px lines needs (40+13)/14=3 lines.
  case 11: countdownEnd =  System.currentTimeMillis() + t[20]; if(img[0]!=null) 
{ f = (img[0].getHeight()+lineHeight-1)/lineHeight;
  }
  break;
 // Portal mode cuts the list to one game and forces screen 0.
 default: if(s[21]!=null) 
	{ String l=s[21].toLowerCase(); if(l.compareTo("true")==0||l.compareTo("1")==0) 
	{t[11]=1; screen = 0;
  }
  }
	if(img[screen]!=null) 
{ f = (img[screen].getHeight()+lineHeight-1)/lineHeight;
  }
  break; } maxScroll = wrapText(text[screenLayouts[screen][1]],sbx, f); sY = 0; scrollable = true; }
private int pageLines = 0; 
private int sY=0;
private void drawShadowText(Graphics g, String s, int col, int x, int y, int anchor) {if(s == null) {return; }
  g.setFont(titleFnt);
  g.setColor(0); 
  g.drawString(s,x-1,y,anchor); g.drawString(s,x,y+1,anchor);
  g.setColor(col); g.drawString(s,x,y,anchor); }
	// splits s into lines no wider than wid after packHeight empty lines; yofs holds start/end pairs
	public final int wrapText(String s, int wid, int packHeight) {StringBuffer s2 = new StringBuffer(); int i=0; for(int j=0; j<100; j++) {yofs[j]=-1; }
  lineCount=0; yofs[lineCount*2+0]=0; if(packHeight>0) 
{ for(int j=0; j<packHeight; j++) 
{ yofs[lineCount*2+1]=0; lineCount++; yofs[lineCount*2+0]=0;
  } }
  boolean pack=false;
		for(i=0; i<s.length(); i++) 
  { char c=s.charAt(i); switch(c) { case '\n': case '|': pack=true; break; default: s2.append(c); if(bodyFont.stringWidth(s2.toString())>wid) 
{ int j; for(j=i; j>=yofs[lineCount*2+0]; j--) 
		{ c=s.charAt(j); if(c==' '||c=='\n'||c=='.'||c=='\t'|| c==',' ||c==':'||c==';') {break; } }
		  if(j<yofs[lineCount*2+0]) { j=i-1; c=s.charAt(j); } // a word wider than the line breaks before its overflowing char
		  i=j; pack=true; } break; } if(pack) 
		{ yofs[lineCount*2+1]=(short)(c==' '||c=='\n'||c=='|'||c=='\t'?i:i+1); lineCount++;
  if(lineCount>=50) { return lineCount; }
  yofs[lineCount*2+0]=(short)(i+1);
  pack=false; s2.delete(0,s2.length()); } }
  // The last line runs to the end of the string.
  yofs[lineCount*2+1]=(short)i;
			lineCount++; return lineCount; }
	public final int drawTextLine(Graphics g, String s, int yOfs, int x, int y, int col)
{ if(s==null) 
{ return 0;}
  // Skips empty lines, including those reserved for an image.
  if(yofs[yOfs*2+0]==yofs[yOfs*2+1]) 
{ return 0;}
  String tmp=s.substring(yofs[yOfs*2+0], yofs[yOfs*2+1]); 
  g.setFont(bodyFont);
  g.setColor(0); g.drawString(tmp,x-1,y,g.HCENTER|g.TOP); g.drawString(tmp,x,y+1,g.HCENTER | g.TOP); g.setColor(col); g.drawString(tmp,x,y,g.HCENTER | g.TOP); return 1; }
/**
 * Fills the background. A countdown title shows the seconds left, rounded up: 9500 ms left gives
 * 9+1=10.
 */
private void drawBody(Graphics g, int scrIndex) {int t = screenLayouts[screen][0]; int m = screenLayouts[screen][1]; int b = screenLayouts[screen][2]; int tt = screenLayouts[screen][3]; String js=""; g.setColor(this.t[0xC]); g.fillRect(0,0,screen_width,screen_height); if(t<0) {js = text[1]+((countdownEnd - System.currentTimeMillis())/1000 + 1)+text[2]; } else {js = text[t]; }
  drawShadowText(g,js,this.t[0xE],screen_width>>1,topY,Graphics.HCENTER|Graphics.TOP);
  // ticker cycles 0..30. For ticker 20-30 the soft key labels get "1>" and "3>" prefixes.
  // Otherwise the left label is indented by the prefix width so it stays in place.
  if(text[b]!=null) {g.setColor(this.t[0xC]); g.fillRect(0,softBarY,screen_width,screen_height-softBarY); if(ticker>=20) 
{ drawShadowText(g,"1>"+text[b],this.t[0x11],2,fy,Graphics.LEFT|Graphics.TOP); 
  drawShadowText(g,"3>"+text[tt],this.t[0x11],screen_width-2,fy,Graphics.RIGHT|Graphics.TOP);
  }
  else 
{ drawShadowText(g,text[b],this.t[0x11],2+titleFnt.stringWidth("1>"),fy,Graphics.LEFT|Graphics.TOP);
	drawShadowText(g,text[tt],this.t[0x11],screen_width-2,fy,Graphics.RIGHT|Graphics.TOP); }
	ticker++;
  if(ticker>30) {ticker=0; } }
  if(m==0) 
{ return;
  }
  // The game icon scrolls with the text, clipped to the body area and centred horizontally.
  pageLines=sbh/lineHeight; if(scrIndex>=0&&img[scrIndex]!=null&&sby1-sY*lineHeight+img[scrIndex].getHeight()>=0) 
{ g.setClip(0,sby1,screen_width,sbh);
  g.drawImage(img[scrIndex],screen_width-img[scrIndex].getWidth()>>1,sby1-sY*lineHeight,g.TOP | g.LEFT);
  // Without a single icon, draws a strip of all icons sized by img[0]'s width. Each frame it moves
  // one pixel, and scrollX wraps after count*width so the pattern repeats: with 3 icons 40 px wide
  // on 176 px, 14 tiles start at scrollX-120.
  g.setClip(0,0,screen_width,screen_height); } else {if(img[0]!=null) { int a=2*(screen_width/img[0].getWidth()+this.t[11]); 
  g.setClip(0,sby1,screen_width,sbh); for(int d=0; d<a; d++) { if(img[d%this.t[11]]!=null) 
{ g.drawImage(img[d%this.t[11]],scrollX-img[0].getWidth()*this.t[11]+img[0].getWidth()*d,sby1-sY*lineHeight,g.TOP|g.LEFT); }
  } g.setClip(0,0,screen_width,screen_height); if(++scrollX>this.t[11]*img[0].getWidth()) {scrollX=0; } }
  }
  // Thumb length is the track length split over the scroll positions. The leftover is added at the
  // last position: 12 lines, 5 per page, 14 px lines give 8 positions and 70 px, so l=8 and a=6,
  // and the thumb ends at 70.
  if(maxScroll>pageLines) 
{ int a=0; int b2=maxScroll+1-pageLines; int barLen=pageLines*lineHeight; int l=barLen/b2; if(sY>=maxScroll-pageLines) {a=barLen%b2; } g.setColor(this.t[0x13]); g.drawLine(screen_width-3,sby1,screen_width-3,sby1+barLen);
  g.fillRect(screen_width-4,sby1+sY*l+a,3,l); }
  for(int j=0; j<pageLines; j++) 
{ if(j+sY<maxScroll) 
{ drawTextLine(g,text[m],j+sY,screen_width>>1,sby1+j*lineHeight,this.t[0xF]); }
  }
  }
private void drawSelection(Graphics g) {g.setColor(this.t[0x10]); g.fillRect(0,my,screen_width,barHeight);
  drawShadowText(g,text[screenLayouts[screen][options+4]],this.t[0xD],screen_width>>1,sby,Graphics.HCENTER|Graphics.TOP);
  // Arrows appear only while switching between games is possible.
  if(totalOptions<=1&&(screen==10||screen==11||t[11]<=1)) 
{ return;
  }
  drawShadowText(g,"<",this.t[0xD],arrow_pause>>3,sby,Graphics.LEFT|Graphics.TOP);
  drawShadowText(g,">",this.t[0xD],screen_width-(arrow_pause>>3),sby,Graphics.RIGHT|Graphics.TOP);
  // arrow_pause cycles 0..15, so the arrows step one pixel in and out every 8 frames.
  arrow_pause++;
  if(arrow_pause>15) 
	{ arrow_pause=0; }
  }
  private void drawScreen(Graphics g) 
{ switch(screen) 
{ case 10: drawBody(g,-1); break; case 11: drawBody(g,0); break; default: drawBody(g,screen); break;
  }
  drawSelection(g);
  }
public final void paint(Graphics g) { try { resize();
  if(g==null) {return; }
  if(!running) 
{ return;
  }
  if(framesToExit==0) {return; } g.setClip(0,0,screen_width,screen_height); drawScreen(g);  } catch(Throwable t) { } }
/**
 * Reads and clears the key under the same lock as keyPressed, so each press is handled once.
 */
public final void update() { int key_pressed; synchronized(this) { key_pressed=this.key_pressed; this.key_pressed=0; } // a key pressed meanwhile waits for the next update
  if(countdownEnd>0&&System.currentTimeMillis()>countdownEnd) 
	{ countdownEnd=0; key_pressed=-7; }
	// The left soft key acts as select.
	if(key_pressed==-6) 
{ key_pressed=-5;
  }
  if(key_pressed==-5&&delay>0) 
	{ key_pressed=0; delay=0;
  }
  if(scrollable&&key_pressed==-1) { sY=(sY<=0)?0:sY-1; resetPage(); }
  else if(scrollable&&key_pressed==-2) { sY=(sY>=Math.max(maxScroll-pageLines,0))?Math.max(maxScroll-pageLines,0):sY+1; resetPage(); }
	else if(key_pressed==-3) { showScreen(nextScreen(screen,-1)); }
  else if(key_pressed==-4) { showScreen(nextScreen(screen,1)); } else if(key_pressed==-7) 

{ exit();
  }
  else if(key_pressed==-5)
{ switch(screen) {case 10: showScreen(0); key_pressed=0; return; case 11: screen=0; break; default: break; }
  // A true result from platformRequest makes the canvas exit at once. Otherwise it exits after 10
  // more frames, and a missing link or an error exits too.
  try { if(s[screen]!=null&&midlet.platformRequest(s[screen])) 
{ exit();
  }
  else 
{ framesToExit=10;
  }
  }
	catch(Throwable ex) 
	{exit();
  } }
  key_pressed=0;
  }
  private void exit() {try 
{ running=false; framesToExit=-1; stop(); drmi.DRMQuit();}catch(Throwable t) 
{ } }
/**
 * Each frame: update, then paint synchronously, then sleep. A pending framesToExit count reaching
 * zero ends the canvas.
 */
public final void run() {while(running) {update(); if(!running) {return; } repaint(); serviceRepaints(); sleepFor(20); if(framesToExit>0&&--framesToExit==0) 
{ exit();
  } } } }
