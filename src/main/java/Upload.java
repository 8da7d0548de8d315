/**
 * Sends a byte array to a device over FUpgrade's shared link as 128-byte blocks, each framed with
 * a start byte, a block number and its complement, and a CRC-16, and reports progress through
 * NeedProgress. start() drives the run: it may first wait for the device's prompt, then sends the
 * command and waits for its answer. It then fills dataBuf block by block and hands each block to
 * sendData, which retries sendDataCommand until the device replies 0x06 or the user cancels. Both
 * wait loops poll the link's received-byte counter and match the tail of receivedAnswer, while
 * cancellation and messages go through ExceptionMessage's static state.
 */
public class Upload implements NeedProgress{
	/**
	 * Lookup table of 256 entries for checkSum, indexed by the top byte of the running CRC XORed
	 * with the next data byte.
	 */
	int[] crc16_table ={
		0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
		0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
		0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
		0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
		0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
		0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
		0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
		0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
		0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
		0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
		0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
		0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
		0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
		0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
		0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
		0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
		0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
		0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
		0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
		0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
		0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
		0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
		0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
		0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
		0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
		0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
		0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
		0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
		0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
		0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
		0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
		0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0,
	};
	/**
	 * Staging block for one packet; start() fills it from dataBufAll, and sendData refills it with
	 * 0x1A after an acknowledged send, so the tail of a partial last block is padding.
	 */
	byte[] dataBuf =new byte[128];
	/**
	 * Set to 1 by start() and raised after each full block; only its low 8 bits go into a packet.
	 */
	int packetNum;
	byte[] dataBufAll;
	/**
	 * command is sent before any block, and answer is the byte suffix the device must return
	 * within 15 seconds.
	 */
	String command;
	String answer;
	String title;

	public Upload(byte[] dataBufAll, String command, String answer, String title) {
		this.dataBufAll = dataBufAll;
		this.command = command;
		this.answer = answer;
		this.title = title;
		// The block buffer starts filled with 0x1A too, so a first block shorter than 128 bytes
		// is padded like a later one.
		for (int j=0; j<128;j++) dataBuf[j]=0x1A;
	}
	
	boolean sendDataCommand(byte[] msg, byte[] expectedAnswer) {
	 	// Layout: 0x01, block number, 255 minus block number, 128 data bytes, then CRC high and
	 	// low bytes, 133 bytes in all.
	 	byte[] packet=new byte[128+5];
	 	boolean	correctAnswer;
	    boolean	timeout;
	    
	    int ansLenght = expectedAnswer.length;
	    
	    
	    packet[0]=0x01;
	    
	    packet[1]=(byte) packetNum;  
	    // For packetNum 1 the two bytes are 0x01 and 0xFE; at 256 the casts keep the low 8 bits,
	    // so the numbers wrap to 0x00 and 0xFF.
	    packet[2]=(byte)(255-packetNum); 
	    
	    // msg must hold at least 128 bytes.
	    for (int i=0; i<128; i++) {
		packet[i+3]=msg[i];     
	    }
	        
	    int checkSum = checkSum(msg, (short) 128);
	    packet[128+3]=(byte)(checkSum>>8);
	    packet[128+4]=(byte)checkSum;

	    // Clearing the counter first means the poll below sees only bytes that arrive after this
	    // packet.
	    FUpgrade.anyCommunication.setNumOfReceivedBytes(0);
	    FUpgrade.anyCommunication.sendArray(packet, msg.length+5);
	    
	    long startTime = System.currentTimeMillis();
	    timeout = false;
	    long curTime = System.currentTimeMillis();
		int curNumOfBytes = FUpgrade.anyCommunication.getNumOfReceivedBytes();
	    correctAnswer = false;
	    // Polls every 40 ms for up to 7 seconds; a match needs only the last ansLenght received
	    // bytes to equal expectedAnswer, so bytes arriving before the reply are ignored.
	    while (!(correctAnswer | timeout)){
	      	try {
		    Thread.sleep(40);
			} catch (InterruptedException e) {
			}
	      curTime = System.currentTimeMillis();
	      timeout=(curTime - startTime) > 7000;
		      
	      curNumOfBytes = FUpgrade.anyCommunication.getNumOfReceivedBytes();
	      if (curNumOfBytes >= ansLenght) {
	        boolean comp = true; 
	        for (int i=0; i<ansLenght;i++) {
					comp=comp&(expectedAnswer[ansLenght-i-1]==FUpgrade.anyCommunication.receivedAnswer[curNumOfBytes-i-1]);
	      		}
	        correctAnswer=comp; 
	    	}
	    }
	    // sendData resends the same block after a timeout or a wrong reply.
	    if (timeout) {
	    	ExceptionMessage.msg("Time out - retrying");
	    	System.out.println(curNumOfBytes);
	    }
	    	else if (!correctAnswer) ExceptionMessage.msg("Wrong answer "+Integer.toHexString(FUpgrade.anyCommunication.receivedAnswer[0]));
		    
	    if (!FUpgrade.gui) {
		        // Progress counts only acknowledged blocks; for example, 256 of 1024 bytes prints
		        // 25%. The padding of the last block is not counted, so the end is 100%.
		        if (correctAnswer) currentBytes = Math.min(currentBytes + msg.length, dataBufAll.length);
		        int per = 100*currentBytes/dataBufAll.length;
		        if (currentPer!=per) {
		        	System.out.println(per+"%");
		            currentPer=per;
		        }
			}
	    return correctAnswer;
	}
	
