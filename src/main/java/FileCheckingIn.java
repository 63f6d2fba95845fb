/*
 * Checks a locally edited file back in to the server, or asks for a working folder when the file
 * cannot be found. init reads the page parameters and shows one of three screens. It shows failure
 * for an error parameter, a missing name or id, a path outside the folder, or any exception. It
 * shows the folder form when no folder is set or the file is absent. Otherwise it uploads the file
 * and shows success. The upload is a POST of the file bytes with name, comment and flags in the
 * query. On a 2xx reply the page's success function receives the keep flag, and the local file may
 * be deleted. The folder form saves a new folder by GET and hands the edited comment and flags to
 * the page's doCheckin.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

public class FileCheckingIn extends JApplet implements ActionListener, ItemListener {

	/**
	 * Query for the upload; init appends fileId as given and then adds the URL-encoded name and
	 * comment and the two flags.
	 */
	private final static String paramLine =
			"?action=FILE_MANAGE_REQUEST&subaction=PUT_LOCK_FILE&fileId=";

	private final static String paramLineUpdateFolder =
			"?action=USER_PROFILE_REQUEST&subaction=UPDATE_USER_WORKING_FOLDER&folder=";
	
	/**
	 * The string fields below hold applet parameters; getParameter returns null for an absent one,
	 * so each may be null after init.
	 */
	private String message = "";
	private String directory = "";
	private String fileName = "";
	private String fileId = "";
	private String errorMessage = "";
	private String comment = "";
	private String keepCheckOut = "";
	private String removeLocalCopy = "";
	private JButton browseButton, closeButton, checkButton, undoButton;
	private TextField userDefinedFolder;
	private String appServlet = "";
	private JCheckBox keepCheckOutBox = new JCheckBox();
	private JCheckBox removeLocalCopyBox = new JCheckBox();
	private JTextArea commentArea = new JTextArea(5,30);
	private JLabel commentLabel = new JLabel();
	
	/**
	 * Each branch builds exactly one screen and returns, so the content pane is filled once per
	 * init.
	 */
	public void init() {
		appServlet = getAppServerName(getDocumentBase().toString());
		message = "";
		String filePath = "";
		try {
			directory = getParameter("directory");
			fileName = getParameter("filename");
			fileId = getParameter("fileId");
			errorMessage = getParameter("error");
			comment = getParameter("comment");
			keepCheckOut = getParameter("keepCheckOut");
			removeLocalCopy = getParameter("removeLocalCopy");
			// A non-empty error parameter wins over every other check.
			if(errorMessage != null && !errorMessage.equals("")) {
				message = errorMessage;
				showFailureControl(message);
				return;
			}

			if(directory == null || directory.equals("")) {
				String name_message = "";
		    	// Names longer than 20 characters get "<p>" after them, so the rest of the HTML
		    	// label starts a new paragraph.
		    	if(fileName != null && fileName.length() > 20) {
		    		name_message = fileName + "<p>";
		    	}else{
		    		name_message = fileName;
		    	}		
				message = "<html><body><p>Your working folder hasn't been defined."
				+ "<p> Please select the folder where you checked out " + name_message + ":</body></html>";
				defineUserFolder(message);
				return;
			}
		
			if(fileName == null || fileName.equals("") || fileId == null || fileId.equals("")) {
				message = "Internal Error!";
				showFailureControl(message);
				return;
			}
        
			filePath = getFilePath(directory, fileName);
			File file = new File(filePath);

			// Canonical paths resolve "..", so a name such as "../other.txt" lands outside the
			// folder and ends on the failure screen.
			if(!isInsideFolder(directory, file)) {
				message = "Internal Error!";
				showFailureControl(message);
				return;
			}
		
			// Shows the folder form so the user can point to the folder that really holds the
			// file.
			if(!file.exists()) {
		    	String name_message = "";
		    	if(fileName.length() > 20) {
		    		name_message = fileName + "<p>";
		    	}else{
		    		name_message = fileName;
		    	}
				message = "<html><body><p>" + name_message + " doesn't exist in this computer."
					+ "<p>Please select another folder:</body></html>";
			
				defineUserFolder(message);
				return;
			} 

			String req = appServlet + paramLine + fileId;
			String reqParam = req + "&filename=" + URLEncoder.encode(fileName, "UTF-8");
			reqParam = reqParam + "&comment=" + URLEncoder.encode(comment, "UTF-8");
			// The flags are passed on exactly as the page supplied them, unencoded.
			reqParam = reqParam + "&keepCheckOut=" + keepCheckOut;
			reqParam = reqParam + "&removeLocalCopy=" + removeLocalCopy;

			URL url = new URL(reqParam);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream can be used; caching is off so each
			// check-in reaches the server.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// The body written below is the file's bytes as they are, copied in chunks of up to
			// 1000 bytes.
			connection.setRequestProperty("Content-Type", "multipart/form-data");
			connection.connect();
	
			// try-with-resources closes both streams before the response is read, which ends the
			// request body.
			try(OutputStream out = connection.getOutputStream(); FileInputStream in = new FileInputStream(filePath)) {
				byte buf[] = new byte[1000];
				int len = 0;
				while((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}

			// Reading the response completes the upload on the server side before the page is told
			// of success; a refused upload is a failure and the local file is kept.
			String s = connection.getResponseMessage();
			System.out.println(s);
			connection.disconnect();
			if(connection.getResponseCode() / 100 != 2) {
				throw new IOException(s);
			}
			String[] args = new String[1];
			// The page's success function receives only the keep flag.
			args[0] = keepCheckOut;
			System.out.println("----------------args[0]-------"+args[0]);
			
			JSObject window = JSObject.getWindow(this);
			window.call("success", args);
			
			//delete local file
			if(removeLocalCopy != null && removeLocalCopy.equals("true")) {
				file.delete();
			}			
			message = "Check in " + fileName + " from " + directory;
			showSuccessControl(message);
		}
		catch(Exception e) {
			e.printStackTrace();
			showFailureControl("Check in " + fileName + " failed!");
		}
	}

	/**
	 * Joins folder and name, adding File.separator only when the folder lacks a trailing '\' or
	 * '/'. For example, "C:\work\" with "a.txt" gives "C:\work\a.txt". A null argument returns "".
	 */
	public String getFilePath(String dir, String name) {
        if(dir == null || name == null) {
            return "";
        }
        
        String result = "";
        char lastChar = dir.charAt(dir.length() - 1);
        if(lastChar == '\\' || lastChar == '/') {
            result = dir + name;
        }
        else {
            result = dir + File.separator + name;
        }
        return result;
    }

	/**
	 * The trailing separator matters: folder "/data/w" becomes "/data/w/", so "/data/work/x" is
	 * not accepted as inside it.
	 */
	private boolean isInsideFolder(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Reads the whole response body into a string using the platform charset, and returns "" if
	 * reading fails.
	 */
	public String getResponse(HttpURLConnection connection) {
        try {  
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buf = new byte[1000];
            int len = 0;
			while((len = in.read(buf)) != -1){
				response.write(buf, 0, len);
			}
            in.close();
            return response.toString();
		}
		catch (Exception ex) {  
        	ex.printStackTrace();  
        }
        return "";       
    }
	 
	/**
	 * Unlike Check In, an approved Browse choice saves the folder and continues the check-in at
	 * once.
	 */
	public void actionPerformed(ActionEvent e) {
		JSObject window = JSObject.getWindow(this); 
		if(e.getSource() == closeButton) {
			// 	call the close function of the page.
			window.eval("closeWindow()");
		}
		else if(e.getSource() == browseButton) {
		    JFileChooser chooser = new JFileChooser(directory);
		    chooser.setCurrentDirectory(new File("."));
		    chooser.setDialogTitle("Select Directory");
		    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		    	String path = chooser.getSelectedFile().toString();
		    	userDefinedFolder.setText(path);
		    	updateUserFolder();
		    }
		}
		else if(e.getSource() == checkButton) {
			//check in the file.
			updateUserFolder();
		}
		else if(e.getSource() == undoButton) {
			undoCheckout();
		}
	}

	/**
	 * Info icon, the message and a single close button.
	 */
	private void showSuccessControl(String message) {
		Image icon_image = this.getImage(this.getDocumentBase(), "info.gif");
		ImageIcon info_icon = new ImageIcon(icon_image);
		JLabel message_label = new JLabel(message, info_icon, JLabel.CENTER);
		
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 3));
        contentPane.add("North", new JPanel());

		JPanel jp = new JPanel();
		jp.setLayout(new FlowLayout());
		jp.add(message_label);    
		contentPane.add("Center", jp);
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		closeButton = new JButton("Close the Window");
		buttons.add(closeButton);
		closeButton.addActionListener(this);
		
		contentPane.add("South", buttons);		
	}
	
	/**
	 * Same layout as the success screen but with the error icon.
	 */
	private void showFailureControl(String message) {
		Image icon_image = this.getImage(this.getDocumentBase(), "error.gif");
		ImageIcon error_icon = new ImageIcon(icon_image);
		JLabel message_label = new JLabel(message, error_icon, JLabel.CENTER);
		
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 3));
        contentPane.add("North", new JPanel());

        JPanel jp = new JPanel();
        jp.setLayout(new FlowLayout());
        jp.add(message_label);    
        contentPane.add("Center", jp);
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        closeButton = new JButton("Close the Window");
        buttons.add(closeButton);
        closeButton.addActionListener(this);
        
        contentPane.add("South", buttons);	
	}

	/**
	 * Besides the error icon, this form is pre-filled from the parameters: the folder, both flags
	 * (only for an exact "true") and the decoded comment.
	 */
	private void defineUserFolder(String message) {
		Image icon_image = this.getImage(this.getDocumentBase(), "error.gif");
		ImageIcon error_icon = new ImageIcon(icon_image);
		JLabel message_label = new JLabel(message, error_icon, JLabel.CENTER);
		
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 3));
        contentPane.add("North", new JPanel());
        JPanel center = new JPanel();

		JPanel jp = new JPanel();
		jp.setLayout(new FlowLayout());
		jp.add(message_label);    
		center.add("North", jp);

		JPanel jp2 = new JPanel();
		jp2.setLayout(new FlowLayout());
		jp2.add(new JLabel("Select:", JLabel.LEFT));
		userDefinedFolder = new TextField(25);
		userDefinedFolder.setText(directory);
		jp2.add(userDefinedFolder);
		browseButton = new JButton("Browse");
		jp2.add(browseButton);
		browseButton.addActionListener(this);
		center.add("Center", jp2);

    	JPanel jp3 = new JPanel();
    	jp3.setLayout(new BoxLayout(jp3, BoxLayout.Y_AXIS));
    	
    	keepCheckOutBox.setText("Keep checked out");
    	keepCheckOutBox.setAlignmentX(0.0f);
    	keepCheckOutBox.addItemListener(this);
    	// The listener is already registered, so ticking a box here fires itemStateChanged and
    	// clears the other one.
    	if(keepCheckOut != null && keepCheckOut.equals("true")) {
    		keepCheckOutBox.setSelected(true);
    	}else{
    		keepCheckOutBox.setSelected(false);
    	}
    	
    	removeLocalCopyBox.setText("Remove local copy");
    	removeLocalCopyBox.setAlignmentX(0.0f);
    	removeLocalCopyBox.addItemListener(this);
    	// If both parameters are "true", this later tick clears "Keep checked out", leaving only
    	// "Remove local copy" ticked.
    	if(removeLocalCopy != null && removeLocalCopy.equals("true")) {
    		removeLocalCopyBox.setSelected(true);
    	}else{
    		removeLocalCopyBox.setSelected(false);
    	}
    	
    	commentArea.setLineWrap(true);
    	// A null comment or a malformed escape throws, and the catch leaves the area empty.
    	try{
    		commentArea.setText(URLDecoder.decode(comment, "UTF-8"));
    	}catch(Exception ee) {
    		
    	}
    	
    	
		JScrollPane sp = new JScrollPane(commentArea);
		sp.setAlignmentX(0.0f);
		commentLabel.setText("Comment:");
		commentLabel.setAlignmentX(0.0f);
		
		jp3.add(keepCheckOutBox);        
		jp3.add(removeLocalCopyBox);
		jp3.add(commentLabel);
		jp3.add(sp);	    	        

		center.add("South", jp3);

		contentPane.add("Center", center);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		undoButton = new JButton("Undo Check Out");
		buttons.add(undoButton);
		undoButton.addActionListener(this);
		checkButton = new JButton("Check In");
		buttons.add(checkButton);
		checkButton.addActionListener(this);
		closeButton = new JButton("Cancel");
		buttons.add(closeButton);
		closeButton.addActionListener(this);
		
		contentPane.add("South", buttons);	
	} 

	/**
	 * Failures show only a status message; the form stays up so the user can try another folder.
	 */
	private void updateUserFolder() {
		try {
			directory = userDefinedFolder.getText();
    		
    		String encodedFolder = URLEncoder.encode(directory, "UTF-8");
			String req = appServlet + paramLineUpdateFolder + encodedFolder;
			URL url = new URL(req);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("GET");
	        connection.connect();
	        String s = connection.getResponseMessage();
	        System.out.println(s);
	        connection.disconnect();
	        // The page retries only once the server has saved the folder.
	        if(connection.getResponseCode() / 100 != 2) {
	        	throw new IOException(s);
	        }
	        reloadPage();        
		} catch(Exception e) {
			e.printStackTrace();
			showStatus("The working folder could not be saved!");
		}
	}
	
	/**
	 * Overwrites the parameter fields with the form state before passing them on; if encoding
	 * fails, the comment goes out empty.
	 */
	private void reloadPage() {
		comment = commentArea.getText();
		keepCheckOut = String.valueOf(keepCheckOutBox.isSelected());
		removeLocalCopy = String.valueOf(removeLocalCopyBox.isSelected());
		
		String[] args = new String[3];
		try{
			args[0] = URLEncoder.encode(comment, "UTF-8");
		}catch(Exception e) {
			args[0] = "";
		}
		args[1] = keepCheckOut;
		args[2] = removeLocalCopy;		
		
		JSObject window = JSObject.getWindow(this);
		window.call("doCheckin", args);
	}

	private void undoCheckout() {
		JSObject window = JSObject.getWindow(this); 
		// 	call the undo function of the page.
		window.eval("undoCheckout()");
	}

	/**
	 * For a page URL "a/b?x=1" this returns "a/b".
	 */
	private String getAppServerName(String docURL) {
		return docURL.substring(0, docURL.indexOf("?"));
	}
	
	/**
	 * Only SELECTED events act, so at most one box is ticked while both may be clear.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() == ItemEvent.SELECTED) {
			ItemSelectable selectable = e.getItemSelectable();
			if(selectable == keepCheckOutBox) {
				removeLocalCopyBox.setSelected(false);
			}else if(selectable == removeLocalCopyBox) {
				keepCheckOutBox.setSelected(false);
			}
		}
	}
}
