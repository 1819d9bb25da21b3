/*
 * Talks to a logging device over TCP. Each operation sends a one-byte command code, usually waits
 * for an OK byte (250), then sends little-endian arguments and reads the reply. A constructor must
 * open the socket and log in with a 16-bit flexible code and a fixed-size password before any
 * other call. Every later command shares the instance's streams, so one must finish before the
 * next starts. saveLogToStream downloads the stored log as full flash pages in groups of ten, then
 * the unpaged tail, into a caller stream that it closes. Static helpers post text log lines to a
 * SOAP web service and convert fixed 48-byte records to CSV.
 */
package bsocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import nexoepbuffer.MainFrame;

import webservicesclasslibraries.WsImportWebService;
import webservicesclasslibraries.WsImportWebServiceSoap;

public class BSocket {
	/**
	 * Null until Connect opens it; the constructors close it again when connecting or logging in
	 * fails.
	 */
	protected Socket socket=null;
	protected InputStream is;
	protected OutputStream os;
	public boolean useProgressDialog;
        /**
         * Used by the three-argument constructor.
         */
        public final static int defaultPort=41355;        
	
	/**
	 * Command codes, each sent as a single byte at the start of a request.
	 */
	static int TKLOG_CMD_GET_PAGES_LENGTH = 11;
	static int TKLOG_CMD_GET_FRAM_LENGTH = 12;
	static int TKLOG_CMD_GET_FLASH_DATA = 13;
	static int TKLOG_CMD_GET_LAST_DATA_AND_DELETE = 14;
	static int TKLOG_CMD_GET_LAST_DATA = 15;
	static int TKLOG_CMD_DELETE_ALL_DATA = 16;
	static int TKLOG_CMD_ADD_USER = 17;
	static int TKLOG_CMD_SET_USER_PASSWD = 18;
	static int TKLOG_CMD_DEL_USER = 19;
	static int TKLOG_CMD_GET_USER = 20;
	
	/**
	 * Acknowledgement byte; waitForOK turns any other reply byte into an exception.
	 */
	static int TKLOG_CMD_OK =  250;
	static int TKLOG_CMD_ERR = 251;

	public static int MAX_USERS=10; 
	/**
	 * Password field sizes: the admin code 0 gets a 20-byte field, any other flexible code a
	 * 10-byte one.
	 */
	public static int MAX_ADMIN_PASSWD_LEN=20;
	public static int MAX_USER_PASSWD_LEN=10;
	public static int ADMIN_CODE=0;
	/**
	 * A flash page of 2048 bytes is read as 2048/64 = 32 blocks of RX_PARTITION_SIZE bytes.
	 */
	public static int BYTES_PER_PAGE= 2*1024;
	static int RX_PARTITION_SIZE=64;
	
        
        
        /**
         * Handshake order: connect, read the first OK, send flexible as 16 bits, send the password
         * field, then read OK. A wrong password shows up as a failed final OK and is reported as
         * an authentication error.
         */
        private void Connect(String host, String passwd,int port,int flexible)  throws Exception {                 
		int i;
		
		int maxPassLen=MAX_USER_PASSWD_LEN;
		if(flexible==ADMIN_CODE)  {
			maxPassLen=MAX_ADMIN_PASSWD_LEN;
		}
		
		// The length is checked before any socket is opened, so a too-long password fails without
		// contacting the device.
		if(passwd.length()>maxPassLen) throw new Exception("La contraseña no puede tener más de "+maxPassLen+" caracteres.");

		socket =new Socket (host, port );
		
		useProgressDialog=true;

		is=socket.getInputStream();
		os=socket.getOutputStream();

		waitForOK();

		sendInt16(flexible);

		// The new array is all zeros, so a shorter password is padded with zero bytes; each char
		// keeps only its low 8 bits.
		byte[] bytePass=new byte[maxPassLen];
		for(i=0; i<passwd.length(); ++i){
			bytePass[i]=(byte)passwd.charAt(i);
		}
		if( i< passwd.length()) bytePass[i]=0;
		
		// Always writes the full 10- or 20-byte field, whatever the password length.
		os.write(bytePass);
		
		try {
		      waitForOK();
		}
		catch (Exception ex){
                      throw new Exception("Error durante autenticación."+
                              "Asegúrese que la contraseña es correcta.");
                }
	}	
	
