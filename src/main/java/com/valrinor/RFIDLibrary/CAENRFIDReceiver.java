/*
 * Listens on a TCP port for a CAEN reader to connect, reads its length-prefixed packets on a
 * background thread, and turns the tag records inside them into CAENRFIDEvent objects for
 * registered listeners. The constructor starts RFIDServer.run on its own thread. run accepts one
 * connection at a time, reads a 10-byte header and then the body with NBRead, and walks the body's
 * AVP fields with a small state machine; each AVP is two skipped bytes, a 2-byte total size, a
 * 2-byte type, then the value. Events raised by the server reach its own listener list, whose
 * forwarding entry passes them on to the outer class's listeners. KillServer, called from another
 * thread, clears the volatile loop flag and closes the current socket so run can leave its loops.
 */
package com.valrinor.RFIDLibrary;

import event.EventListenerList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * <p>Classe che implementa un riceventore di eventi remoti provenienti da un lettore CAEN
 * 
 */
public final class CAENRFIDReceiver
{
	private RFIDServer myTCPserver;
    /**
     * Thread running myTCPserver.run; the server reads this outer field and sets it to null when
     * the listening socket can't be opened.
     */
    private Thread myThread;
    
    /**
     * Costruttore di default.
     * @param port Indirizzo locale della porta.
     */
    
    public CAENRFIDReceiver(int port)
    {
    	// Creating the server only stores the port. The listening socket is opened later inside
    	// run on the new thread, so a bind failure is not reported to this caller and just ends
    	// that thread.
    	myTCPserver = new RFIDServer(port);
    	myThread = new Thread(myTCPserver);
    	// The forwarding listener is registered before the thread starts, so no event parsed by
    	// run can be fired while the server's list is still empty.
    	myTCPserver.addCAENRFIDEventListener
    	(
    	   new CAENRFIDEventListener()
    	   {
    	     public void CAENRFIDTagNotify(CAENRFIDEvent evt)
    	     {
    	        // Runs on the server thread, so every outer listener is called synchronously
    	        // there, and reading the next packet waits until they all return.
    	        rebound(evt);
    	     }
    	   }
    	);
     myThread.start();
    }
    
    private void rebound(CAENRFIDEvent event)
    {
    	 fireCAENRFIDEvent(event);
    }
    
    /**
     * Metodo che permette la chiusura del socket associato.
     */
    
    public void KillServer()
    {
       // Delegates to the server, which clears its loop flag and closes the accepted socket; when
       // idle, the thread ends after its current accept times out, at most about 500 ms later.
       myTCPserver.KillServer();
    }
    
    /**
     * Aggiunge un oggetto di tipo {@link CAENRFIDEventListener} alla lista degli ascoltatori.
     * Un evento è notificato ad un listener ad evento.
     * @param listener Oggetto da aggiungere
     * @see #removeCAENRFIDEventListener
     */
    
    public void addCAENRFIDEventListener(CAENRFIDEventListener listener)
    {
        listenerList.add(CAENRFIDEventListener.class, listener);
    }
    
    /**
     * Rimuove l'oggetto {@link CAENRFIDEventListener} dalla lista degli ascoltatori.
     * @param listener Oggetto da rimuovere
     * @see #addCAENRFIDEventListener
     */
    
    public void removeCAENRFIDEventListener(CAENRFIDEventListener listener)
    {
        listenerList.remove(CAENRFIDEventListener.class, listener);
    }
    
    private void fireCAENRFIDEvent(CAENRFIDEvent evt)
    {
    // The array is read as alternating pairs of listener class and listener, hence the step of two
    // and the cast of the odd slot; only entries registered under CAENRFIDEventListener.class are
    // notified.
    Object[] listeners = listenerList.getListenerList();
    for (int i = 0; i < listeners.length; i += 2)
      if (listeners[i] == CAENRFIDEventListener.class)
       ((CAENRFIDEventListener) listeners[i + 1]).CAENRFIDTagNotify(evt);
    }
    