	boolean sendCommand(int timeoutms, byte[] msg, byte[] expectedAnswer) {
	 	boolean	correctAnswer;
	    boolean	timeout;
	    int ansLenght = expectedAnswer.length;
	    
	    // The count is cleared again just before the last byte goes out, so whatever came back for
	    // earlier bytes is dropped before matching.
	    FUpgrade.anyCommunication.setNumOfReceivedBytes(0);    
		for (int i=0; i<msg.length; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (i==msg.length-1) {
				FUpgrade.anyCommunication.setNumOfReceivedBytes(0); 
			}
			FUpgrade.anyCommunication.send(msg[i]);
		}
		
	    long startTime = System.currentTimeMillis();
	    timeout = false;
	    long curTime = System.currentTimeMillis();
		int curNumOfBytes = FUpgrade.anyCommunication.getNumOfReceivedBytes();
	    correctAnswer = false;
	    // Unlike the data wait, this one also ends on user cancel, printing a caret for each 40 ms
	    // poll.
	    while (!(correctAnswer | timeout | ExceptionMessage.canceled)){
	    	System.out.print("^");
	      	try {
			    Thread.sleep(40);
				} catch (InterruptedException e) {
				}
	      curTime = System.currentTimeMillis();
	      timeout=(curTime - startTime) > timeoutms;
		      
	      curNumOfBytes = FUpgrade.anyCommunication.getNumOfReceivedBytes();
	      if (curNumOfBytes >= ansLenght) {
	        boolean comp = true; 
	        for (int i=0; i<ansLenght;i++) {
					comp=comp&(expectedAnswer[ansLenght-i-1]==FUpgrade.anyCommunication.receivedAnswer[curNumOfBytes-i-1]);
	      		}
	        correctAnswer=comp; 
	    	}
	    }
	    if (timeout){
	    	ExceptionMessage.msg("Waiting...");
	    }
	    else if (!correctAnswer) ExceptionMessage.msg("Wrong answer "+Integer.toHexString(FUpgrade.anyCommunication.receivedAnswer[0]));
	    return correctAnswer;
	}

	
	
	// Table-driven CRC-16 (polynomial 0x1021) over the first a_u16Length bytes
	int checkSum(byte[] msg, short a_u16Length)
	{

	    // Starting from 0 means a zero length returns 0.
	    int crc = 0;

	    int j=0;

	    while(a_u16Length-- !=0)
	    {
	        // msg[j] is a signed byte, but the 0x00FF mask keeps the index in 0..255, and the
	        // outer mask holds the CRC to 16 bits; with crc 0 and byte 0x01 the index is 1, giving
	        // 0x1021.
	        crc = ((crc << 8) ^ crc16_table[((crc >> 8)^msg[j++]) & 0x00FF]) & 0x0000FFFF;

	    }

	    return(crc);

	}
	
