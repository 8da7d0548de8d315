/*
 * Uploads firmware to a device from a file of serialized UpgradeItem objects, either as a Swing
 * wizard or, with the gui=no argument, as a console run. Both paths first send fixed commands over
 * the chosen link and check the device's answer with sendLocalCommand. They then raise serial
 * traffic to 115200 baud and hand each item's data, command and answer to an Upload. The console
 * constructor loops over the items itself. The window chains them instead: start_actionPerformed
 * reads the first item, and each NextUpgrade listener reads the next when fired with "OK". Those
 * steps share the open stream, fileEnded and lastBuf, while anyCommunication and localComm record
 * which link, serial or LAN, is in use.
 */
import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Serves as the window's content panel and as the status sink that both link classes report to
 * through setRS232Status and setSocStatus.
 */
public class FUpgrade extends JPanel
	implements ItemListener, DisplaySocketStatus, DisplayRS232Status   
{
	/**
	 * Cleared by main when any argument contains gui=no; setRS232Status then prints instead of
	 * updating labels.
	 */
	public static boolean gui = true;
	
	static final String title = "Firmware upgrade v1.5 - Sample Vendor";
	static ExceptionMessage exMsg;
	
    static RS232IF rs232IF = new RS232IF(9600);

    String rs232Status = "";

    /**
     * Holds the RS232IF.ports entries, or the single string none when there are no ports; its
     * selected index is kept equal to RS232IF.currentItem.
     */
    JComboBox ports = new JComboBox();
    JLabel serialStatus = new JLabel();

    JRadioButton rs232 = new JRadioButton("RS232");
    JRadioButton socket = new JRadioButton("LAN");
    ButtonGroup group = new ButtonGroup(); 

    IPfield fAddress = new IPfield("0.0.0.0");
    /**
     * Static, so each panel construction replaces it; the formatter set in the GUI constructor
     * limits it to 0 to 65535.
     */
    static JFormattedTextField fDstPort;
    JLabel ipAddress = new JLabel("IP address");
    JLabel ipDstPort = new JLabel("Dest. Port");

    JLabel socketStatus = new JLabel("");	


	JButton next1 = new JButton("Next");
	JButton next2 = new JButton("Next");
	JButton next3 = new JButton("Exit");
    JButton start = new JButton();
    JPanel connectPane = new JPanel();
    JLabel info = new JLabel();
    JLabel info1 = new JLabel();

	/**
	 * The window's panel, also used as the parent of the file dialog.
	 */
	static FUpgrade xmodemupload;

	/**
	 * Named by the file= argument on the console path or by the file chooser in the window.
	 */
	File ugdFile;
    /**
     * Open upgrade stream; start_actionPerformed reopens it and each NextUpgrade reads on from it.
     */
    ObjectInputStream input;
    // Set before each item is read: true when nothing of the file is left to read.
    boolean fileEnded;
    
    /**
     * dataBuf of the most recently read item; when it is non-null at the end, the user is told to
     * switch the device off and on.
     */
    byte[] lastBuf = null;

    /**
     * When set, the GUI constructor selects the port whose name matches it ignoring case; when
     * null, it takes the first port's name.
     */
    static String CommPort = null;

    JPanel cfgPane = new JPanel();
    JPanel buttonPane = new JPanel();
    JButton getCfgButton = new JButton("Choose file");
    JTextField cfgText = new JTextField();
    static JFrame frame;
    
    static final int SOCKEY=1;
    static final int SERIAL=0;
    /**
     * Which link the wizard uses; the radio buttons and next2 keep anyCommunication pointing at
     * the matching mux.
     */
    static int localComm = SERIAL;
    static AnyCommunication anyCommunication = RS232IF.muxSerial; 
    JButton reconnectButton = new JButton();
    static boolean firstPass = true;
    
    public FUpgrade(String[] args) {
    	// Only arguments beginning with file are used, and the text after the first = becomes the
    	// path: file=fw.ugd gives fw.ugd, and file=a=b gives a.
    	for(int i=0;i<args.length;i++) {
    		if(args[i].startsWith("file")){ 
    			String[] arr = args[i].split("=");
    			if( arr.length > 1 ) {
    				ugdFile = new File(arr[1]);
    			}
    		}
    	}
    	// A missing or nonexistent file ends the run before any port is touched.
    	if( ugdFile==null || !ugdFile.exists() ){
			System.out.println("Enter argument: file='filename'");		
    		System.exit(0);
    	}
    	
		if(RS232IF.ports.size()==0) {
			System.out.println("Cannot find serial port!");		
    		System.exit(0);
		}
		else 
			if(RS232IF.ports.size()>1) {
	            // Ports are listed numbered from 1; with exactly one port, this listing and the
	            // question are skipped and currentItem keeps its value.
	            for (int i = 0; i < RS232IF.ports.size() ; i++) {
	    			System.out.println((i+1) + ". " + RS232IF.ports.get(i).toString());
	            }
	            System.out.print("Choose serial port:");
		    	try {
		    		// Only one character is read, so only choices 1 to 9 can be entered; typing 2
		    		// gives '2' - '0' - 1 = 1, the second port.
		    		int inChar= System.in.read();
		    		RS232IF.currentItem = inChar - '0' - 1;
		    		if(RS232IF.currentItem < 0 || RS232IF.currentItem > RS232IF.ports.size()-1) {
		    			System.out.println("Wrong value!");
			    		System.exit(0);		    			
		    		}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	// This panel receives status reports, and in console mode setRS232Status ends the program
    	// on any status not containing OK.
    	RS232IF.setDisplayPanel(this);
    	RS232IF.itemStateChanged();
        anyCommunication = RS232IF.muxSerial;        
        
        //turn on local communication
    	anyCommunication.sendArray(new byte[]{'S','0','1','0','0','0','0','Q','5','B',13},11);
        // Pauses 300 ms after each of the two fixed commands before the next send.
        try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}
    	anyCommunication.sendArray(new byte[]{'X','2','4','0','0','0','0',(byte)0xAF,'D','6',13},11);        
        try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}
        byte[] request   = {'Y','b','t',       0x07,        0x05, 'Y',       0x04,   '%',    0x00,       0x00,		0x00, 0x00, (byte)0xDB, 'i'};
    	// A failed check only prints advice; the upload below still starts.
    	if(!sendLocalCommand(request, (short)request.length)){
			System.out.println("Switch off device,");
			System.out.println("Start program and then Switch on device");    		
    	}
		// Raised only after the local-command exchange, so that exchange runs at the rate in
		// effect before.
		RS232IF.baud = 115200;
		RS232IF.itemStateChanged();
		
		
    	//start upgrade!
		try	{
			input = openUpgradeFile(ugdFile); 
			// The file holds no count. Reading past the last item throws an EOFException, and that
			// is the normal way out to the success message; a file cut inside an item, or any
			// other read error, ends the upgrade as interrupted.
			while(true) {
				fileEnded = input.available()==0;
				UpgradeItem item = (UpgradeItem)input.readObject();
				System.out.println();
				if(item.titleName!=null)
				System.out.println( item.titleName);
				// Overwritten for each item, so after the loop it holds the last item's buffer.
				lastBuf = item.dataBuf; 
				NeedProgress needProgress = new Upload(item.dataBuf, item.command, item.answer,item.titleName);
				// Each item gets two 100 ms ticks. The first tick calls start(), and from the second
				// on a tick ends the wait unless ExceptionMessage.endlessDone keeps it going, or
				// ExceptionMessage.canceled stops it.
				final int STAY_DONE=2;
				boolean done=false;
				int doneCount=STAY_DONE;
				// Each further tick lowers doneCount below zero, so the first tick after
				// endlessDone turns false ends the wait.
				while(!ExceptionMessage.canceled && !done )
					try{
						Thread.sleep(100);
						if(doneCount==STAY_DONE)
							needProgress.start();
						if(--doneCount<=0 && !ExceptionMessage.endlessDone)
						  done=true;
					}catch(InterruptedException e) {
						System.out.println("Upgrade interrupted");
						System.exit(0);
			    	}
				// A cancel during any item stops the whole run, and later items are not sent.
				if(ExceptionMessage.canceled) {
					System.out.println("Upgrade interrupted");
					System.exit(0);
				}
			}
		}
		catch(IOException ex) {
			System.out.println();
			// fileEnded was set just before the failing read, so true means the read ran past the
			// last item rather than failing inside one.
			if(!fileEnded) {
				System.out.println(ex);
				System.out.println("Upgrade interrupted");
				System.exit(0);
			}
			System.out.println("Upgrade finished successfully!");
			if( lastBuf!=null) {
				System.out.println("Switch off and switch on device");
			}
			
	    	System.exit(0);
		}
		catch(ClassNotFoundException ex) {
			// A class that openUpgradeFile refuses, or cannot find, ends the run without a success
			// message.
			System.out.println(ex);
			System.exit(0);
		}
    }
    
    /**
     * Builds the wizard: step one chooses the link, step two the file, and the Start or Exit
     * button finishes; only next1 and the connection pane show at first.
     */
    public FUpgrade() {
      	exMsg = new ExceptionMessage();

    	setLayout( new BoxLayout(this, BoxLayout.Y_AXIS));
    	
    	start.setVisible(false);

		next1.setVisible(true);
		next2.setVisible(false);
		next3.setVisible(false);
    	
    	connectPane.setLayout( new BoxLayout(connectPane, BoxLayout.Y_AXIS));
    	SocketIF.setDisplayPanel(this);
    	RS232IF.setDisplayPanel(this);
        // An empty port list shows the single entry none, which rs232_actionPerformed later
        // replaces.
        if (RS232IF.ports.size() != 0) {
    		for (int i = 0; i < RS232IF.ports.size() ; i++) ports.addItem(RS232IF.ports.get(i));
        }
        else ports.addItem("none");

        if (CommPort != null) {
            for (int i = 0; i < RS232IF.ports.size() ; i++) {
        		if ( RS232IF.ports.get(i).toString().equalsIgnoreCase(CommPort)) {
        			ports.setSelectedIndex(i);
            		RS232IF.currentItem = i;
	        		RS232IF.itemStateChanged();
        		}
        	}
        }
        else
        if (RS232IF.ports.size() != 0) {
    		CommPort = ports.getSelectedItem().toString();
    		RS232IF.currentItem = 0;
    		RS232IF.itemStateChanged();
        }
        // Added only after the list is filled and the first port chosen, so those first selections
        // do not run itemStateChanged.
        ports.addItemListener(this);

        if (localComm == SERIAL) rs232.setSelected(true);
        else socket.setSelected(true);
        group.add(rs232);
        group.add(socket);

{
	// The port field accepts whole numbers from 0 to 65535 and types over existing digits.
	NumberFormat fPortFormat = NumberFormat.getNumberInstance();
	fDstPort = new JFormattedTextField (fPortFormat);
	NumberFormatter fPortFormatter = new NumberFormatter(fPortFormat);
	fPortFormatter.setFormat(fPortFormat);
	fPortFormatter.setMinimum(0);
	fPortFormatter.setMaximum(65535);
	fPortFormatter.setOverwriteMode(true);
	fDstPort.setFormatterFactory(new DefaultFormatterFactory(fPortFormatter));
	fDstPort.setColumns(5);
}

        rs232.addActionListener(new TestSeq_rs232_actionAdapter(this));
        socket.addActionListener(new TestSeq_socket_actionAdapter(this));

		reconnectButton.setText("Reconnect");    
		{
			reconnect = new TestSeq_reconnectButton_actionAdapter();
			reconnectButton.addActionListener(reconnect);
			}
		
        serialStatus.setVisible(true);
        serialStatus.setText(rs232Status	);
        
        //layout
        JPanel line3Pane = new JPanel(); line3Pane.setLayout( new BoxLayout(line3Pane, BoxLayout.X_AXIS));
        JPanel line4Pane = new JPanel(); line4Pane.setLayout( new BoxLayout(line4Pane, BoxLayout.X_AXIS));
        JPanel line5Pane = new JPanel(); line5Pane.setLayout( new BoxLayout(line5Pane, BoxLayout.X_AXIS));
        JPanel line6Pane = new JPanel(); line6Pane.setLayout( new BoxLayout(line6Pane, BoxLayout.X_AXIS));
        line3Pane.add(rs232);
        line3Pane.add(socket);
        line3Pane.add(Box.createHorizontalStrut(10));
        line3Pane.add(serialStatus);
        line3Pane.add(socketStatus);
        line4Pane.add(ports);
        line4Pane.add(Box.createHorizontalStrut(10));
        line4Pane.add(ipAddress);
        line4Pane.add(fAddress);
        line5Pane.add(ipDstPort);
        line5Pane.add(fDstPort);
        line5Pane.add(Box.createHorizontalStrut(20));
        line6Pane.add(reconnectButton);
		connectPane.add(line3Pane);
		connectPane.add(Box.createVerticalStrut(10));
		connectPane.add(line4Pane);
		connectPane.add(Box.createVerticalStrut(10));
		connectPane.add(line5Pane);
		connectPane.add(Box.createVerticalStrut(10));
		connectPane.add(line6Pane);
		connectPane.add(Box.createVerticalStrut(10));
		next1.addActionListener(new FUpgrade_next1_actionAdapter());
		next2.addActionListener(new FUpgrade_next2_actionAdapter(this));
		next3.addActionListener(new FUpgrade_next3_actionAdapter());
		buttonPane.setLayout( new FlowLayout(FlowLayout.CENTER));
		cfgPane.setLayout( new FlowLayout(FlowLayout.CENTER));
		cfgText.setColumns(30);
		cfgText.setEditable(false);
		cfgPane.add(cfgText);
		cfgPane.add(getCfgButton);
		getCfgButton.addActionListener(new FUpgrade_getCfgButton_actionAdapter());		
		cfgPane.setVisible(false);
		start.setText("Start");
		start.addActionListener(new FUpgrade_start_actionAdapter(this));
		info.setFont( new Font(null, Font.BOLD, 14));
		info1.setFont( new Font(null, Font.BOLD, 14));
		info1.setVisible(false);
		info.setText("Choose Communication and press Next button");
		buttonPane.add(start);
		buttonPane.add(next1);
		buttonPane.add(next2);
		buttonPane.add(next3);
		add(info);
		add(new JSeparator(JSeparator.HORIZONTAL));
		add(connectPane);
		add(cfgPane);
		add(info1);
		add(new JSeparator(JSeparator.HORIZONTAL));
		add(buttonPane);
		// Shows the port RS232IF is using, which may be other than the first entry after a
		// CommPort match.
		ports.setSelectedIndex( RS232IF.currentItem );
	    serialStatus.setText( RS232IF.serialStatus);
	    socketStatus.setText( SocketIF.socketStatus);
        SocketIF.setDisplayPanel(this);
        RS232IF.setDisplayPanel(this);
		// Fields start with the values SocketIF currently holds; the Reconnect button writes them
		// back.
		fDstPort.setValue(SocketIF.socketDstPort);
		fAddress.setText(SocketIF.hostName);
	    enableedRS232(localComm == SERIAL);
	}
    private static void createAndShowGUI() {
    	try {
    		// A look and feel that cannot be loaded is ignored, and the default one stays.
    		UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
    	}
        catch (Exception e) {
        }
        xmodemupload = new FUpgrade();
		frame = new JFrame(title);
        xmodemupload.setOpaque(true); //content panes must be opaque
        frame.setContentPane(xmodemupload);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setIconImage(Logo.getLogo().getImage());        
        frame.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();       
        Dimension frameSize = frame.getSize();
        //  Align the frame to the center
        if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
        if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
        frame.setLocation((screenSize.width - frameSize.width) / 2,(screenSize.height - frameSize.height) / 2);
        frame.setVisible(true); //display the window.
    }
    
	/**
	 * Called with a new serial port status; the label update runs on the event thread, and next1
	 * is enabled only for the status Status <OK>.
	 */
	public void setRS232Status(String stat) {
		rs232Status = stat;
		if(gui) {
			SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
				    serialStatus.setText(rs232Status);
				    if (rs232Status == "Status <OK>") next1.setEnabled(true);
				    else next1.setEnabled(false);
				}
			});
		}
		else {
			System.out.println(rs232Status);
			// In console mode, any status without OK in it ends the program.
			if(rs232Status.indexOf("OK")==-1)
				System.exit(0);
		}
	}

	//	Connected by socket
	String socStatus = "";
	
	/**
	 * Works like setRS232Status for the LAN link, always through the event thread; Reconnect stays
	 * disabled while the status begins with Try.
	 */
	public void setSocStatus(String stat) {
		socStatus = stat;
		SwingUtilities.invokeLater(
		new Runnable() {
			public void run() {
			  socketStatus.setText(socStatus);
			  if (socStatus == "Status <OK>") next1.setEnabled(true);
			  else next1.setEnabled(false);
			  reconnectButton.setEnabled( !socStatus.startsWith("Try"));
			}
		});
	}

	public void itemStateChanged( ItemEvent e) {
	    // A combo selection change fires a deselect and a select event; only the select is acted
	    // on, so the port is switched once.
	    if (e.getStateChange() == ItemEvent.DESELECTED) return;
	    SwingUtilities.invokeLater(
		new Runnable() {
			public void run() {
	            RS232IF.currentItem = ports.getSelectedIndex();
	            RS232IF.itemStateChanged();
			}
		}		
		);
	}

	/**
	 * Serial uploads always run at 115200 baud, so the rate is set again before the file is read.
	 */
	public void start_actionPerformed(ActionEvent e) {
		if(localComm==SERIAL) {
			RS232IF.baud = 115200;
			RS232IF.itemStateChanged();
		}
		
		try	{
			// Every press closes and reopens the file, so the upload always starts again from the
			// first item.
			if(input!=null) input.close();
			input = openUpgradeFile(ugdFile); 
			// An empty or unreadable file fails here and goes to cannotRead rather than to the
			// success message.
			UpgradeItem item = (UpgradeItem)input.readObject();
			System.out.println(item.date);
			lastBuf = item.dataBuf;
		    // The NextUpgrade listener passed along reads the following item when it is fired with
		    // the command OK.
		    ProgressBar.go(new Upload( item.dataBuf,item.command, item.answer, item.titleName),new NextUpgrade());
		}
		catch(IOException ex) {
			cannotRead(ex);
		}
		catch(ClassNotFoundException ex) {
			System.out.println(ex);
			cannotRead(ex);
		}
	}

	// An upgrade file that cannot be read to its end stops the upgrade, and the window says so.
	void cannotRead(Exception ex) {
		start.setVisible(false);
		next3.setVisible(true);
		info.setText("Upgrade interrupted");
		info1.setText("Cannot read " + ugdFile.getName() + ": " + ex);
		info1.setVisible(true);
	}
	
	/**
	 * Keeps the FileInputStream so that available() reports the bytes left in the file instead of
	 * the ObjectInputStream's own count.
	 */
	private static ObjectInputStream openUpgradeFile(File f) throws IOException {
		final FileInputStream in = new FileInputStream(f);
		return new ObjectInputStream(in) {
			// The bytes of the file not read yet, so 0 between two items means the file has ended.
			public int available() throws IOException {
				return in.available();
			}
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Accepts UpgradeItem, classes from the bootstrap loader (those whose
				// getClassLoader() is null, such as java.lang types), and arrays of either; any
				// other class in the file makes readObject throw ClassNotFoundException.
				Class<?> c = super.resolveClass(desc);
				Class<?> base = c;
				// Array types are judged by their innermost component type, so UpgradeItem[][]
				// passes as UpgradeItem does.
				while (base.isArray())
					base = base.getComponentType();
				if (base != UpgradeItem.class && base.getClassLoader() != null)
					throw new ClassNotFoundException(desc.getName());
				return c;
			}
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are never resolved, so a proxy in the stream always fails the
				// read.
				throw new ClassNotFoundException("proxy");
			}
		};
	}

	public static void main(String[] args) {
		//Schedule a job for the event-dispatching thread.
		//creating and showing this application's GUI.
	    System.out.println(title);	

	    for( int i=0; i<args.length; i++ ) {
	    	// gui=no anywhere in an argument selects the console path, which runs on the main
	    	// thread and also needs a file= argument.
	    	if( args[i].indexOf( "gui=no") != -1 ) { 	
				gui = false;
				break;
	    	}
	    }

	    if( gui )
	        SwingUtilities.invokeLater(
	    	new Runnable() {
	            public void run() {
	                createAndShowGUI();
	            }
	        });
	    else {
	        new FUpgrade( args );
	    }
	}//main
	/**
	 * Accepts an answer of at least seven values that starts with [ and whose third value is
	 * neither 0xF6 nor 0xF3; those codes are compared as 0 to 255 values, so callers convert with
	 * B2S first.
	 */
	boolean	checkCorrectCfgAnswer(short[] ans, short lenght) {
		if(lenght<7)
			return false;
		
		if (ans[0] != '[') 
			return false;
		
		if (ans[2]== 0xF6)
			return false;
		
		if (ans[2]== 0xF3)
			return false;
		
		return true;			
	}
	
	/**
	 * Reads a byte as unsigned: -1 (0xFF) gives 127 + 128 = 255, and 0x41 stays 65.
	 */
	short B2S(byte b) {
		if(b<0)
			return (short)((b&0x7F)+128);
		return (short)b;
	}
	
	/**
	 * Sends msg on the current link and waits up to 2 s for the answer, which is always taken from
	 * RS232IF.muxSerial; returns false on timeout and otherwise the checkCorrectCfgAnswer verdict.
	 */
	boolean sendLocalCommand( byte[] msg, short lenght ){
	    // The count is cleared before sending so that only bytes of this answer are counted.
	    RS232IF.muxSerial.setNumOfReceivedBytes(0);
		long startTime = System.currentTimeMillis();
		anyCommunication.sendArray(msg,lenght);
	    boolean timeout=false;
	    long curTime = System.currentTimeMillis();
    	int curNumOfBytes = RS232IF.muxSerial.getNumOfReceivedBytes();
    	// 100000 marks the answer length as not yet known until four bytes have arrived.
    	int msgLenght = 100000;
		
		// wait until the whole answer has arrived or 2 s have passed
		while (!(curNumOfBytes > msgLenght | timeout)) {
			try { Thread.sleep(40); 
			} catch (InterruptedException e) {}
	    	curTime = System.currentTimeMillis();
		    timeout = curTime - startTime > 2000;
	    	curNumOfBytes = RS232IF.muxSerial.getNumOfReceivedBytes();
			// Byte 3 of the answer gives its length: with byte 3 = 5, the target becomes 11, and
			// the loop ends once the count exceeds 11.
			if(msgLenght == 100000 && curNumOfBytes >= 4) 
				msgLenght = RS232IF.muxSerial.receivedAnswer[3] + 6;
		}

		if(timeout)
			return false;
		
	    byte[] receivedAnswer = RS232IF.muxSerial.getReceivedAnswer();	    
	    // The length argument is reused for the number of bytes actually received.
	    lenght = (short) RS232IF.muxSerial.getNumOfReceivedBytes();

        short[] ans = new short[lenght];
	    for (int i = 0; i < lenght; i++ ) {
	      ans[i] = B2S(receivedAnswer[i]);	
	    }

	    // Cleared again so the next exchange starts counting from zero.
	    RS232IF.muxSerial.setNumOfReceivedBytes(0);
		return checkCorrectCfgAnswer(ans, lenght);
	}
	
	/**
	 * true enables the serial widgets and disables or hides the LAN ones; false does the reverse.
	 */
	void enableedRS232(boolean e) {
	    ports.setEnabled(e);
	    serialStatus.setVisible(e);
	    fAddress.setEnabled(!e);
        ipAddress.setEnabled(!e);
    	fDstPort.setEnabled(!e);
        ipDstPort.setEnabled(!e);
        reconnectButton.setEnabled (!e);
        socketStatus.setVisible(!e);
	}

	public void rs232_actionPerformed(ActionEvent e) { 
	    enableedRS232(true);
		localComm = SERIAL;        
		anyCommunication = RS232IF.muxSerial;
		RS232IF.itemStateChanged();
        // A port list that held only none is rebuilt from RS232IF.ports when serial is chosen
        // again.
        if (ports.getItemAt(0).toString() == "none") {
            ports.removeAllItems();
            if (RS232IF.ports.size() != 0)
        		for (int i = 0; i < RS232IF.ports.size() ; i++) ports.addItem(RS232IF.ports.get(i));
            else ports.addItem("none");
        }
        // Choosing serial stops the socket, just as socket_actionPerformed stops the serial port,
        // so one link is in use at a time.
        SocketIF.stopSocket();
	}
	
	public void socket_actionPerformed(ActionEvent e) { 
	    enableedRS232(false);
		localComm = SOCKEY;        
		anyCommunication = SocketIF.muxSocket;
	    RS232IF.stopRS232();
	    SocketIF.itemStateChanged();
	}

	/**
	 * Fired after each item's progress ends; OK reads and starts the next item with a fresh
	 * NextUpgrade, so the chain runs until the file ends, and any other command ends the upgrade
	 * as interrupted.
	 */
	class NextUpgrade implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand()=="OK") {
				try	{
					fileEnded = input.available()==0;
					UpgradeItem item = (UpgradeItem)input.readObject();
					System.out.println(item.date);
					lastBuf = item.dataBuf;
				    ProgressBar.go(new Upload( item.dataBuf,item.command, item.answer, item.titleName),new NextUpgrade());
				}
				catch(ClassNotFoundException ex) {
					cannotRead(ex);
				}
				catch(IOException ex) {
					// The stream is closed on both endings; a read error inside an item reports
					// through cannotRead, and a read past the last item shows success.
					try { input.close(); } catch(IOException e2) { }
					if(!fileEnded) {
						cannotRead(ex);
						return;
					}
					start.setVisible(false);
					next3.setVisible(true);
					info.setText("Upgrade finished successfully!");
					if( lastBuf!=null)
						info1.setText("Switch off and switch on device");
					else
						info1.setVisible(false);
				}
			}
			else {
				start.setVisible(false);
				next3.setVisible(true);
				info.setText("Upgrade interrupted");
				info1.setText("Try again");
			}
		}
	}
	/**
	 * Leaves the link step for the file step; next2 stays disabled until a file has been chosen.
	 */
	class FUpgrade_next1_actionAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			next1.setVisible(false);
			next2.setVisible(true);
			next2.setEnabled(false);
			connectPane.setVisible(false);
			cfgPane.setVisible(true);
			info.setText("Choose file and press Next Button");
	    }
	}
	/**
	 * Hides the wizard panes and, on serial, repeats the console's local-command exchange on the
	 * event thread; a good answer starts the upload at once, otherwise the user is asked to switch
	 * the device off, press Start and switch it on. On LAN, the exchange is skipped and that
	 * prompt always shows.
	 */
	class FUpgrade_next2_actionAdapter implements ActionListener {
		private FUpgrade adaptee;
		FUpgrade_next2_actionAdapter(FUpgrade adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			next1.setVisible(false);
			next2.setVisible(false);
			connectPane.setVisible(false);
			cfgPane.setVisible(false);
			info.setText("Wait...");
			if(localComm==SOCKEY) {
				anyCommunication = SocketIF.muxSocket;
			}
			else
			{
				anyCommunication = RS232IF.muxSerial;        
			}
			if(localComm==SERIAL)
				SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								// The Robot is used only for the 300 ms pauses between the
								// commands.
								Robot robot=null;
								try {
									robot = new Robot();
								} catch (AWTException e2) {	}
						        
						        //turn on local communication
						    	anyCommunication.sendArray(new byte[]{'S','0','1','0','0','0','0','Q','5','B',13},11);
						        robot.delay(300);
						    	anyCommunication.sendArray(new byte[]{'X','2','4','0','0','0','0',(byte)0xAF,'D','6',13},11);
						        robot.delay(300);
						        if( !FUpgrade.this.sendLocalCommand(new byte[]{'Y','b','t',       0x07,        0x05, 'Y',       0x04,   '%',    0x00,       0x00,		0x00, 0x00, (byte)0xDB, 'i'}, (short)14) ){
						    		info.setText("Switch off device,");
						    		info1.setText("Press Start button and Switch on device");
						    		start.setVisible(true);
						    		info1.setVisible(true);
						    	}
						    	else {
									// Reuses the Start handler so the upload begins just as a
									// Start press would.
									ActionListener   postAction =  new FUpgrade_start_actionAdapter(adaptee);
									postAction.actionPerformed( new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
						    	}
							}
				});
			else {
	    		info.setText("Switch off device,");
	    		info1.setText("Press Start button and Switch on device");
	    		start.setVisible(true);
	    		info1.setVisible(true);
			}
	    }
	}
	class FUpgrade_next3_actionAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
	    	System.exit(0);
	    }
	}
	class FUpgrade_getCfgButton_actionAdapter implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Lists only files that FirmwareFilter accepts, starting in the working directory.
			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(new File("."));
			fc.addChoosableFileFilter(new FirmwareFilter());
      		fc.setAcceptAllFileFilterUsed(false);

			int returnVal = fc.showDialog(FUpgrade.xmodemupload, "Get");

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				ugdFile= fc.getSelectedFile();
				try {
					cfgText.setText(ugdFile.getCanonicalPath());
				} catch (IOException e1) { }
	        } 
			// A cancelled dialog keeps any earlier choice, so Next is enabled whenever some file
			// has been chosen.
			if(ugdFile!=null) 
			{
				next2.setEnabled(true);
			}
	    }
	}
	class TestSeq_reconnectButton_actionAdapter implements ActionListener {
		TestSeq_reconnectButton_actionAdapter() {
	  }
	  /**
	   * Copies the address and port fields into SocketIF and has it connect again; the port
	   * field's value is read as a Number.
	   */
	  public void actionPerformed(ActionEvent e) { 
		  SocketIF.socketStatus = "";
		  SocketIF.hostName = fAddress.getText();		  
		  SocketIF.socketDstPort = ((Number)fDstPort.getValue()).intValue(); 
	      SocketIF.itemStateChanged();
	  }
	}
	/**
	 * Listener that the GUI constructor installs on reconnectButton.
	 */
	ActionListener reconnect;


}//class FUpgrade
