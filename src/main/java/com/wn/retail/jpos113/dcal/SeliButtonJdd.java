package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.cineojdd.IJddEventListener;
import com.wn.retail.jpos113.dcal.cineojdd.JddAccessMultiplexer;

import jpos.JposConst;
import jpos.JposException;

/**
 * This is the keylock iButton device. It reads the key through a JddAccessMultiplexer and reports
 * it to a single listener as KEY_LENGTH bytes on key in and out, on enable() and on every write().
 */
public class SeliButtonJdd				extends IRetailDevice
implements IJddEventListener										
{
	//--------------------------------------------
	//-  private Fields, jpos framework required  -
	//--------------------------------------------
	
	private static final String MARKER_STRING_FOR_ISCAN=
			           "ACOSEL,NPEFXD";
			           
	private JddAccessMultiplexer	jddAccMplex	= null;
	protected OSServiceConfiguration  serviceConfiguration;
	
	private boolean		isOpened	= false;
	private boolean		isClaimed	= false;
	private boolean		isEnabled	= false;

	private DCALEventListener	dcalListener	= null;
	private final Object	syncListenerAccess= new Object();

	
	/**
	 * This length is passed with every key report and equals the 11 bytes of the key arrays built
	 * here.
	 */
	private  int KEY_LENGTH = 11;
	
	protected static final String traceModule = "DCAL-SeliButtonJdd";
    WNLogger logger = null;
    /**
     * Bytes are reversed unless flipKey is set to false.
     */
    private boolean confFlipKey = true; 
    
    
    public SeliButtonJdd(String param, OSServiceConfiguration regEntries) throws JposException {
    	  String openname = regEntries.getValue("logicalName");
          logger = WNLibLoggerFactory.getLogger( String.format("ToneIndicator.%s.DCAL" , openname ));

          logger.trace("SeliButtonJdd <ctor> called");
          serviceConfiguration = regEntries;
          // flipKey: extract the iButton data in reversed byte order
          if( regEntries != null ) {
              // Accepts 'true' or 'false' in any case, with surrounding blanks. A missing entry
              // keeps the default true, and any other text fails construction with JPOS_E_ILLEGAL.
              String flipKeyValue = serviceConfiguration.getValue( "flipKey" );
              if( flipKeyValue != null ) {
                  if( flipKeyValue.trim().equalsIgnoreCase( "true" ))
                  {
                      confFlipKey = true;
                  }
                  else if( flipKeyValue.trim().equalsIgnoreCase( "false" ))
                  {
                      confFlipKey = false;
                  }
                  else {
                      throw new JposException( JposConst.JPOS_E_ILLEGAL, "illegal value for JposEntry-property 'flipKey'." );
                  }
              }
          }
          isOpened = true;
       
    }

	
    
    
    /**
     * The method is called from the J/DD layer if it was notified, that the
     * status of one of the registered tracks of a sensor changed. The caller of
     * this methode is a other thread that the one for performing the device
     * service.
     * @param String portname The port name, eg "TRK1"
     *                                      "TRK2"
     * @param boolean isOn The state of the port,
     *                                      true  = input (sensor) is on
     *                                      false = input (sensor) is off
     */

    @Override
	public void jddStatusChanged( String portname, boolean isOn )
	{
    }
    
	
	/**
     * The method is called from the J/DD layer if it was notified, that the
     * status of one of the registered tracks of a sensor changed. The caller of
     * this methode is a other thread that the one for performing the device
     * service.
     * @param String portname The port name, eg "TRK1"
     *                                      "TRK2"
     *                portAliasname The given alias name in case of ISCIA SDK
     * @param boolean isOn The state of the port,
     *                                      true  = input (sensor) is on
     *                                      false = input (sensor) is off
     */
	@Override
	public void jddStatusChangedOld( String portname, String portAliasName, boolean isOn )
	{
	}
	    
	
	/**
     * The method is called from the J/DD layer if it was notified, that the
     * status of the iButton changed. The caller of
     * this method is a other thread that the one for performing the device
     * service.
     * @param String portname The port name, eg "BRD"
     *                                      ...
     * @param boolean isKeyOn The state of the key,
     *                                      true  = key inserted (on key IN)
     *                                      false = key withdrawn (on key OUT)
     */

    @Override
    public void iButtonStatusChanged(String portname, boolean isKeyOn)
    {
          // Key removal reports this default key, and key insertion replaces it with a fresh read.
          // If that read fails, the listener gets nothing for this insertion.
          byte[] keyDataComplete = {0x01, 0x01, 0x16, 0x41, 0x57, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};  // default key data
          
          logger.info("INFO: status of port '%s' changed to isKeyOn = %b", new Object[]{ portname, isKeyOn });
          if (isKeyOn) {     
              try {
                      // get current key value and send it to the event listener
                      keyDataComplete = getCurrentKeyData();
              }
              catch (JposException je) {
                      logger.error( "ERROR: query current key data failed: %s", je.getMessage());
                      return;
              }
          }
          
          // Callbacks arrive on a J/DD thread, so the listener is read under the same lock that
          // add and remove use.
          synchronized( syncListenerAccess ) {
            if ( dcalListener != null ) {
                dcalListener.inputAvailable(keyDataComplete, KEY_LENGTH);
            }
          }
    }
    	    
    
	@Override
	public void jddDeviceStatusChangedNew( String devName, String deviceStatus )
	{
		logger.info("INFO (seliButtonJdd): Device Status changed for Keylock iButton: Device '%s', Status '%s", new Object[]{ devName, deviceStatus });
    
	    synchronized( syncListenerAccess )
	    {
	    	if ( dcalListener != null )
	    	{
	    		// Only the exact statuses "CONNECTED" and "DISCONNECT" reach the listener, as
	    		// JPOS_SUE_POWER_ONLINE and JPOS_SUE_POWER_OFFLINE. Every other status is only logged.
	    		if (deviceStatus.equals("CONNECTED"))
	    			dcalListener.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_ONLINE);
	    		else if (deviceStatus.equals("DISCONNECT"))
	    			dcalListener.statusUpdateOccurred(JposConst.JPOS_SUE_POWER_OFFLINE);
	    	}
	    }
	}
	

	@Override
	public void onPortStatusChanged( String portname, Object value )
	{
	}
	
	
	
	
	// ***************************************************
	// *          I D e v i c e C o n t r o l            *
	// ***************************************************
	
	public void claim() throws JposException
	{	claim(0);
	}

	
	
	public void claim( int timeout ) throws JposException
	{
		// Repeated claims do nothing. Claiming touches no hardware, and the timeout is only
		// printed.
		if (isClaimed)
			return;

		if ( debug )
			System.out.println( ">*****< SeliButtonJdd.claim(" +timeout+ ") called: isClaimed=true" );
		
		isClaimed 		= true;
	}


	
	public void enable() throws JposException
    {
		// A multiplexer left from an earlier enable() is reused, but connect() runs on every call.
		if( jddAccMplex != null )
		{
			logger.info("INFO (seliButtonJdd): SeliButtonJdd.enable() : jddAccMplex already instantiated");
			if ( debug )System.out.println( ">*****< SeliButtonJdd.enable(): jddAccMplex already instantiated");
		}
		else
		{
			try{
				jddAccMplex = new JddAccessMultiplexer( JddAccessMultiplexer.TYPE_EL_KEYLOCK, serviceConfiguration );
			}catch( JposException pex ){
				throw pex;
			}
		}
			
		try{
			jddAccMplex.connect(this);
		}catch( JposException pex ){
			throw pex;
		}
		// isEnabled becomes true only after connect() and this first key read both succeed; a
		// failed read disconnects again.
		byte[] keyDataComplete;
		try{
			keyDataComplete = getCurrentKeyData();
		}catch( JposException pex ){
			disable();
			throw pex;
		}
		
		// The first key reaches the listener from a separate thread after about 500 ms. enable()
		// does not wait for it.
		DelayedEventThread t = new DelayedEventThread(keyDataComplete);
		t.start();
		
		isEnabled 		= true;
     }

	
	  /**
	   * This reports one key, once. The listener is looked up only after the delay, so a listener
	   * removed meanwhile gets nothing and one added meanwhile gets the key.
	   */
	  private class DelayedEventThread extends Thread
	    {
	    	private byte[] key = null;
	    	public DelayedEventThread(byte[] key)
	    	{
	    		this.key = key;
	    	}
	    	
	        @Override
	        public void run()
	        {
	            // An interrupt only shortens the wait, and the key is still reported.
	            try {
	                // short delay before reporting the current key
	                Thread.sleep(500);
	            }
	            catch (InterruptedException ie) {
	            }
	        	synchronized( syncListenerAccess )
	    	    {
	    			if ( dcalListener != null )
	    				dcalListener.inputAvailable( key, KEY_LENGTH );
	    		}	
	        }
	    }

	
	public void addEventListener( DCALEventListener listener )
			throws JposException
	{
		synchronized( syncListenerAccess )
		{
			// Only one listener is allowed at a time. A second add fails with JPOS_E_NOSERVICE
			// until removeEventListener() runs.
			if ( dcalListener != null )
				throw  new JposException(JposConst.JPOS_E_NOSERVICE, "listener already installed." );
			dcalListener = listener;
		}
	}


	
	public void close() throws JposException
	{
		// This only clears the flag. It neither disables nor releases.
		isOpened = false;
	}


	
	public void disable() throws JposException
	{
		try{
			if ( debug )System.out.println( ">*****<"		+ " SeliButtonJdd: "
					+ " J/DD access   d i s c o n n e c t e d "
					);
			// jddAccMplex must be set here. It is dropped only after disconnect succeeds, so the
			// next enable() builds a new one.
			jddAccMplex.disconnect();
		}catch( JposException pex ){
			throw pex;
		}
		jddAccMplex = null;
		
		isEnabled 		= false;
	}


	
	public void flush( int flags ) throws JposException
	{}

	
	
	public String getDescription( int idx )
	{
		// Only index 0 has a description, built from the 'uses' entry and MARKER_STRING_FOR_ISCAN.
		// Every other index gives an empty string.
		if ( idx == 0 )
		{
			String usesName = serviceConfiguration.getValue( "uses" );
			return "entry '" + usesName + "', SpecialElectronic port (" +MARKER_STRING_FOR_ISCAN+ ")";
		}
		else
			return "";
	}



	public OSServiceConfiguration getOSServiceConfiguration()
	{
		return  serviceConfiguration;
	}
	
	@Override
	public boolean isClaimed( ) {
		return isClaimed;
	}

	
	@Override
	public boolean isEnabled( ) {
		return isEnabled;
	}

	@Override
	public boolean isOpened( ) {
		return isOpened;
	}	
	

	@Override
	public int read( byte[] buffer, int offset, int length, int timeout )
			throws JposException
	{
		return 0;
	}

	
	
	public void release() throws  JposException
	{
		// An enabled device is disabled first, so its J/DD connection closes before the claim is
		// dropped.
		if ( isEnabled )
			disable();
		isClaimed = false;
	}

	
	
	public void removeEventListener( DCALEventListener listener )
	{
		synchronized( syncListenerAccess )
		{
			// This clears whichever listener is installed, without comparing the argument.
			dcalListener =  null;
		}
	}

	

	public boolean write( byte[] buffer, int offset, int length, int timeout )
		throws  JposException
	{
	    byte[]  keyDataComplete ;
	    
	    // The buffer and its bounds are ignored. Each write reads the key again, reports it, and
	    // returns true unless the read throws.
	    keyDataComplete = getCurrentKeyData();
   
		synchronized( syncListenerAccess )
		{
			if ( dcalListener != null )
				dcalListener.inputAvailable( keyDataComplete, KEY_LENGTH );
		}
		return true;
	}

	
	
	@Override
	public int writeRead(byte[] outBuffer, int outOffset, int outLength, byte[] inBuffer, int inOffset, int inLength, int timeout )
			throws JposException	
	{
		return  0;
	}

	
	
	// **********************************
	// *           H e l p e r s        *
	// **********************************

	private byte[] getCurrentKeyData()
	throws JposException {
	
		  // This is returned unchanged when the reply is unusable. KEY_LENGTH must match its 11
		  // bytes.
		  byte[] keyDataComplete = {0x01, 0x01, 0x16, 0x41, 0x57, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};  // default key data
	       byte[] keyData = null;
	        // read current key value from key-lock
	        try {
	        	// This needs jddAccMplex, which exists only from enable() until disable(). Any
	        	// read failure is rethrown as JPOS_E_FAILURE with the cause attached.
	        	keyData = jddAccMplex.readIButtonKey();
          logger.trace("key received: %s", byteArray2String(keyData));
        }
	        catch (JposException je) {
	            logger.error( "EXCEPTION while reading current key value%s", je.getMessage());
	            throw  new JposException(JposConst.JPOS_E_FAILURE,
	        	"get current key value failed: " + je.getMessage(), je);
	        }
	        
        // Only an 8-byte reply is used. Null or any other length keeps the default key. The six
        // bytes keyData[1..6] always land in keyDataComplete[5..10], so bytes 0 to 4 of the
        // default never change.
        if ((keyData != null) && (keyData.length ==  8)) {
            // build key data with given key data
            if (confFlipKey) {
                // With flip, 11-i maps i = 6 to 5 and i = 1 to 10, so a payload a b c d e f ends
                // up as f e d c b a. The formula depends on both the 8-byte reply and the 11-byte
                // result.
                for (int i = keyData.length - 2; i > 0; i--) {  // ignore STX and checksum in
                                                                // keyData[0] and keyData[7]
                    keyDataComplete[11-i] = keyData[i];
                }
            } else {
                // Without flip, the same six bytes are copied in reply order to positions 5 to 10.
                System.arraycopy(keyData, 1, keyDataComplete, 5, keyData.length - 2);
            }
        }
		return keyDataComplete ;
	
    }
     private String byteArray2String(byte[] b)
     {
         if (b == null)
             return "null";
         StringBuffer sb = new StringBuffer();
         sb.append("[");
         for (int i = 0; i < b.length; i++) {
             // The & 0xFF stops sign extension. Byte 0xFF as an int is -1, whose hex is ffffffff,
             // while the masked value prints as FF. For example, {0x0A, 0xFF} gives "[ 0A FF ],
             // len=2".
             String s = Integer.toHexString(b[i] & 0xFF).toUpperCase();
             if (s.length() == 1)
                 sb.append(" 0");
             else
                 sb.append(" ");
             sb.append(s);
         }
         sb.append(" ], len=" + b.length);
         return sb.toString();
     }
	
	
}