	/**
	 * Initialized with the field declarations, which run before the constructor body starts the
	 * server thread, so it exists by the time the first event is forwarded. It is separate from
	 * the inner server's list of the same name.
	 */
	protected EventListenerList listenerList = new EventListenerList();
    
    /**
     * Runnable that owns the TCP side: the listening socket, the current connection, and the
     * ByteBuffer IBuffer that NBRead fills and the AVP readers consume. Everything except loop and
     * socket is touched only by the thread running run.
     */
    private class RFIDServer implements Runnable
    {
    	/**
    	 * Largest value size in bytes accepted for a source-name AVP, trailing byte included.
    	 */
    	private static final int MAX_CHAR_DESCRIPTION = 30;
    //***********AVP*************
    	private static final short AVP_COMMAND = 1;
	    private static final short AVP_RESULT = 2;
        private static final short AVP_TAGLENGTH = 15;
	    private static final short AVP_TIMESTAMP = 16;
	    private static final short AVP_TAGID = 17;
	    private static final short AVP_TAGTYPE = 18;
	    private static final short AVP_EVENTTYPE = 14;
	    /**
	     * Command value that selects the report-buffer layout in run; a packet whose first AVP is
	     * not this command is parsed with the reader-data layout.
	     */
	    private static final short AVP_REPORTBUFFER = 117;
	    private static final short AVP_ADVANCEDREPORTBUFFER = 99;
	    private static final short AVP_SOURCE_NAME = 251;
	    private static final short AVP_KILL = 90;
	    
        /**
         * Bytes in every packet header: version (2), progress ID (2), vendor ID (4) and the total
         * packet length (2).
         */
        private static final int HEADER_SIZE = 10;
    //***********************TAGTYPE STORE**************
	    private static final short PROTO_ISO180006B = 0;
	    /**
	     * Tag-type values read from the AVP_TAGTYPE field and mapped to CAENRFIDProtocol in run;
	     * any other value leaves the previous protocol in place.
	     */
	    private static final short PROTO_EPCC1G1 = 1;
	    private static final short PROTO_ISO180006A = 2;
	    private static final short PROTO_EPCC1G2 = 3;
	    private static final short PROTO_MULTI = 4;
	    private static final short PROTO_EPC119 = 5;
    //********************************************************************    	
        private BufferedInputStream inputStream;
        /**
         * Holds exactly one header or one packet body at a time; run reallocates it before each
         * NBRead, which fills it from its current position onward.
         */
        private ByteBuffer IBuffer;
        /**
         * volatile because KillServer closes it from another thread to end a pending read; null
         * until the first connection.
         */
        private volatile Socket socket ;
        /**
         * Cleared by KillServer; run checks it only between connections, after an accept returns
         * or times out.
         */
        private volatile boolean loop;
        private int Serverport;
        
        @SuppressWarnings("deprecation")
		public RFIDServer(int port)
        {
        	this.Serverport = port;
        	// Starts true so run keeps accepting until KillServer clears it.
        	this.loop = true;
               
            if (myThread != null) 
            { 
               try
                {
                   socket.close();
                }
                catch (IOException e)
                {
                }
                myThread.interrupt();
            } 
        }
        
        @SuppressWarnings("deprecation")
		@Deprecated
		public void KillServer()
        {
        	 this.loop = false;
             if (myThread != null) 
             { 
                try
                 {
                    // No reader may have connected yet
                    if (socket != null) socket.close();
                    
                }
                catch (IOException e)
                {
                }
                 myThread.interrupt();
             } 
        }
        
