/*
 * Shows a form for choosing a local working folder together with check-in options, saves that
 * folder on the server, and then passes the options to the hosting page's script. init takes the
 * servlet address from the page URL and builds the form. Every button click goes through
 * actionPerformed. Check In first sends the folder in a GET request, and only a 2xx reply lets
 * reloadPage call the page's doCheckin with the encoded comment and the two flags. Undo and Cancel
 * only evaluate page functions, and itemStateChanged stops both check boxes from being ticked at
 * once.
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
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class ChooseWorkingFolder extends JApplet implements ActionListener, ItemListener {

	/**
	 * Query appended to appServlet, and updateUserFolder adds the URL-encoded folder as the last
	 * value.
	 */
	private final static String paramLineUpdateFolder =
			"?action=USER_PROFILE_REQUEST&subaction=UPDATE_USER_WORKING_FOLDER&folder=";
	
	/**
	 * Starts as the "directory" applet parameter and is replaced by the text field's content on
	 * each Check In.
	 */
	private String directory = "";
	private JButton browseButton, closeButton, checkButton, undoButton;
	private TextField userDefinedFolder;
	/**
	 * The page URL cut before its first '?', so "a/b?x=1" becomes "a/b"; every request to the
	 * server starts with it.
	 */
	private String appServlet = "";
	private JCheckBox keepCheckOutBox = new JCheckBox();
	private JCheckBox removeLocalCopyBox = new JCheckBox();
	private JTextArea commentArea = new JTextArea(5,30);
	private JLabel commentLabel = new JLabel();
	
	public void init() {
		// Must run before any button can fire, since updateUserFolder builds its request from
		// appServlet.
		appServlet = getAppServerName(getDocumentBase().toString());
		directory = getParameter("directory");
		
		String message = "Please choose working folder";
		defineUserFolder(message);
	}
	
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
		    // Only an approved choice overwrites the field; cancelling the dialog leaves it as it
		    // was, and nothing is sent until Check In.
		    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		    	userDefinedFolder.setText(chooser.getSelectedFile().toString());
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
	 * Called once from init; it adds the message, the folder row, the options column and the
	 * buttons to the content pane without removing anything first.
	 */
	private void defineUserFolder(String message) {
		Image icon_image = this.getImage(this.getDocumentBase(), "info.gif");
		ImageIcon info_icon = new ImageIcon(icon_image);
		JLabel message_label = new JLabel(message, info_icon, JLabel.CENTER);
		
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(0, 3));
        // Empty panel used as a top spacer in the BorderLayout.
        contentPane.add("North", new JPanel());
        JPanel center = new JPanel();       

		JPanel jp = new JPanel();
		jp.setLayout(new FlowLayout());
		jp.add(message_label);    
		// center keeps JPanel's default FlowLayout, which ignores the "North"/"Center"/"South"
		// names, so the three sub-panels flow in the order they are added.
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
    	// Alignment 0 left-aligns each item in the vertical BoxLayout column.
    	keepCheckOutBox.setAlignmentX(0.0f);
    	keepCheckOutBox.addItemListener(this);
    	
    	removeLocalCopyBox.setText("Remove local copy");
    	removeLocalCopyBox.setAlignmentX(0.0f);
    	removeLocalCopyBox.addItemListener(this);
    	
    	commentArea.setLineWrap(true);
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
	 * Any failure here (encoding, connection, non-2xx reply, or the page call in reloadPage) is
	 * caught and shown only in the status bar, so the page's doCheckin is not reached.
	 */
	private void updateUserFolder() {
		try {
			directory = userDefinedFolder.getText();
    		
    		// Encoding keeps the path as one query value; for example "C:\work dir" becomes
    		// "C%3A%5Cwork+dir".
    		String encodedFolder = URLEncoder.encode(directory, "UTF-8");
			String req = appServlet + paramLineUpdateFolder + encodedFolder;
			URL url = new URL(req);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("GET");
	        connection.connect();
	        // Reading the status message sends the request and waits for the server's reply line.
	        String s = connection.getResponseMessage();
	        System.out.println(s);
	        connection.disconnect();
	        // The check-in goes on only once the server has saved the folder.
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
	 * Collects the form state into three strings for the page: the URL-encoded comment, then the
	 * keep and remove flags as "true" or "false".
	 */
	private void reloadPage() throws Exception
	{
		String comment = commentArea.getText();
		String keepCheckOut = String.valueOf(keepCheckOutBox.isSelected());
		String removeLocalCopy = String.valueOf(removeLocalCopyBox.isSelected());
		
		String[] args = new String[3];		
		args[0] = URLEncoder.encode(comment, "UTF-8");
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

	private String getAppServerName(String docURL) {
		return docURL.substring(0, docURL.indexOf("?"));
	}
	
	/**
	 * Reacts only to SELECTED, so unticking a box changes nothing; clearing the other box fires a
	 * DESELECTED event, which is ignored, so there is no loop.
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
