/*
 * Drawing surface for a signature. Strokes go into an off-screen image that paint copies to the
 * screen, and each drawn segment is also appended as four integers to a text record. The sign
 * applet forwards mouse events to set, draw and move, and reads or restores the record through
 * getPixels and drawSignature. setup must run after the canvas has a size and before any drawing,
 * because it creates the off-screen buffer.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;

class scanvas extends Canvas { 
  private Dimension size; 
  private Image offImage; 
  private Graphics offGraphics; 
  private Image image, background; 
  private sign parent;
  private boolean firstTime = true, locked;
  /**
   * w and h are never assigned here, so they stay 0 in draw's clamping.
   */
  private int x, y, lastX, lastY, xCenter, yCenter, w, h, moveX, moveY;
  private int mode;
  /**
   * Space-separated list "x1 y1 x2 y2 ...", each group of four one line segment.
   */
  private String signature = "";

  public void setup()
  {
	  size = this.getSize();
	  setBackground(Color.white);	  
	  if (offImage == null) {		  
		  offImage = this.createImage(size.width, size.height); 		 
		  offGraphics = offImage.getGraphics(); 		
	  }
	  offGraphics.setColor(Color.white);	  
	  offGraphics.fillRect(0, 0, size.width, size.height);	  
	  offGraphics.setColor(Color.black);
  }
     
  public void set(int x, int y) {
	  if (mode == parent.STAMP) {
		  if (image != null)
			  offGraphics.drawImage( image, x - (image.getWidth(this) / 2), y - (image.getHeight(this) / 2), this ); 
	  }
	  lastX = x; 
	  lastY = y; 
	  this.draw(x, y);
  } 

  /**
   * With w and h at 0, any negative coordinate becomes -1 and anything past an edge becomes the
   * width or height. A segment is drawn and recorded only in COLOR mode while unlocked, e.g.
   * moving from (10,5) to (12,6) appends "10 5 12 6 ".
   */
  public synchronized void draw(int x, int y) { 
	  if (x > size.width)
		  x = size.width; 
	  if (x < 0 - w)
		  x = -1;
	  if (y > size.height)
		  y = size.height;
	  if (y < 0 - h)
		  y = -1;
	  if (mode == parent.COLOR && !locked) { 
		  offGraphics.drawLine(lastX, lastY, x, y);
		  
		  signature = signature + lastX + " " + lastY + " " + x + " " + y + " ";
	  } 
	  lastX = x;
	  lastY = y;
	  repaint(); 
  } 
   
  
  public void mode(int mode) {	  this.mode = mode; }
  public synchronized void locked() { locked = true;	  }

  public void paint(Graphics g) {  
	  g.drawImage(offImage, 0, 0, this);
	  if (mode == parent.STAMP) {
		  if (image != null)
			  g.drawImage( image, moveX - (image.getWidth(this) / 2), moveY - (image.getHeight(this) / 2), this ); 
	  }
  } 
  
  /**
   * Draws each complete group of four tokens as a line; leftover tokens are ignored and a
   * non-number throws NumberFormatException. The record is replaced by the input, so later strokes
   * extend the restored signature.
   */
  public synchronized void drawSignature(String pixels){	  
	  StringTokenizer token = new StringTokenizer(pixels);
	  while(token.countTokens() >= 4){
		  int x1 = Integer.parseInt(token.nextToken());
		  int y1 = Integer.parseInt(token.nextToken());
		  int x2 = Integer.parseInt(token.nextToken());
		  int y2 = Integer.parseInt(token.nextToken());
		  offGraphics.drawLine(x1, y1, x2, y2);
	  } 
	  signature = pixels + " ";
	  repaint();
  }
  
  public scanvas(int width, int height, sign _parent) {
	  setSize(width, height);
	  parent = _parent;	   
	  mode = parent.COLOR;
  }
  
  public void erase() { 
	  Color originalColor = offGraphics.getColor(); 
	  offGraphics.setColor(Color.white); 
	  offGraphics.fillRect(0, 0, size.width, size.height); 
	  this.repaint();
 	  offGraphics.setColor(originalColor); 
 	 signature = "";
  } 
  
  /**
   * Overridden so repaint doesn't clear the canvas first; paint covers it with the buffer.
   */
  public void update(Graphics g) { 
	  paint(g);
  } 
  
  public String getPixels(){
	  return signature.trim();
  }
 
  /**
   * Called on mouse release; the next press resets the start point through set.
   */
  public void clear() { 
	  firstTime = true; 
	  lastX = -1; 
	  lastY = -1;
  } 
  
  public void setMyColor(Color c) {
	  offGraphics.setColor(c);
  }
  
  public void move(int x, int y) {
	  moveX = x;
	  moveY = y;
	  repaint();
  } 
}