        /**
         * Reads exactly size bytes into IBuffer's backing array starting at its current position,
         * repeating read calls because one read may return fewer bytes. Returns 1 when all bytes
         * arrived, 0 when the stream ended first, and -1 on an IOException or a read of zero
         * bytes. Example: size 10 arriving as 6 then 4 bytes takes two reads, with tmp_size going
         * 10, 4, 0. The array must have room for size bytes from that position.
         */
        private int NBRead(int size)
        {
          int tmp;
          int tmp_size;
          int tmLen;
          byte[] tmp_buff;
          int Result = 0;
          boolean temp_loop = true;
          
          try
          {
            tmp = IBuffer.position();
            tmp_buff = IBuffer.array();
            tmp_size = size;
        
        
            while (temp_loop)
            {
              tmLen = inputStream.read(tmp_buff,tmp,tmp_size);
              
              // End of stream: bytes already read are discarded, and the caller treats 0 as the
              // peer closing.
              if (tmLen == -1) return 0;
              
              tmp_size-=tmLen;
              tmp+=tmLen;
              if (tmp_size == 0)
              {
                  // Wrapping the same array yields a buffer at position 0 over the whole array,
                  // ready for the caller's getShort and getInt calls.
                  IBuffer = ByteBuffer.wrap(tmp_buff);
                  Result = 1;
                  temp_loop = false;
                  break;
              }
              else
              if (tmLen == 0)
                {
                  // A zero-byte read is treated as a failure instead of being retried.
                  Result = -1;
                  temp_loop = false;
                  break;
                }
            }
          }
          catch (IOException e)
          {    
            Result = -1;    
          }
        return Result; 
        }
        
        /**
         * Tests whether the AVP at the current position is a command AVP of total size 8 (6 header
         * bytes plus a 2-byte value) carrying Command. The position is not restored: it ends 4, 6
         * or 8 bytes further on, depending on how far the check got, and run continues parsing
         * from there. Example: two skipped bytes, then 00 08 00 01 00 75 matches AVP_REPORTBUFFER
         * (117).
         */
        private boolean CheckCommand(short Command)
        {
           short currentSize, currentType, exCommand;
           int pos = IBuffer.position();
           IBuffer.position(pos+2);
           currentSize = IBuffer.getShort(); 
         
           // The cast keeps the comparison in short arithmetic; only a total size of 8 passes.
           if((short)(currentSize - 6) != 2) return false;
         
           currentType = IBuffer.getShort();
         
           if(currentType != AVP_COMMAND) return false;
          
           try
           {
            exCommand = IBuffer.getShort();
           }
           catch(BufferUnderflowException ex) { return false; }
                
           if (exCommand == Command) return true; 
           else return false;
        }

        /**
         * Reads a 2-byte-value AVP of type AVPType and returns the value, leaving the position
         * just past it. On a type mismatch or underflow the position goes back to the AVP start;
         * on a size mismatch it is left 4 bytes in. Example: size 8, type 15, value 00 0C returns
         * 12 for AVP_TAGLENGTH.
         */
        private short getShortAVP(short AVPType) throws CAENRFIDException
        {
           short currentSize, currentType, Result;
           int pos = IBuffer.position();
           IBuffer.position(pos+2);
           currentSize = IBuffer.getShort(); 
           if((short)(currentSize - 6) != 2) 
           throw new CAENRFIDException("AVP_ERROR");
           currentType = IBuffer.getShort();
           if(currentType != AVPType) 
           {
             IBuffer.position(pos);
             throw new CAENRFIDException("AVP_ERROR");
           }
           try
           {
            Result = IBuffer.getShort();
          }
          catch(BufferUnderflowException ex)
          {
            IBuffer.position(pos);
            throw new CAENRFIDException("AVP_ERROR");
          }
           return Result;
        }
        