	 private int currentBytes = 0;
	 private int currentPer = 0;

	@Override
	public int progressLenght() {
		// A null buffer still gives one step, matching the single increment start() makes when
		// there is no data.
		if (dataBufAll==null) return 1;
		// This counts 128-byte blocks, a partial last one included, with a minimum of 1 so an
		// empty buffer still gives one step.
		int l = (dataBufAll.length+127)/128;
		if (l==0) l++;
		return l;
	}

	@Override
	public String titleName() {
		return title;
	}

	boolean sendData() {
		// Resends the same block until acknowledged; the cancel check runs only after a failed
		// attempt, and returning true tells start() to stop.
		while (true) { 
			if (sendDataCommand(dataBuf,new byte[] {0x06})) break;
			else System.out.print(".");
			if (ExceptionMessage.canceled){
		    	ExceptionMessage.endlessDone=true;
		        ExceptionMessage.msg("User cancel");			
		        return true;
			}
		}
		// Resets the block to padding so the next partial block is padded.
		for (int j=0; j<128;j++) dataBuf[j]=0x1A;
		
		if (ExceptionMessage.canceled){
	    	ExceptionMessage.endlessDone=true;
	        ExceptionMessage.msg("User cancel");			
	        return true;
		}
		// One progress step per block, matching the count from progressLenght.
		if (FUpgrade.gui) ProgressBar.incCurrent(1);
		return false;
		
	}

	@Override
	public void start() {
		// For serial mode, the serial multiplexer becomes the shared link used by every send and
		// poll here.
		if (FUpgrade.localComm == FUpgrade.SERIAL) {
			FUpgrade.anyCommunication = RS232IF.muxSerial;
		}
		// Only the first upload of a run waits for the prompt, retrying one-second attempts until
		// it matches or the user cancels; a cancel returns before firstPass is cleared, so the
		// next run waits again.
		if (FUpgrade.firstPass) {
			while (true) { 
				if (sendCommand(1000,new byte[] {0x3F,0x0D},new byte[] {0x3E,0x3E,0x3E})) break;
				if (ExceptionMessage.canceled){
			    	ExceptionMessage.endlessDone=true;
			        ExceptionMessage.msg("User cancel");			
			        return;
				}
			}
		}  
		FUpgrade.firstPass=false;
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Failure here ends the run before any block is sent.
		if (!sendCommand(15000, command.getBytes(),answer.getBytes())) {
			ExceptionMessage.endlessDone=true;
			ExceptionMessage.msg("Device does not responding correctly");
			return;
		}

		packetNum=1;
		if (FUpgrade.gui) {
			// Clears the GUI text output for this upload's messages.
			ExceptionMessage.taskOutput.replaceRange("", 0, ExceptionMessage.taskOutput.getDocument().getLength());
			// With no data the run ends after the command, counting its single progress step.
			if (dataBufAll==null) {
				ProgressBar.incCurrent(1);
				return;
			}
		} else {
			if (dataBufAll==null) return;
		}
	      
	    int bufPos=0; 
	    int srcPos=0;
	    
	    // Copies byte by byte, and once bufPos passes 127 a full block goes out and packetNum
	    // advances; 300 bytes send two full blocks and leave bufPos at 44.
	    while (srcPos < dataBufAll.length){
	    	dataBuf[bufPos++]=dataBufAll[srcPos++];
	        if (bufPos<=127) continue; 
	        bufPos=0;
	        
	        if (sendData()) break;
	        packetNum++;
	    }

	    // Sends the partial last block with its 0x1A padding; after a cancel it is skipped,
	    // because bufPos was reset to 0 before sendData.
	    if (bufPos!=0)	sendData();
		
	    // After the blocks, the bytes 0x04 and 0x17 go out with fixed pauses; an interrupt skips
	    // the rest of this sequence.
	    try {
			Thread.sleep(300);
			FUpgrade.anyCommunication.send(0x04);	
			Thread.sleep(500);
			FUpgrade.anyCommunication.send(0x17);	
			Thread.sleep(100);			
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