	/**
	 * Closes a partly opened socket before rethrowing, so a failed connect or login leaves no
	 * connection open.
	 */
	public BSocket(String host, String passwd, int port,int flexible) throws Exception{            
             try {
               Connect(host,passwd,port,flexible);
             }
             catch(Exception e){
                 if(socket!=null)  socket.close();
                 throw e;
             }  
	}

        public void Close(){
            try{
                socket.close();
            }
            catch(Exception e){;}
            
        }

        /**
         * Same as the four-argument constructor, on port 41355.
         */
        public BSocket(String host, String passwd , int flexible) throws Exception{            
             try {
               Connect(host,passwd,defaultPort,flexible);
             }
             catch(Exception e){
                 if(socket!=null)  socket.close();
                 throw e;
             }  
	}
	
	protected void sendOK() throws Exception{
		// intToByte(250) gives the signed byte -6, and write(int) sends its low 8 bits, 0xFA.
		os.write(myCast.intToByte(TKLOG_CMD_OK));
	}
	
	/**
	 * Copies length bytes from offset; getLastData uses it to keep only the filled part of a short
	 * block.
	 */
	protected byte[] subByteArray(byte[] data,int offset, int length){
		byte[] ret=new byte[length];
		for(int i=0; i<length; ++i) ret[i]=data[offset+i];
		return ret;
	}
	
	// Reads until data is full, the stream ends or, with a socket timeout set, no more bytes
	// arrive in time; returns how many bytes data holds.
	protected int readFully(byte[] data,int offset) throws Exception{
		int n;
		try{
			while(offset<data.length && (n=is.read(data,offset,data.length-offset))>0) offset+=n;
		}
		catch(SocketTimeoutException e){;}
		return offset;
	}
	
	protected void sendByte(int i) throws Exception{
		byte [] b=new byte[1];
		// Only the low 8 bits go out, so 300 is sent as 44.
		b[0]=myCast.intToByte(i&0xff);
		os.write(b);
	}	
	
	// little endian
	protected void sendInt16(int i) throws Exception{
		byte [] b=new byte[2];
		// Example: 513 (0x0201) is sent as 01 02; bits above 16 are dropped.
		b[0]=myCast.intToByte(i&0xff);
		b[1]=myCast.intToByte((i>>8)&0xff);
		os.write(b);
	}
	
	// little endian
	protected void sendInt32(int i) throws Exception{
		byte [] b=new byte[4];
		// Example: 70000 (0x11170) is sent as 70 11 01 00.
		b[0]=myCast.intToByte(i&0xff);
		b[1]=myCast.intToByte((i>>8)&0xff);
		b[2]=myCast.intToByte((i>>16)&0xff);
		b[3]=myCast.intToByte((i>>24)&0xff);
		os.write(b);
	}		
	
	/**
	 * Returns 0 only when the next byte is 250; a read error becomes "Error esperando OK", and any
	 * other byte raises "Ok no válido" with its value.
	 */
	protected int waitForOK()throws Exception{
		int ch;
		try{
		ch=is.read();
		}
		catch(Exception e){
			throw new Exception("Error esperando OK");
		}
		
		if(ch==TKLOG_CMD_OK) return 0;
				
		// The cast to byte maps end of stream (-1) to 255 in the message.
		throw new Exception("Ok no válido: "+myCast.byteToInt((byte)ch));
	}
	
	public int getPagesLength() throws Exception{
		// No OK is exchanged for this command; the four-byte count follows the command directly.
		os.write(myCast.intToByte(TKLOG_CMD_GET_PAGES_LENGTH));
		
		byte[] rxbuf=new byte[4];
		
		// The 4 bytes may arrive in more than one read; fewer only if the connection ends.
		if(readFully(rxbuf,0)!=rxbuf.length)   throw new Exception("Error recibiendo información.");

			// Low byte first: bytes 0A 00 00 00 give 10 pages, 00 01 00 00 give 256.
			int ret =  myCast.byteToInt(rxbuf[0]) +
						myCast.byteToInt(rxbuf[1])*256 +
						myCast.byteToInt(rxbuf[2])*65536 + 
						myCast.byteToInt(rxbuf[3])*65536*256;
		System.out.println("getPagesLength:"+ret);			
		return ret;
	}	
	