        /**
         * Same pattern for a 4-byte value, so the total size must be 10. Every failure restores
         * the start position and then builds the exception message with getAVPStatus, which
         * re-reads that AVP as a result AVP and so leaves the position at least 6 bytes past the
         * start when the exception is thrown.
         */
        private int getIntAVP(short AVPType) throws CAENRFIDException
        {
          short currentSize, currentType;
          int Result;
          int pos = IBuffer.position();
          IBuffer.position(pos+2);
          currentSize = IBuffer.getShort(); 
          if((short)(currentSize - 6) != 4) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
         }
          currentType = IBuffer.getShort();
          if(currentType != AVPType) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
        }
        try
        {
          Result = IBuffer.getInt();
        }
        catch(BufferUnderflowException ex)
        {
          IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());    
        }
          return Result;
        }

        /**
         * Reads a text AVP whose value (total size minus 6) is at most AVPSize bytes. All but the
         * last value byte become the string, decoded with the platform default charset. Example: a
         * total size of 12 gives 6 value bytes and a 5-character string, and the position ends 12
         * bytes on. On a type or size failure it restores the start and then calls getAVPStatus,
         * as getIntAVP does.
         */
        private String getStringAVP(short AVPType, int AVPSize) throws CAENRFIDException
        {
          short currentSize, currentType;
          String Result;
          int pos = IBuffer.position();
          byte[] tmp;
          IBuffer.position(pos+2);
          currentSize = IBuffer.getShort(); 
          currentSize -= 6;
          currentType = IBuffer.getShort(); 
          if(currentType != AVPType) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
        }   
          if(currentSize > AVPSize) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
        }
        try
        {
          tmp = new byte[(currentSize-1)];
          IBuffer.get(tmp,0,(currentSize-1));
        }
        catch(BufferUnderflowException ex)
        {
          IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
        }                      
          Result = new String(tmp); 
          byte[] tmp2 = new byte[1];
          // Consumes the final value byte so the position lands on the next AVP.
          IBuffer.get(tmp2,0,1);
          return Result;
        }

        /**
         * Returns the raw value bytes (total size minus 6) of an AVP of type AVPType, rejecting
         * values longer than AVPSize. run uses it for tag IDs, capped at the length from the
         * preceding tag-length AVP, and for timestamps of up to 8 bytes, whose value it discards.
         */
        private byte[] getDataAVP(short AVPType, int AVPSize) throws CAENRFIDException
        {
          short currentSize, currentType;
          byte[] Result;
          int pos = IBuffer.position();
          IBuffer.position(pos+2);
          currentSize = IBuffer.getShort(); 
          currentSize -= 6;
          currentType = IBuffer.getShort(); 
          if(currentType != AVPType) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
         }   
          if(currentSize > AVPSize) 
          {
            IBuffer.position(pos);
          throw new CAENRFIDException(getAVPStatus());
         }
          try
          {
           Result = new byte[currentSize]; 
           IBuffer.get(Result,0,currentSize);
          }
          catch(BufferUnderflowException ex)
          {
           IBuffer.position(pos);
           throw new CAENRFIDException(getAVPStatus());
         }      
         return Result;    		
        }

        /**
         * Interprets the AVP at the current position as a result AVP and maps its 2-byte code to a
         * message: 'Status_OK' for 0, and 'Generic Error' for codes not listed. Any other type
         * yields 'Internal Error!' after 6 bytes have been read; a result AVP leaves the position
         * 8 bytes on. The size word is read only to step past it. run fires an event only when
         * this returns 'Status_OK'.
         */
        private String getAVPStatus()
        {
          String Status;
          short currentSize, currentType , status;
          int pos = IBuffer.position();
          IBuffer.position(pos+2);
          currentSize = IBuffer.getShort();
          currentSize -= 6;
          currentType = IBuffer.getShort(); 
          if(currentType != AVP_RESULT)
          {
              Status = "Internal Error!";
          }
          else 
          { 
           
           status = IBuffer.getShort();
           switch (status)
           {
              case 0: Status = "Status_OK";break;
              case 100: Status = "Channel Name exist";break;
              case 101: Status = "Channel address already in use";break;
              case 102: Status = "Unknown Error";break;
              case 103: Status = "Bad Channel";break;
              case 104: Status = "Invalid Source Name";break;
              case 105: Status = "Invalid Channel Name";break;
              case 106: Status = "Too many Channels";break;
              case 107: Status = "Too many Sources";break;
              case 109: Status = "Source not in Channel";break;
              case 110: Status = "Bad timer value";break;
              case 111: Status = "Trigger name exist";break;
              case 112: Status = "Too many Triggers";break;
              case 113: Status = "Bad Trigger";break;
              case 114: Status = "Bad Address";break;
              case 115: Status = "Invalid Protocol";break;
              case 116: Status = "Bad Port Address";break;
              case 117: Status = "Can't connect to server";break;
              case 118: Status = "Invalid Trigger Name";break;
              case 119: Status = "Invalid Time";break;
              case 120: Status = "Source not found";break;
              case 121: Status = "Trigger not found";break;
              case 122: Status = "Channel not found";break;
              case 123: Status = "Bad ReadPoint";break;
              case 124: Status = "Channel busy";break;
              case 125: Status = "Trigger busy";break;
              case 126: Status = "Internal Filesystem error";break;
              case 127: Status = "Invalid Command";break;
              case 128: Status = "Bad Parameter's value";break;
              case 200: Status = "Invalid parameter";break;
              case 201: Status = "Logical Source disabled";break;
              case 202: Status = "Tag not present";break;
              case 203: Status = "Error writing in Tag";break;
              case 204: Status = "Tag Locked";break;
              case 205: Status = "Bad Tag's address";break;
              case 206: Status = "Invalid function";break;
              case 207: Status = "Select/Unselect error";break;
              default:Status = "Generic Error";     
           }
         }
         return Status;
       }

        /**
         * Opens the listening socket, then alternates between accepting a connection and reading
         * packets from it. A connection lasts until the peer closes, the link fails, a kill AVP
         * arrives, or KillServer closes the socket. Each packet is a header checked field by
         * field, then a body parsed by one of two state machines chosen by its command AVP, then
         * at most one event. The tag fields are declared here, outside the loops, so an unmatched
         * event-type or protocol code keeps the value from an earlier tag.
         */
        public void run() 
        {
            
          int status = -1;
          boolean exit = false;
          int tmLen, pos = 0;
          short packLen;
          // err is not reset per packet: it holds the last status parsed on this thread, or 'kill'
          // after a kill AVP or a closed link.
          String Source = "None", err = "Communication Error";
		  short length = 12;
		  byte[] ID = {0,0,0,0,0,0,0,0};
		  CAENRFIDTagEventType type = CAENRFIDTagEventType.TAG_UNKNOWN;
		  ArrayList<CAENRFIDNotify> NData;
		  CAENRFIDProtocol proto = CAENRFIDProtocol.CAENRFID_MULTYPROTOCOL;
          ServerSocket Serversocket;
          try
          {
             Serversocket = new ServerSocket(this.Serverport);
             // The 500 ms accept timeout is what lets the loop flag be rechecked while no reader
             // is connecting.
             Serversocket.setSoTimeout(500);
          }
          catch (IOException e)
          {
           // Without a listening socket the thread ends; clearing myThread also makes a later
           // KillServer skip its close and interrupt.
           myThread = null;
           socket = null;
           return;
          }
          
          while (true)
          {
            // Checked only here, between connections; during a connection, the read loop ends
            // instead when KillServer closes the socket.
            if (this.loop == false)
            {
              try
              {
                Serversocket.close();
              }
              catch (IOException e)
              {
                myThread = null;
                socket = null;
              }
              return;
            }

            try
            {
              // Only one reader is served at a time; another connection waits in the socket
              // backlog until this one ends.
              socket = Serversocket.accept();
              inputStream = new BufferedInputStream(socket.getInputStream());
              exit = false;
            }
            catch (IOException e)
            {
              // accept() times out every 500 ms, so loop is checked again
              continue;
            }
              
            while (!exit)
            {
              // A fresh 10-byte buffer for each packet, so NBRead writes from index 0.
              IBuffer = ByteBuffer.allocate(HEADER_SIZE);
            
              tmLen = NBRead(HEADER_SIZE);
 
              if (tmLen < 1)
              {
                // 0: the reader closed the link, -1: the link failed, so this connection ends and the next is accepted
                if (this.loop == false || tmLen == 0 || tmLen == -1)
                {
                  exit = true;
                  err = "kill";
                }
                  continue;
              }      
          
              IBuffer.rewind();
              short TxVer = IBuffer.getShort();   
              short ProgressID = IBuffer.getShort();   
              int VendorID = IBuffer.getInt();  
              // A header with an unexpected version, progress ID or vendor ID is dropped without
              // reading its body, so the next pass reads the next 10 bytes of the stream as a new
              // header.
              if (TxVer != 1) continue;
              
              if (ProgressID != 0) continue;
              
              if (VendorID != 21336) continue;
              
             
              packLen = IBuffer.getShort(); 
              
              // packLen counts the header too; 18 is the least that leaves room for one 8-byte
              // command AVP. Example: packLen 30 leads to a 20-byte body read.
              if (packLen < HEADER_SIZE + 8) continue;
		 
              IBuffer = ByteBuffer.allocate(packLen-HEADER_SIZE);
		 
              tmLen = NBRead(packLen-HEADER_SIZE);
              // A failed body read skips this packet; the header read that follows then ends the
              // connection if the link is closed.
              if (tmLen < 1) continue;
		 
              IBuffer.rewind();
             
              // The check advances the position even when it fails, and the reader-data layout
              // then starts parsing from there.
              if (CheckCommand(AVP_REPORTBUFFER))
              {
                // Transitions: a failure while reading tag length, ID or source drops the partial
                // tag and returns to the timestamp state; a missing timestamp means the tag list
                // is over, and everything left is read as result AVPs.
                status = -1;
                NData = new ArrayList<CAENRFIDNotify>();
                // timestamp, tag length, tag ID, source name and event type per tag
                while (IBuffer.position() < IBuffer.capacity())
                {
                  switch (status)
                  {
                    case -1:
                    {
                     try
                     { 
                       pos = IBuffer.position();
                       // A type-0 AVP with a 2-byte value is a kill: the connection ends after
                       // this packet, and err becomes 'kill', so no event fires unless a later
                       // result AVP in the same packet sets err again.
                       getShortAVP((short) 0);
                       exit = true;
                       err = "kill";
                       status = -1;
                     }
                     catch(CAENRFIDException ex)
                     {
                      // Not a kill, so rewind to the AVP start and parse it as part of a tag
                      // record.
                      IBuffer.position(pos);
                      status = 0; 
                     }
                     break;
                    }
                    case 0:
                    {
                      try
                      {
                        pos = IBuffer.position();
                        // The timestamp value is read only to step past it.
                        getDataAVP(AVP_TIMESTAMP,8);
                        status = 1;
                      }
                      catch(CAENRFIDException ex)
                      {
                        IBuffer.position(pos);
                        // Restored so state 5 reads this same AVP as the result.
                        status = 5;
                      }
                      break;
                    }
                    case 1:
                    {
                      try
                      {
                        pos = IBuffer.position();
                        length = getShortAVP(AVP_TAGLENGTH);
                      }
                      catch(CAENRFIDException ex)
                      {
                        // The partial tag is dropped, and the timestamp state retries at wherever
                        // the failed read left the position.
                        status = 0;
                        break;
                      }
                      status = 2;
                      break;
                    }
                    case 2:
                    {
                      try
                      {
                        pos = IBuffer.position();
                        // length from the tag-length AVP caps the ID size; an ID AVP longer than
                        // that fails here.
                        ID = getDataAVP(AVP_TAGID,length);
                      }
                      catch(CAENRFIDException ex)
                      {
                        status = 0;
                        break;
                      }
                      status = 3;
                      break;
                    }
                    case 3:
                    {
                      try
                      {
                        pos = IBuffer.position();
                        Source = getStringAVP(AVP_SOURCE_NAME,MAX_CHAR_DESCRIPTION);
                      }
                      catch(CAENRFIDException ex)
                      {
                        status = 0;
                        break;
                      }
                      status = 4;
                      break;
                    }
                    case 4:
                    {
                      try
                      {
                        pos = IBuffer.position();
                        int EvtType = getIntAVP(AVP_EVENTTYPE);

                        // Codes other than 1, 3 and 4 leave type at the previous tag's value,
                        // which is TAG_UNKNOWN for the first tag on this thread.
                        switch(EvtType)
                        {
                          case 1:type = CAENRFIDTagEventType.TAG_GLIMPSED;break;
                          case 3:type = CAENRFIDTagEventType.TAG_OBSERVED;break;
                          case 4:type = CAENRFIDTagEventType.TAG_LOST;break;
                        }

                        CAENRFIDNotify Notify = new CAENRFIDNotify(ID,Source,length,type) ;
                        NData.add(Notify);
                      }
                      catch(CAENRFIDException ex)
                      {
                      }
                      // Whether or not the event type was read, the next state is the following
                      // tag's timestamp; a failed event-type read adds no record.
                      status = 0;
                      break;
                    }
                    case 5:
                    {
                      // status stays 5, so the remaining bytes are read one AVP after another as
                      // results, and err keeps the last one's message.
                      err = getAVPStatus();
                      break;
                    }
                  }
                }

                // An event fires only when the last status read is 'Status_OK', even if NData is
                // empty; records parsed before any other status are discarded.
                if (err.equals("Status_OK"))
                { 
                  CAENRFIDEvent evt = new CAENRFIDEvent(NData);
                  fireCAENRFIDEvent(evt);
                }
              }
              else
              {
                // States: -1 kill check, 0 tag length, 1 tag type, 2 tag ID, 3 event type, 4
                // source name, 5 timestamp and record, 6 status. A missing tag length means the
                // tags are over, and the rest is read as result AVPs.
                status = -1;
                NData = new ArrayList<CAENRFIDNotify>();
//***********READER DATA*******************************************************************
                while (IBuffer.position() < IBuffer.capacity())
                {
                  switch (status)
                  {
                    case -1:
                    {
                     try
                     { 
                       pos = IBuffer.position();
                       getShortAVP((short) 0);
                       exit = true;
                       err = "kill";
                       status = -1;
                    
                     }
                     catch(CAENRFIDException ex)
                     {
                      IBuffer.position(pos);
                      status = 0; 
                    }
                    break;
                   }
                  case 0:
                  {
                    try
                    {
                      pos = IBuffer.position();
                      length = getShortAVP(AVP_TAGLENGTH);
                    }
                    catch(CAENRFIDException ex)
                    { 
                      status = 6;
                      break;
                    }
                    // A zero tag length means no ID follows: a record with eight zero bytes as its
                    // ID, plus the Source, protocol and type from the previous tag, is added at
                    // once, and the state stays 0.
                    if(length == 0)
		            {
				      ID = new byte[8];
				      for(int w = 0; w < 8; w++)	ID[w] = 0;				
                      try
					   {
					    CAENRFIDNotify Notify = new CAENRFIDNotify(ID,Source,length,proto,type) ;
				        NData.add(Notify);
					    status = 0;   
					   }
					   catch(CAENRFIDException ex)
					   {
					     // This five-argument constructor can throw CAENRFIDException; parsing
					     // then moves to the status state.
					     status = 6;
					   }	 
		              }
		      	  else status = 1;
                    
                    break;
                  }
                  case 1:
                  {
                    try
                    {
                      pos = IBuffer.position();
                      short tagtype = getShortAVP(AVP_TAGTYPE);
                         
                      switch(tagtype)
                      {
				          case PROTO_EPCC1G1:proto = CAENRFIDProtocol.CAENRFID_EPC_C1G1;break;
					      case PROTO_EPCC1G2:proto = CAENRFIDProtocol.CAENRFID_EPC_C1G2;break;
						  case PROTO_EPC119:proto = CAENRFIDProtocol.CAENRFID_EPC119;break;
						  case PROTO_ISO180006B:proto = CAENRFIDProtocol.CAENRFID_ISO18000_6b;break; 
						  case PROTO_ISO180006A:proto = CAENRFIDProtocol.CAENRFID_ISO18000_6a;break;
						  case PROTO_MULTI:proto = CAENRFIDProtocol.CAENRFID_MULTYPROTOCOL;break;  
					  }
                    }
                    catch(CAENRFIDException ex)
                    {
                      status = 0;
                      break;
                    }
                    status = 2;
                    break;
                  }
                  case 2:
                  {
                    try
                    {
                      pos = IBuffer.position();
                      ID = getDataAVP(AVP_TAGID,length);
                    }
                    catch(CAENRFIDException ex)
                    {
                      status = 0;
                      break;
                    }
                    status = 3;
                    break;
                  }
                  case 3:
                  {
                    int EvtType;   
                    try
                    {
                      pos = IBuffer.position();
                      EvtType = getIntAVP(AVP_EVENTTYPE);
                  
                      switch(EvtType)
				      {
					    case 1:type = CAENRFIDTagEventType.TAG_GLIMPSED;break;
					    case 3:type = CAENRFIDTagEventType.TAG_OBSERVED;break;
					    case 4:type = CAENRFIDTagEventType.TAG_LOST;break; 
				      }
                     
                    }
                    catch(CAENRFIDException ex)
                    {
                      status = 0;
                      break;
                    }
                      
                    status = 4;
                    break;
                  }
                  case 4:
                  {
		           try 
                   {
		             pos = IBuffer.position();
		   	         Source = getStringAVP(AVP_SOURCE_NAME,MAX_CHAR_DESCRIPTION);
		             status = 5;
		             // The break inside the try ends the case, so control never falls through into
		             // case 5 from here.
		             break;
		           }
		            catch(CAENRFIDException ex)
		           {
		               status = 0;
		               break;
		           }
                  }   
			      case 5:
                  {
	               try
				   {
				    pos = IBuffer.position();
				    // In this layout the timestamp closes each tag, so the record is added only
				    // after it has been read.
				    getDataAVP(AVP_TIMESTAMP,8);
				    CAENRFIDNotify Notify = new CAENRFIDNotify(ID,Source,length,proto,type) ;
				    NData.add(Notify);
				    status = 0;
				   }
				   catch(CAENRFIDException ex)
				   {
				      IBuffer.position(pos);
				      // Restored so state 6 reads this AVP as the result; fields already read for
				      // this tag are dropped.
				      status = 6;
			       }	       
			       break;
				  }
                  
                  case 6:
		          {
		            // status stays 6, so every remaining AVP is read as a result.
		            err = getAVPStatus();
                   break;
				  }
                  }
			  }

//***********************************************************************************************
                if (err.equals("Status_OK"))
                { 
                  CAENRFIDEvent evt = new CAENRFIDEvent(NData);
                  fireCAENRFIDEvent(evt);
                }
              }
            }
            try
            {
              // Closes the accepted socket however the connection ended, then the outer loop
              // checks the flag and accepts the next reader.
              socket.close();
            }
            catch (IOException e)
            {
            }
          }
        }  

        /**
         * The server keeps its own list, separate from the outer one; the outer constructor adds
         * the forwarding listener here.
         */
        public void addCAENRFIDEventListener(CAENRFIDEventListener listener)
        {
            listenerList.add(CAENRFIDEventListener.class, listener);
        }
        
        public void removeCAENRFIDEventListener(CAENRFIDEventListener listener)
        {
            listenerList.remove(CAENRFIDEventListener.class, listener);
        }
        
        /**
         * Runs on the server thread and walks the class and listener pairs the same way as the
         * outer method.
         */
        private void fireCAENRFIDEvent(CAENRFIDEvent evt)
        {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
          if (listeners[i] == CAENRFIDEventListener.class)
           ((CAENRFIDEventListener) listeners[i + 1]).CAENRFIDTagNotify(evt);
        }
        
        protected EventListenerList listenerList = new EventListenerList();
    }
}
