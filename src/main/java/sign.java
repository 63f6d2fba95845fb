/*
 * Applet that hosts the signature canvas and forwards the old-style AWT mouse callbacks to it:
 * press starts a stroke, drag extends it, release ends it and move tracks the cursor. init reads
 * an optional stored signature, and start creates the canvas once at the applet's size. A worker
 * thread then replays the stored signature and locks the canvas so that drags add no strokes.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

public class sign extends Applet implements Runnable {
	

	private final String PARAM_signature = "signature";
	private String filename;
	
	private Thread m_draw;
	private scanvas pad;	// Canvas for painting
	private boolean once;
	private String m_signature;// signature to draw on start
	
	private Dimension size;
	
	private boolean begin, running, started, stamp; 
	
	private int mode;
	
	/**
	 * Mode constants read by the canvas through its parent reference; the canvas starts in COLOR.
	 */
	public final int COLOR = 1, STAMP = 2, BACKGROUND = 3;
	
	public String[][] getParameterInfo(){
		String[][] info = { {"signature",    "String", "Signature Code"}};
		return info;
	}
	
	/**
	 * once makes start add the canvas a single time, even when the browser calls start again after
	 * stop.
	 */
	public sign() {  once = true;	}

	//Draws the sign in the canvas
	public void signature(String pixels){
		pad.drawSignature(pixels);
	}
	
	public void stop() {
		if (m_draw != null) {
			m_draw.stop();
			m_draw = null;
		}
		
		running = false;
	}
	
	public boolean mouseEnter(Event e, int x, int y) {
		this.getAppletContext().showStatus("Draw Signature");
		return true;
	}
	
	public boolean mouseExit(Event e, int x, int y) {
		this.getAppletContext().showStatus("");
		return true;
	}

	public void paint(Graphics g) {
		pad.repaint();	
	}
    
	public boolean mouseUp(Event e, int x, int y) {
		pad.clear();
		return true;
	}
   
	public void destroy() {
		if (m_draw != null) {
			m_draw.stop();
			m_draw = null;
		}
		running = false;
	}
	
	
	public void update(Graphics g) {  paint(g);  }
    
	/**
	 * Relies on size from init, so init must run first.
	 */
	public void start() {
		if (m_draw == null) {
			m_draw = new Thread(this);
			started = false;
		}
		if (once) {
			pad = new scanvas(size.width, size.height, this);
			add(pad);
			pad.setup();
			once = false;
		} 
		begin = true;
		if (!m_draw.isAlive())
			m_draw.start();	
	}

	public String getAppletInfo() {
		return "Name: Signature Applet\r\nAuthor: \r\nWeb Site: \r\nE-mail: \r\n";
	}
  
	public boolean mouseDown(Event e, int x, int y) {
		pad.set(x, y);
		return true;
	}

	public void pause(int ms) {
		try { Thread.sleep(ms); }
		catch (InterruptedException e) {}
	}

	public void clear() {  pad.erase();   }
	
	/**
	 * Locking after the replay keeps a restored signature from being drawn over.
	 */
	public void run() {    
		running = true;
		started = true;
		mode = COLOR; 
		
		if (m_signature != null){
			signature(m_signature);
			pad.locked();
		}	
		        
		pad.repaint();    
	}

    public void init() {
    //Get the parameters -->
        String temp = this.getParameter(PARAM_signature);
        // An empty parameter is treated like an absent one.
        if (temp != null && (!temp.equalsIgnoreCase(""))) {
        	m_signature = temp;
        }
        
        setLayout(new BorderLayout(0, 0));
        size = this.getSize(); 
        resize(size.width, size.height);
    }
    
    public boolean mouseDrag(Event e, int x, int y) {
    	pad.draw(x, y);
    	return true;
    }
    
    /**
     * Returns the canvas record, trimmed of its trailing space.
     */
    public String signature(){
    	return pad.getPixels();
    }
    
    public boolean mouseMove(Event e, int x, int y){
    	pad.move(x, y);
    	return true;
    }
}