	/**
	 * Same exchange and little-endian decoding as getPagesLength, with command 12.
	 */
	public int getFRamLength() throws Exception{
		os.write(myCast.intToByte(TKLOG_CMD_GET_FRAM_LENGTH));
		
		byte[] rxbuf=new byte[4];
		
		if(readFully(rxbuf,0)!=rxbuf.length)   throw new Exception("Error recibiendo información.\n");
		
		int ret =  myCast.byteToInt(rxbuf[0]) +
				myCast.byteToInt(rxbuf[1])*256 +
				myCast.byteToInt(rxbuf[2])*65536 + 
				myCast.byteToInt(rxbuf[3])*65536*256;
			
		return ret;
	}	
	
	public int saveLogToFile(String fileName,  boolean  delAfter) throws Exception{
		// Overwrites any existing file; saveLogToStream closes the file stream whether it succeeds
		// or fails.
		return saveLogToStream(new FileOutputStream(fileName,false), delAfter);
	}
	
	/**
	 * Downloads the whole log into memory without deleting it, then writes only lines of at least
	 * 10 characters whose characters 2 to 4 equal flex in decimal; flex 205 keeps a line with
	 * "205" there. A flex that is not three digits long never matches. Returns each kept line's
	 * length plus 2, so a 40-character line adds 42.
	 */
	public int saveLogToFileAndFilter(String fileName, int flex) throws Exception{
            String flexString= String.valueOf(flex);
            ByteArrayOutputStream bout =new ByteArrayOutputStream();
            saveLogToStream(bout,false);                        
            DataInputStream  in= new DataInputStream(new ByteArrayInputStream(bout.toByteArray()));            
            PrintStream out = new PrintStream(new FileOutputStream(fileName,false));                                    
            String s;                        
            int nSize=0;
            while ((s = in.readLine()) != null) {
                if(s.length()<10) continue;
                if(s.substring(2,5).equals(flexString)){                       
                    out.println(s);
                    nSize+=s.length()+2; //caracteres de fin de linea
                }
            }

            in.close();
            bout.close();
            out.close();
  
            return nSize;
	}

        
        public boolean doCapture(){
            return true;
        }
        
        /**
         * Blocks the calling thread; an interrupt is printed and ends the wait early.
         */
        public static void delay(long ms)
        {
          try { Thread.sleep(ms); }
          catch (InterruptedException ex) { System.out.println(ex.toString());}
        }
        

        
        
        /**
         * Builds a new service client for each call and sends the line with index 0 and the year;
         * any exception, including a failed connection, yields false instead of being thrown.
         */
        public static boolean bridgeWebService(String smdrLine,String dbYear){
            boolean bInserted=false;
            int idx;
            WsImportWebService service;
            WsImportWebServiceSoap port;
            try{	
                service = new WsImportWebService();
                port = service.getWsImportWebServiceSoap();
		idx=0;
                bInserted = port.wmxInsertSMDRLineIntoDB(idx, smdrLine ,dbYear);
            }
            catch (Exception ex){
               bInserted=false;
            }
            

            return bInserted;
        }      
    
    
        /**
         * Posts each line of at least 10 characters from a text log to the web service and appends
         * it with "|true" or "|false" to outFileName. A closing line "@ |time|count|accepted|"
         * follows; two lines with one accepted end in "|2|1|". Returns the summed line lengths
         * plus 2 per line.
         */
        public static int saveDataToWebStream(String fileName, String db_year, String outFileName) throws Exception{
            int nSize=0;
            PrintStream out=null;
            DataInputStream  in= null;
            String s="";

            int nCounter=0;
	    int nInserted=0;
            boolean bInserted=false;

        
            // Opened before the try in append mode, so earlier runs' output is kept; with
            // autoflush each println is written at once.
            out = new PrintStream(new FileOutputStream(outFileName,true),true,"UTF-8");
            
            try{
            nCounter=0;
            
            in= new DataInputStream(new FileInputStream(new File(fileName)));
            while ((s = in.readLine()) != null) {
                if(s.length()<10) continue;
                nSize+=s.length()+2; //caracteres de fin de linea  
                nCounter++;
                bInserted=bridgeWebService(s,db_year);
                s+="|"+String.valueOf(bInserted);
                if(bInserted)nInserted++;
                out.println(s);           
                System.out.println(">"+s+"|"+nCounter+"|"+nInserted+"|");                
            }
            s="@ |"+MainFrame.getLogDateTime()+"|"+nCounter+"|"+nInserted+"|";
            out.println(s);        
            in.close();             
            out.close();
            }
            finally{
                if(in!=null) in.close();
                out.close();
            }

            System.out.println(">>stopped|"+nCounter+"|");
            
            return nSize;
	}	
	
