/*
 * Applet that checks a file out to the user's local working folder. init reads the page
 * parameters, and processCheckOut then shows an error, asks for a folder, or downloads the locked
 * file from the server into the folder and shows a success panel. One of three builder methods
 * fills the content pane, and actionPerformed reacts to whichever buttons that builder created.
 * The directory, file name, id and computed full path are shared fields set during init and reused
 * by the button handlers. Page scripts such as closeWindow, success and reload are called through
 * JSObject.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

public class FileCheckingOut extends JApplet implements ActionListener{
	
	/**
	 * Query suffix appended to the servlet base; the file id is appended as given by the page
	 * parameter.
	 */
	private static final String paramLine = "?action=FILE_MANAGE_REQUEST&subaction=GET_LOCK_FILE&fileId=";
	/**
	 * Query suffix for saving the working folder; updateUserFolder URL-encodes the folder value
	 * before appending it.
	 */
	private static final String paramLineUpdateFolder = "?action=USER_PROFILE_REQUEST&subaction=UPDATE_USER_WORKING_FOLDER&folder=";
	
	private String directory = "";
	private String fileName = "";
	private String fileId = "";
	/**
	 * Target path built from directory and fileName in processCheckOut; while it stays empty, the
	 * open button does nothing.
	 */
	private String fullPath = "";
	private String errorMessage = "";
	
	private JButton openButton;
	private JButton closeButton;
	
	private JButton browseButton;
	private JButton checkButton;
	
	private TextField userDefinedFolder;
	
	/**
	 * Document URL up to its query string, used as the address for both server requests.
	 */
	private String appServlet = "";
	
    public void init() {
    	 
    	// This runs outside the try block, so a document URL without '?' makes init fail before
    	// any parameter is read.
    	appServlet = getAppServerName(getDocumentBase().toString());
        
        try {      	
        	directory = getParameter("directory");
        	fileName = getParameter("filename");
        	fileId = getParameter("fileId");
        	errorMessage = getParameter("error");
        	// Builds the UI and downloads synchronously during init; any parameter may be null,
        	// which processCheckOut treats like empty.
        	processCheckOut();        	
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
	
    /**
     * Adds the platform separator only if the directory doesn't already end in a slash or
     * backslash, e.g. "C:\work" and "a.doc" give "C:\work\a.doc" on Windows, while "/tmp/" and
     * "a.doc" give "/tmp/a.doc"; a null argument or an empty directory yields the empty string.
     */
    public String getFilePath(String directory, String file){
    	String result = "";
    	if((directory != null) && (file != null)){
    		String lastChar = "";
    		int lastIndex = directory.length() - 1;
    		if(lastIndex < 0){
    			return result;
    		}else{
    			lastChar = directory.charAt(lastIndex) + "";
    		}
    		if(lastChar.equals("\\") || lastChar.equals("/")){
        		result = directory + file;
        	}else{
        		result = directory + File.separator + file;
        	}		    			
    	}
    	return result;
    }
    
    public void actionPerformed(ActionEvent e) {
    		
		// Looked up on every click because each branch may call a page script.
		JSObject window = JSObject.getWindow(this);
		if(e.getSource() == openButton){
    		//Run filename
    		if(!fullPath.equals("")){
				try {
		    		String osName = System.getProperty("os.name");
		    		// On Windows the file goes to the shell's default handler and the window is
		    		// closed; elsewhere the window is maximized and the browser is asked to show a
		    		// file: URL.
		    		if (osName!= null && osName.startsWith("Windows")) {	
		    			Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", fullPath});
		    			window.eval("closeWindow()");		    			
		    		}else{
	            		window.eval("maximizeWindow()");//maximize the window before opening the file
	            		getAppletContext().showDocument(new URL("file://" + fullPath));
	    		    }
				} catch (IOException e1) {
					e1.printStackTrace();
				}catch (Exception e2) {
					e2.printStackTrace();
				}
    		}
    	}else if(e.getSource() == closeButton){
    		//closNavigator
    		window.eval("closeWindow()");
    	}else if(e.getSource() == browseButton){
    		JFileChooser chooser = new JFileChooser(directory);
    	    // This replaces the starting folder passed to the constructor, so the dialog opens in
    	    // the process's current directory.
    	    chooser.setCurrentDirectory(new File("."));
    	    chooser.setDialogTitle("Select Directory");
    	    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
    	      userDefinedFolder.setText(chooser.getSelectedFile().toString());
    	      // Index 1 is the Center panel, because each builder adds North first, then Center,
    	      // then South.
    	      JPanel col2 = (JPanel)getContentPane().getComponent(1);
    	      
    	      //remove message in order to reload
    	      if(col2.getComponentCount() == 2){
    	    	  col2.remove(0);
    	    	  col2.revalidate();
    	    	  col2.repaint();
    	      }     	 
    	    }
    	}else if(e.getSource() == checkButton){
    		// Whatever is in the text field, typed or browsed, becomes the directory and is sent
    		// to the server, which triggers a page reload on success.
    		directory = userDefinedFolder.getText();
    		updateUserFolder(directory);
    	}    	
    }
    
    //new UI
    private void showSuccessControl(String message){    	
    	// Relative images resolve against the document base; all three builders use the same
    	// three-row BorderLayout.
    	Image img = getImage(getDocumentBase(), "info.gif");
		ImageIcon icon = new ImageIcon(img);
		JLabel jl = new JLabel(message, icon, JLabel.CENTER);
		
		Container pane = getContentPane();		
		pane.setLayout(new BorderLayout(0, 3));
		// The empty North panel only adds spacing above the message.
		pane.add("North", new JPanel());
		
		JPanel col2 = new JPanel();
		col2.setLayout(new FlowLayout());		
		col2.add(jl);		
		pane.add("Center", col2);
		
		JPanel col3 = new JPanel();
		col3.setLayout(new FlowLayout());		
		openButton = new JButton("Open it!");
		col3.add(openButton);
		openButton.addActionListener(this);		
		closeButton = new JButton("Close the Window");
		col3.add(closeButton);
		closeButton.addActionListener(this);		
		pane.add("South", col3);
    }
    
    /**
     * Same layout as the success panel but with only a close button, so the open action is
     * unreachable here.
     */
    private void showFailureControl(String message){
    	Image img = getImage(getDocumentBase(), "error.gif");
		ImageIcon icon = new ImageIcon(img);
		JLabel jl = new JLabel(message, icon, JLabel.CENTER);
		
		Container pane = getContentPane();		
		pane.setLayout(new BorderLayout(0, 3));
		pane.add("North", new JPanel());
		
		JPanel col2 = new JPanel();
		col2.setLayout(new FlowLayout());		
		col2.add(jl);		
		pane.add("Center", col2);
		
		JPanel col3 = new JPanel();
		col3.setLayout(new FlowLayout());		
		closeButton = new JButton("Close the Window");
		col3.add(closeButton);
		closeButton.addActionListener(this);		
		pane.add("South", col3);
    }
    
    /**
     * Message on top, then a text field preset to the current directory with a Browse button, then
     * Check Out and Cancel buttons.
     */
    private void defineUserFolder(String message){    	
    	//UI for handling user defined folder    	
    	Image img = getImage(getDocumentBase(), "error.gif");
		ImageIcon icon = new ImageIcon(img);
		JLabel jl = new JLabel(message, icon, JLabel.CENTER);
						
		Container pane = getContentPane();		
		pane.setLayout(new BorderLayout(0, 3));
		pane.add("North", new JPanel());
		
		// col2 keeps JPanel's default FlowLayout, so the "North" and "South" names are ignored and
		// the two children are laid out in insertion order.
		JPanel col2 = new JPanel();
		JPanel col2Child1 = new JPanel();
		col2Child1.setLayout(new FlowLayout());
		col2Child1.add(jl);
		col2.add("North", col2Child1);
		
		JPanel col2Child2 = new JPanel();
		col2Child2.setLayout(new FlowLayout());
		JLabel tempLabel = new JLabel("Select:", JLabel.LEFT);		
		col2Child2.add(tempLabel);
		userDefinedFolder = new TextField(25);
		userDefinedFolder.setText(directory);//initial setting
		col2Child2.add(userDefinedFolder);						
		browseButton = new JButton("Browse");
		col2Child2.add(browseButton);
		browseButton.addActionListener(this);		
		col2.add("South", col2Child2);
		
		pane.add("Center", col2);
		
		JPanel col3 = new JPanel();
		col3.setLayout(new FlowLayout());		
		checkButton = new JButton("Check Out");
		col3.add(checkButton);
		checkButton.addActionListener(this);
				
		closeButton = new JButton("Cancel");
		col3.add(closeButton);
		closeButton.addActionListener(this);
		pane.add("South", col3);
    }
    
    /**
     * Checks run in a fixed order: a server error message wins, then an empty directory prompts
     * for a folder, then a missing file name or id fails, then the path check, and only then the
     * download.
     */
    private void processCheckOut(){
    	String message = "";
    	if((errorMessage != null) && (!errorMessage.equals(""))){
    		message = errorMessage;
    		showFailureControl(message);
    	}else{    		         
	    	fullPath = getFilePath(directory, fileName);        
	        try {    	
	            String downloadServlet = appServlet + paramLine + fileId;
	            //check if directory is valid
	            if((directory == null) || (directory.equals(""))){
	            	message = "<html><body><p>Your working folder hasn't been defined.<p> Please select your working folder:</body></html>";
	            	defineUserFolder(message);
	            }else if((fileName == null) || (fileName.equals("")) || (fileId == null) || (fileId.equals(""))){
	            	message = "Internal Error: The file doesn't exist!";
	            	showFailureControl(message);
	            }else{
	            	File dir = new File(directory);
	            	// Rejects a name that resolves outside the directory, e.g. directory /home/u
	            	// with file ../x canonicalizes to /home/x and fails the prefix test.
	            	if(dir.isDirectory() && !isInsideDirectory(dir, fullPath)){
	            		message = "Internal Error: Invalid file name!";
	            		showFailureControl(message);
	            	}else if(dir.isDirectory()){
	 		            URL downloadUrl = new URL(downloadServlet);
	 		            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
		 	    		connection.setRequestMethod("GET");
		 	    		connection.connect();
		 	            // Streams the response to fullPath in 1000-byte chunks until read returns
		 	            // -1; try-with-resources closes both streams even if a write fails.
		 	            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(fullPath)) {
			 		        int bytes_read = 0;
			 		        byte [] buffer = new byte[1000];
			 		        while (bytes_read != -1) 
			 		        {
			 		            bytes_read = in.read(buffer);        		
			 		            if (bytes_read != -1) 
			 		            {
			 		            	out.write (buffer, 0, bytes_read);                                 
			 		            }
			 		        }
		 		        }
		 		        
		 		        // The page script is notified only after the file is fully written.
		 		        JSObject window = JSObject.getWindow(this);
		 		        window.eval("success()");
		 				message = "Check out "+fileName+" to " + directory;
		 				showSuccessControl(message);
	            	}else{
	            		message = "<html><body><p>Your user directory does not exist in this computer.<p> Please select your working folder:</body></html>";
	            		defineUserFolder(message);
	            	}	            	
	            }	            
	        } catch (Exception connectionEx) {            
	        	connectionEx.printStackTrace();
	        	showFailureControl("Check out " + fileName + " failed!");
	        }
    	}
    }
    
    /**
     * Reloads the page only on a 2xx status, since integer division maps e.g. 204 to 2 and 404 to
     * 4; any other code is thrown as an IOException carrying the response message and reported in
     * the status bar.
     */
    private void updateUserFolder(String folder){
        try {
        	String instruction = appServlet + paramLineUpdateFolder + URLEncoder.encode(folder, "UTF-8");
        	URL url = new URL(instruction);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    	connection.setRequestMethod("GET");
	    	connection.connect();
	    	String returnMessage = connection.getResponseMessage();
	    	System.out.println(returnMessage);
	    	connection.disconnect();
	    	//reload only once the server has saved the folder
	    	if(connection.getResponseCode() / 100 != 2){
	    		throw new IOException(returnMessage);
	    	}
	    	reloadPage();
        }catch (Exception e) {
        	e.printStackTrace();
        	showStatus("The working folder could not be saved!");
        }		
    }
    
    private void showSuccessPopupWindow(String popUpTitle, String errMsg) {
    	// Doubles each backslash so Windows paths survive inside the JavaScript string literal,
    	// e.g. C:\a is sent as C:\\a and evaluates back to C:\a.
    	String msg = errMsg.replaceAll("\\\\", "\\\\\\\\");
    	String title = popUpTitle.replaceAll("\\\\", "\\\\\\\\");
    	String eval = "showSuccessMessage('" + title + "', '"+ msg +"')";
    	JSObject window = JSObject.getWindow(this);
    	window.eval(eval);
    }
    
    private void showErrorPopupWindow(String errMsg) {
    	String eval = "showErrorMessage('" + errMsg + "')";
    	JSObject window = JSObject.getWindow(this);
    	window.eval(eval);
    }
   
    private void reloadPage(){
    	JSObject window = JSObject.getWindow(this);
    	window.eval("reload()");
    }
    
    private String getAppServerName(String docURL){
    	// Keeps everything before the first '?'; a URL without one makes indexOf return -1 and
    	// substring throw.
    	return docURL.substring(0, docURL.indexOf("?"));
    }
    
    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test. The separator appended to base stops a sibling such as /data2 from matching /data, and
     * the length test rejects the directory itself.
     */
    private boolean isInsideDirectory(File dir, String path) throws IOException {
    	String base = dir.getCanonicalPath();
    	if(!base.endsWith(File.separator)){
    		base = base + File.separator;
    	}
    	String target = new File(path).getCanonicalPath();
    	return target.startsWith(base) && target.length() > base.length();
    }
}
