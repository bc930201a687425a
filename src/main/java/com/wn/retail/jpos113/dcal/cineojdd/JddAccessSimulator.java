/*
 * Stands in for the hardware device-access layer by driving an external simulator over a TCP text
 * protocol. open connects and starts a background reader thread, and commands must follow open
 * because the output stream exists only after a connection. Port commands are written as lines,
 * and the caller then waits briefly on theAnswers for the reader to queue an answer block. Event
 * blocks from the simulator update the cached identification strings or reach the registered
 * listeners as port changes. close reports DISCONNECTED to listeners and then stops the reader and
 * the socket.
 */
package com.wn.retail.jpos113.dcal.cineojdd;

import com.alvozo.jdd.selv5.data.EDeviceStatus;
import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.sim.ACOSELSimulator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

public class JddAccessSimulator implements IJddAccess
 {
    private String hostname=null;
    /**
     * Default port, kept when the simulator name has no colon or the text after the colon is not a
     * number.
     */
    private int portNo=1234;

    @Override
    public String getProductName()
    {
    	return productName;
    }
    
    @Override
    public String getSerialNumber()
    {
    	return serialNumber;
    }
    
    @Override
    public void setSystemSerialNumber(String newSerialNo)
    {
    	// Spaces become underscores so the value travels as one word of the command; the
    	// serviceabilityChanged event handler turns underscores back into spaces.
    	newSerialNo=newSerialNo.replace(' ', '_');
    	// The command already ends in CR and SimulatorSendCommand appends another, so the line
    	// goes out followed by an empty line.
    	SimulatorSendCommand("setsystemserialno "+newSerialNo+CR);
    	systemSerialNumber=newSerialNo;
    }
    
    @Override
    public String getDeviceFirmwareVersion()
    {
    	return deviceFirmwareVersion;
    }

    @Override
    public String getSystemSerialNumber()
    {
    	return systemSerialNumber;
    }
    
    @Override
    public String getFirmwareVersionElec()
    {
    	return firmwareVersionElec;
    }

    @Override
    public String getFirmwareVersionMech()
    {
    	return firmwareVersionMech;
    }
    
    @Override
    public EDeviceStatus getSelStatus()
    {
    	return selStatus;
    }
   
    /**
     * Line terminator used for every command written to the simulator.
     */
    final static String CR = "\r\n";


    /**
     * Socket state shared with the reader thread; doCloseConnection tells that thread to stop
     * handling what it reads.
     */
    Socket clientSocket;
    DataOutputStream outToServer = null;
    BufferedReader inFromServer = null;
    boolean doCloseConnection = false;
    Thread socketThread = null;


    /**
     * Becomes true only after the TCP connect succeeded and the reader thread was started.
     */
    private boolean isOpen = false;
    
	
	/**
	 * Defaults reported until a serviceabilityChanged event from the simulator replaces them.
	 */
	private String USBProductName = "SEL V5 (Simulator)";
	private String USBVendorName = "Example Vendor (Simulator)";
	private String USBSerialNo = "0123456(Simulator)";
	private String productName = "AC0 SEL V5 usb vid/pid  0x0AA7 / 0x0B03";
	private String serialNumber = "CX1234567"; 
	private String deviceFirmwareVersion = "V03.02";
	private String systemSerialNumber = "WN123456";
	private String firmwareVersionElec = "V01.05 elec";
	private String firmwareVersionMech = "V01.99 mech";

	/**
	 * Stays null until open succeeds, is RUNNING while open and DISCONNECT after close.
	 */
	EDeviceStatus selStatus;
	
	protected static final String traceModule = "JDDACCESS";
	
	WNLogger logger;
	

	JddAccessMultiplexer jddAM = null;

    /**
     * Receives CONNECTED and DISCONNECTED from open and close, and the port changes parsed from
     * sensor events by the reader thread.
     */
    private Vector<JddAccessMultiplexer> allListeners=new Vector<JddAccessMultiplexer>();

    @Override
	public void addListener(JddAccessMultiplexer l) {allListeners.add(l);}
	 
    @Override
	public void removeListener(JddAccessMultiplexer l) {allListeners.remove(l);}	 
	
	
	@Override
	public void trace(String text) {
		logger.debug(text);
	}
	
	/**
	 * simulatorName is "host" or "host:port": "simhost:5000" gives simhost and 5000, ":5000" gives
	 * localhost and 5000, "simhost:abc" gives simhost and the default 1234. The localhost fallback
	 * applies only when a colon is present, so an empty name leaves the host empty.
	 */
	JddAccessSimulator(String jddRoot, JddAccessMultiplexer jddAM, String simulatorName) {

		logger = WNLibLoggerFactory.getLogger(traceModule);
		

        logger.trace("ctor called (jddRoot='%s')", jddRoot);

        this.jddAM=jddAM;
        
        //extract host and port from simulatorName
        int pos = simulatorName.indexOf(':');
        if (pos < 0)
        {
        	hostname=simulatorName;
        }
        else
        {
        	hostname=simulatorName.substring(0,pos);
            try {
        		portNo=Integer.parseInt(simulatorName.substring(pos+1));
	           
           } catch (NumberFormatException ex) {
        	   
        		/* ignore , do not set the port */ 
        	}
		
        	if (hostname.length() == 0)
        		hostname="localhost";
	        logger.trace("JDDACCESS <ctor> called: using host '%s' port=%d", hostname, portNo);
        }
	}


     @Override
	public synchronized void open(int deviceNumber,int connectTime) throws Exception {
		 trace("open() called");
        
		 // selName and selType are static fields of JddAccessMultiplexer, read here only for the
		 // trace.
		 trace("with selName = "+JddAccessMultiplexer.selName +" , selType = "+JddAccessMultiplexer.selType);
 		 

		 
		//no firmware check for sim
		if (!SimulatorStartTCPConnection(hostname,portNo)) 
			throw new Exception("cannot connect to Simulator host='"+hostname+"', port="+portNo);
		 // These flags are set only after the connect succeeded.
		 selStatus=EDeviceStatus.RUNNING;
		 isOpen = true;
		  
	    trace("open() successful"); 
		// Listeners hear CONNECTED only after the connection exists and the open flags are set.
		for (int i=0;i<allListeners.size();i++)
			allListeners.elementAt(i).forwardDeviceStatusChanged("JDD-Simulator","CONNECTED");
	}
	 
     @Override
	 public synchronized void close() throws Exception {
	    	trace("close() called");
	      // The status and the DISCONNECTED notice go out before the connection is stopped.
	      // SimulatorStopTCPConnection always returns true, so isOpen is then cleared.
	      selStatus=EDeviceStatus.DISCONNECT;
		 
			for (int i=0;i<allListeners.size();i++)
				allListeners.elementAt(i).forwardDeviceStatusChanged("JDD-Simulator","DISCONNECTED");
			
	        if (!this.SimulatorStopTCPConnection()) 
	    		throw new Exception("cannot disconnect from Simulator host='"+hostname+"', port="+portNo);

	        isOpen=false;
	        trace("close() successful");
      }
	 
     @Override
	 public synchronized boolean isOpen() {
	      return isOpen;
	  }
 
     @Override
	public synchronized void toggleOutputPort(String physicalPortname_in, int highTime, int lowTime,boolean toggleSynchronously) throws JposException {

    	trace("toggleOutputPort("+physicalPortname_in+") "+(toggleSynchronously ? "synchron" :"asynchron")+" called");
    	
	    // Sends, for example, "setlight CURR_SRC1 flash 500 500". An exception is thrown only if
	    // the write fails or the oldest queued answer starts with "answer:error".
	    if (!SimulatorSendCommand("setlight " + physicalPortname_in + " flash " + highTime+" " + lowTime+CR))
		    throw new JposException(JposConst.JPOS_E_FAILURE, "cannot set port: "+physicalPortname_in + ": write failed");


	    String[] answer=null;
	    // The oldest queued block is taken as the reply to this command. An empty queue after the
	    // wait, for example on a 2000 ms timeout, counts as success.
	    if (theAnswers.size()>0)
	    {
	    	 synchronized (theAnswers) {
	    		 answer = theAnswers.elementAt(0);
	    		 theAnswers.remove(0);
	    	 }
	    }
	    if (( answer == null ) || (answer.length <= 0)) {
	        trace("toggleOutputPort() successful (no answer received)"); 

	    } else if (answer[0].startsWith("answer:ok")) {
	        trace("toggleOutputPort() successful (no answer received)"); 
	    } else if (answer[0].startsWith("answer:error")) {
	    	// "answer:error" is 12 characters long, so "answer:error bad port" yields " bad port"
	    	// with its leading space. Any other answer text falls through and counts as success.
	    	String err = answer[0].substring(12);
	        trace("toggleOutputPort() error : "+err );
		    throw new JposException(JposConst.JPOS_E_FAILURE, "cannot set port: "+physicalPortname_in + ": "+err);
	    }

      }   
 
     @Override
	public synchronized void switchOutputPort(String physicalPortname_in, boolean setOn) throws JposException 
	  {
        //switch meaning of DIGITAL ports
        String inverted="";
	    // DIGITAL ports use inverted logic, so switchOutputPort("DIGITALOUT3", true) sends
	    // "setlight DIGITALOUT3 off". The reader inverts DIGITAL sensor events the same way.
	    if (physicalPortname_in.startsWith("DIGITAL"))
		  {setOn=!setOn;inverted=" (inverted)";}
	    	
	    trace("setOutputPort("+physicalPortname_in+", "+setOn+") called"+inverted);
	    
	    if (!SimulatorSendCommand("setlight " + physicalPortname_in + " " +(setOn ? "on" : "off")+CR))
		    throw new JposException(JposConst.JPOS_E_FAILURE, "cannot set port: "+physicalPortname_in + ": write failed");


	    String[] answer=null;
	    if (theAnswers.size()>0)
	    {
	    	 synchronized (theAnswers) {
	    		 answer = theAnswers.elementAt(0);
	    		 theAnswers.remove(0);
	    	 }
	    }
	    // Reply handling is the same as in toggleOutputPort: no answer or "answer:ok" counts as
	    // success, and "answer:error" throws with the text after the 12-character prefix.
	    if (( answer == null ) || (answer.length <= 0)) {
	        trace("setOutputPort() successful (no answer received)"); 

	    } else if (answer[0].startsWith("answer:ok")) {
	        trace("setOutputPort() successful (no answer received)"); 
	    } else if (answer[0].startsWith("answer:error")) {
	    	String err = answer[0].substring(12);
	        trace("setOutputPort() error : "+err );
		    throw new JposException(JposConst.JPOS_E_FAILURE, "cannot set port: "+physicalPortname_in + ": "+err);
	    }
	  }
	   
       
     @Override
	public synchronized byte[] readIButtonKey() throws Exception {
    	// The simulator has no key reader, so this always returns eight zero bytes.
    	return new byte[]{0,0,0,0,0,0,0,0};
    }
	    
     
	 /**
	  * FIFO of received answer blocks. It also serves as the monitor
	  * SimulatorSendCommand waits on.
	  */
	 Vector<String[]> theAnswers=new Vector<String[]>(); 
	   
	 /**
	  * Writes the command and waits up to 2000 ms for the reader thread to signal an answer block.
	  * Writing and waiting under the same lock means that signal cannot arrive before the wait
	  * starts. A write failure is traced and returns false at once; a timeout returns true.
	  */
	 boolean SimulatorSendCommand(String cmd)
		{
		 synchronized (theAnswers) {
				try {
	                // A second CR is appended here as well, so the written line is followed by an
	                // empty line.
	                outToServer.writeBytes(cmd+CR);    
		        } catch (IOException ioe) {
		            trace("writing data to Simulator failed:"+ioe.getMessage());
		            return false;
		        }     	
					
					try {
						// The wait ends at the first notify from the reader or after 2000 ms. An
						// interrupt is swallowed and handled like a timeout, so either way the
						// call returns true.
						theAnswers.wait(2000);
					} catch (InterruptedException e) {}
					
				} 
		 return true;
		}

	   /**
	     * stops the TCP connection to Simulator 
	     */
	    boolean SimulatorStopTCPConnection() {
			
	    	// The flag is set first so the reader ignores whatever it reads from now on.
	    	// Interrupting does not unblock a socket read, but closing the socket makes the
	    	// pending readLine throw, and that ends the thread.
	    	doCloseConnection=true;
	    	System.out.println("#########Interrupt thread");
	    	socketThread.interrupt();
	    	System.out.println("#########calling socket close");
	        try {
	        	clientSocket.close();
		    } catch (IOException ioe) {
		            trace("closing connection  to Simulator failed:"+ioe.getMessage());
		    }
		    	        
	    	System.out.println("#########calling socket close:done");
			 // Always returns true, even if closing the socket raised an IOException.
			 return true;
		}

	    
	   /**
	     * creates a new TCP connection to Simulator 
	     */
	    boolean SimulatorStartTCPConnection(String hostname, int portNo) {
			
	        try {
		            trace("JDD Simulator: Connecting to server "+hostname+" port# "+portNo);
		            // The Socket constructor connects at once. An unknown host or a refused
		            // connection throws IOException, this method returns false, and open turns
		            // that into an exception.
		            this.clientSocket = new Socket(hostname,portNo);
		            outToServer = new DataOutputStream(clientSocket.getOutputStream());
		            inFromServer = 
		               new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		            
		        
		            // The flag is reset before the new reader starts, otherwise a flag left by an
		            // earlier close would make it discard everything.
		            doCloseConnection=false;
		            
		            // Local thread class whose only job is to run runAsBackground for this
		            // instance.
		            class BG extends Thread
		            {
		            	JddAccessSimulator t;
		            	public BG(JddAccessSimulator t)
		            	{
		            		this.t=t;
		            	}
		            	public void run()
		            	{
		            		t.runAsBackground();
		            	}
		            }
		        
		            socketThread= new BG(this);
		            socketThread.start();
				 
			    return true;
			} catch (IOException ioe) {
				trace("Error:"+ioe.getMessage());
				ioe.printStackTrace(System.out);
			    return false;
			}
	    }

	    
	 
	    //all background reading operations joined here
	    private void runAsBackground()
	    {
	    	// Blocks are runs of lines ended by an empty line. A block whose first line starts
	    	// with "answer" is queued and wakes the waiting sender. All other blocks are parsed as
	    	// events and not queued.
	    	boolean bgdebug=true;
	    	// The reader keeps the stream it was started for, so one still running after a close
	    	// cannot read the lines of the next connection.
	    	BufferedReader inFromServer = this.inFromServer;
	    	     String lAnswer=null;
	    	     
	    	     Vector<String> vAnswers=new Vector<String>();
	    	     
	            while (true) {
	    			boolean answerfound=false;
	    			try {
						if (bgdebug) System.out.println("######### L279 Background thread calling readline (1st)");

						// A null here means end of stream and ends the thread through the else
						// branch. An empty first line yields a zero-length block, which is neither
						// queued nor parsed as an event.
						lAnswer=inFromServer.readLine();
						if (bgdebug) System.out.println("######### L279 Background thread readline is back, line="+lAnswer);
		            	
		            	if ((!doCloseConnection) && (lAnswer!=null))
		            	{
		            		if (lAnswer.startsWith("answer"))
		            			answerfound=true;
		            		// An end of stream inside a block ends the block; the next readLine
		            		// then ends the thread.
		            		while (lAnswer!=null && lAnswer.length()!=0)
		            		{
		            			vAnswers.add(lAnswer);
		            			if (bgdebug) System.out.println("######### L290 Background thread calling readline");
		            			lAnswer =inFromServer.readLine();
		            			if (bgdebug) System.out.println("######### L292 Background thread readline is back, line="+lAnswer);
 		            			// A close during a block cuts the block short, but the lines read
 		            			// so far are still handled as an event or answer below.
 		            			if (doCloseConnection)
				            		break;
		            			
		            		}
		            		//CONVERT TO STRING[]
		            		String[] ans=new String[vAnswers.size()];
		            	    vAnswers.copyInto(ans);
		            	    // The vector is cleared after copying so it can collect the next
		            	    // block.
		            	    vAnswers.setSize(0);
		            	    
		            	    if ((answerfound == false) && (ans.length>0))
				            { 
	                    	    String eventLine=ans[0];

	                            // The words at indexes 1 and 2 from getWord give the signal name
	                            // and its value. state is true only for "on" and is then inverted
	                            // for names starting with DIGITAL, so "on" for a DIGITAL input is
	                            // reported as false.
	                            if (eventLine.startsWith("event:sensorChanged"))
	                            {
	                            	String signalName = ACOSELSimulator.getWord(eventLine,1);
	                            	String what = ACOSELSimulator.getWord(eventLine,2);
	                                boolean state=what.equals("on");
	                                if (signalName.startsWith("DIGITAL"))
	                                	state=!state;

	                                for (int i=0 ; i < allListeners.size();i++)
	                                {
	 		                       		trace("call listener (size="+allListeners.size()+") for portStatusChanged ("+signalName +" , to "+what+" = state");
		                                   allListeners.elementAt(i).forwardPortStatusChangedOld(signalName,state);
	                                }
	                            }  
	                    	    // Unknown field names are ignored. A missing value is stored as
	                    	    // null, and underscores in the value become spaces to match
	                    	    // setSystemSerialNumber.
	                    	    if (eventLine.startsWith("event:serviceabilityChanged"))
	                            {
	              				    System.out.println("####Serviceablility changed: ");
	                            	String fieldName = ACOSELSimulator.getWord(eventLine,1);
	                            	String value = ACOSELSimulator.getWord(eventLine,2);
	                            	if (value != null)
	                            		value=value.replace('_', ' ');
	                            	
	      						  System.out.println("####L380 Serviceablility field is : "+fieldName);
	                            	if (fieldName.equals("productName"))	
	                            		productName=value;
	                            	else if (fieldName.equals("serialNumber"))					      
	                            		serialNumber=value;
	                            	else if (fieldName.equals("deviceFirmwareVersion"))
	                            		deviceFirmwareVersion=value;
	                            	else if (fieldName.equals("systemSerialNumber")) 
	                            		systemSerialNumber=value;
	                            	else if (fieldName.equals("firmwareVersionElec"))
	                            		firmwareVersionElec=value;
	                            	else if (fieldName.equals("firmwareVersionMech"))
	                            		firmwareVersionMech=value;
	                            	else if (fieldName.equals("USBProductName"))
	                            		USBProductName=value;
	                            	else if (fieldName.equals("USBVendorName"))
	                            		USBVendorName=value;
	                            	else if (fieldName.equals("USBSerialNo"))
	                            		USBSerialNo=value;
	                            	
	                            }		                    	    	
	                    	    
				            }  
		            	    
		            	    
		            	    //store and notify answers only
		             	    if (answerfound)
                            {
            	    			// notify wakes one sender waiting in SimulatorSendCommand, which
            	    			// then takes the oldest block from the queue.
            	    			synchronized (theAnswers) {
		            	    	theAnswers.add(ans);
                         	   theAnswers.notify();
            	    			}
                             
                            }
		            	   
		            	} else
		            	{	
		            		// Ends the thread on end of stream or after close set
		            		// doCloseConnection.
		            		return;
		            	}
	    		}
			    catch (IOException e) {
					// Also reached when close shuts the socket under a blocked readLine, which
					// ends the thread.
					trace("Error reading from socket:"+e.getMessage());
					e.printStackTrace();
					return;
				}
				
	            }
	    }
	    
	    
	@Override
	public String getUSBProductString() {
		return this.USBProductName;
	}

	@Override
	public String getUSBSerialNo() {
		return this.USBSerialNo;
	}

	@Override
	public String getUSBVendorString() {
		return this.USBVendorName;
	}


	@Override
	public String getMaterialNumber() {
		// This and the following identification getters return fixed placeholder text, because the
		// simulator protocol has no events for these fields.
		return "DUMMY MaterialNumber from Simulator";
	}
	
	@Override
	public String getBauZustand() {
		return "DUMMY Bauzustand from Simulator";
	}
	
	@Override
	public String getPositionCode() {
		return "DUMMY PositionCode from Simulator";
	}
	
	@Override
	public String getProductionInfoElec() {
		return "DUMMY ProductionInfoElectronic from Simulator";
	}
	
	@Override
	public String getProductionInfoFRUnit() {
		return "DUMMY ProductionInfoFRU from Simulator";
	}
	
	@Override
	public String getRepairDateFru() {
		return "DUMMY RepairDateFRU from Simulator";
	}
	
	@Override
	public String getSerialNumberElectronic() {
		return "DUMMY SerialNumberElectronic from Simulator";
	}
	
	@Override
	public String getServiceDataElectronic() {
		return "DUMMY ServiceDateElectronic from Simulator";
	}
	
	@Override
	public String getTeamCenterNumberElectronic() {
		return "DUMMY TeamCenterNumberElectronic from Simulator";
	}

	@Override
	public List<String> getAvailableInputPortNames() {
		List<String> retList=new ArrayList<String>();
		int i;

		// Always reports eight inputs, DIGITALIN1 to DIGITALIN8.
		for (i=1;i<=8;i++)
			retList.add("DIGITALIN" + i);

		return retList;
	}

	@Override
	public List<String> getAvailableOutputPortNames() {
		List<String> retList=new ArrayList<String>();
		int i;

		// Returns 24 names, interleaved as CURR_SRC1, DIGITALOUT1, CURR_SRC2, and so on up to 12.
		for (i=1;i<=12;i++)
		{
			retList.add("CURR_SRC" + i);
			retList.add("DIGITALOUT" + i);
		}
		
		return retList;
	}

	@Override
	public List<String> getAvailableAudioPortNames() {
		// The simulator reports no audio ports.
		return new ArrayList<String>();
	}

	@Override
	public boolean queryBooleanPortState(String portName)
			throws JposException {
		// Port state is never queried from the simulator, so this always returns false and
		// queryPortState always returns "?".
		return false;
	}

	@Override
	public Object queryPortState(String portName) throws JposException {
		return "?";
	}

	/**
	 * Does nothing in the simulator, and operatePort below does nothing either.
	 */
	@Override
	public void resendEvent(String name, JddAccessMultiplexer signaler) {
	}

	@Override
	public void operatePort(String portName, String cmd) {
	}
}