	/**
	 * Order matters: the page count comes first, then full pages in requests of ten, any remainder
	 * in one request, then the tail after the last page. With 23 pages: offsets 0 and 10 for 10
	 * pages, offset 20 for 3, then the tail from 23. deleteAfter only changes the tail command.
	 */
	public int saveLogToStream(OutputStream sout, boolean deleteAfter) throws Exception{

	int bytes_read=0;

		try {
		int i=0;			
		int FRAG=10;

		int total_pages=getPagesLength(); //informa total de log
			Thread.sleep(10);
			for( i=0; i<total_pages/FRAG; ++i){					
				bytes_read+=getFlashData(sout,FRAG*i, FRAG);
			}
			// i holds the number of full groups read; times FRAG it is the first page not yet read
			// (2 groups give page 20).
			i*=FRAG;

			if(i<total_pages) {
				bytes_read+=getFlashData(sout, i,total_pages-i);
			}
			bytes_read+=getLastData(sout,total_pages,deleteAfter);

			sout.close();
		}
		catch (Exception ex){
			System.out.println("error:"+ex.getMessage());
			throw ex;
                       
		}
                finally{
                    // The caller's stream is closed on every path, so it cannot be written to
                    // after this returns.
                    sout.close();
                }
		return bytes_read;
	}	
	
	/**
	 * Sends command 15, or 14 to also delete on the device, then the pages already read as a
	 * 32-bit offset, with no OK after it, and returns the tail bytes read.
	 */
	protected int getLastData(OutputStream ostream, int last_num_pages,boolean deleteAfter) throws Exception{
		byte[] data;
		int now_read;
		byte cmd=myCast.intToByte(TKLOG_CMD_GET_LAST_DATA);

		if(deleteAfter) cmd=myCast.intToByte(TKLOG_CMD_GET_LAST_DATA_AND_DELETE);

		os.write(cmd);
		waitForOK();
		
		sendInt32(last_num_pages);

		int bytes_read=0;
		while(true){

			// The device sends tail data in 64-byte blocks; a block shorter than 64 ends the
			// transfer. A block split across reads is completed while its bytes keep arriving.
			data=new byte[RX_PARTITION_SIZE];			
			// The first read of each block waits with no timeout until the device starts sending.
			now_read=is.read(data);
			// A read of zero or end of stream ends the transfer and returns the running count.
			if(now_read<=0)  return bytes_read;
			// The 500 ms limit covers only completing a started block and is cleared afterwards,
			// so the next block's first read waits indefinitely again.
			socket.setSoTimeout(500);
			// readFully resumes at now_read and returns the block's total: 20 bytes then 44 more
			// make a full 64-byte block and the loop goes on; 20 then 10 before a 500 ms silence
			// give 30, which ends the transfer.
			now_read=readFully(data,now_read);
			socket.setSoTimeout(0);
			bytes_read+=now_read;
			// a partial block marks the end of the transfer
			if(now_read<RX_PARTITION_SIZE){
				if(now_read>0) ostream.write(subByteArray(data,0,now_read));
				System.out.println("read: "+bytes_read);	
				return bytes_read;
			}
			else{
				ostream.write(data);
			}
		}
	}
	
	/**
	 * Handshake: command, OK, page count, OK, starting page, then exactly pages*2048 bytes, so 10
	 * pages return 20480.
	 */
	protected int getFlashData(OutputStream ostream, int offset, int pages) throws Exception{
		os.write(myCast.intToByte(TKLOG_CMD_GET_FLASH_DATA));
		
		waitForOK();
		sendInt32(pages);
		waitForOK();
		sendInt32(offset);
		
		int bytes_read=0;
		for(int i=0; i<pages; ++i) {
			// Each 2048-byte page arrives as 32 blocks of 64 bytes; a block cut short by the end of
			// the connection aborts with the page and block index.
			for(int j=0; j<BYTES_PER_PAGE/RX_PARTITION_SIZE; ++j) {
				byte[] data=new byte[RX_PARTITION_SIZE];
				if(readFully(data,0)!=data.length) throw new Exception("Error leyendo "+i+ " "+ j);
				
				bytes_read+=data.length;
				ostream.write(data);
			}
		}
		return bytes_read;
	}	
	
	/**
	 * Sends the slot index as one byte and reads the flexible code low byte first: 39 30 gives
	 * 57+256*48 = 12345.
	 */
	public int getUserFlex (int i) throws Exception{
		os.write(myCast.intToByte(TKLOG_CMD_GET_USER)); 
		waitForOK();
		
		sendByte(i);
		
		byte[] b=new byte[2];
		if(readFully(b,0)!=b.length)  {
			throw new Exception("Error obteniendo flexible "+i);
		}
		return myCast.byteToInt(b[0])+256*myCast.byteToInt(b[1]);
	}	
	
	/**
	 * Uses the same 10-byte zero-padded field as a user login; the device acknowledges the
	 * command, the flex code and the password one after another.
	 */
	public void addUser(int flex,String passwd) throws Exception{
		int i;
		
		if(passwd.length()>MAX_USER_PASSWD_LEN) throw new Exception("La contraseña no puede tener más de "+MAX_USER_PASSWD_LEN+" caracteres.");
				
		byte[] bytePass=new byte[MAX_USER_PASSWD_LEN];
		for (i=0; i<passwd.length(); ++i) bytePass[i]=(byte)passwd.charAt(i);
		
		if(i< passwd.length()) bytePass[i]=0;
		
		os.write(myCast.intToByte(TKLOG_CMD_ADD_USER));
		waitForOK();
		
		sendInt16(flex);
		waitForOK();
		
		os.write(bytePass);

		waitForOK();
		
	}

	public void deleteUser(int i) throws Exception{
		os.write(myCast.intToByte(TKLOG_CMD_DEL_USER)); 
		waitForOK();
		
		// Only the index's low 8 bits are sent.
		sendByte(i);
		
		waitForOK();	
	}
		
	public void deleteAllData() throws Exception{
		os.write(myCast.intToByte(TKLOG_CMD_DELETE_ALL_DATA)); waitForOK();
		// After the device acknowledges command 16, the client sends its own OK as confirmation,
		// and the device's last OK reports completion.
		sendOK();
		
		waitForOK();	
	}	
        
    /**
     * Writes a CSV header, then reads 48-byte records while at least 48 bytes are available. A
     * record ending in CR LF has each run of spaces turned into one comma, so "E  101 " gives
     * "E,101,". Other records are logged and skipped up to the next LF. A remainder under 48 bytes
     * is ignored.
     */
    public static void convertTxtToCSV(String srcFile,String destFile) throws Exception {
            FileInputStream fis= new FileInputStream(new File(srcFile));
            FileOutputStream fos;
            try{
                fos=new FileOutputStream(new File(destFile));
            }
            catch(Exception e){
                fis.close();
                throw e;
            }

            int bytesPerLine=0x30;
            byte[] buf=new byte[bytesPerLine];
            
            int linea=0;
            String header="Tipo,Interno,Lext,Fecha,Hora,Duracion,Numero";
            byte[] bh=new byte[header.length()];
            // Casting each char to byte writes the ASCII header unchanged; CR LF follows, as after
            // each record.
            for (int i=0; i<bh.length; ++i) bh[i]=(byte)header.charAt(i);
            fos.write(bh);
            fos.write(0xD);
            fos.write(0xA);
                    
            try{
                 while(fis.available()>=bytesPerLine ){
                      if(fis.read(buf)!=buf.length) throw new Exception ("Error read!");
                      if(buf[bytesPerLine-1]==0x0A && buf[bytesPerLine-2]==0x0D){
                          byte c;
                          boolean lastWasSpace=false;
                          // each run of spaces becomes a single comma
                          for(int n=0; n<bytesPerLine-2; ++n){
                              c=buf[n];
                                if (lastWasSpace){
                                    if (c!=0x20) fos.write(c);
                                }
                                else{
                                    if(c==0x20) fos.write(',');
                                    else
                                        fos.write(c);
                                }
                                if(c==0x20) lastWasSpace=true;
                                else
                                    lastWasSpace=false;
                          }
                          fos.write(0xD);
                          fos.write(0xA);                          
                          linea++;
                      }
                      else{
                          System.out.println("Error end line "+linea);
                          int c;
                          // Skips just past the next LF so the next 48-byte read starts on a fresh
                          // record; -1 at end of file also stops it.
                          do{ c=fis.read(); }while(c>=0 && c!=0xA);
                      }
                    }
                 
            fis.close();
            fos.close();
            }
            finally{
            fis.close();
            fos.close();
        }
    }
        
        
}
