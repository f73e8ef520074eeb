/*
 * Runs shell commands through one long-lived shell process, by default a root shell, and reports
 * whether root access works. StartRootShell starts the process on demand. It gives up if the
 * process dies within a few milliseconds or writes to stderr, and for "su" it confirms uid=0 by
 * running id. exec calls StartRootShell and then Execute, which writes each command followed by an
 * echo of an end marker and polls stdout and stderr until the marker appears or the timeout
 * passes. The root status and its timestamp are static, so all instances share one result, and an
 * Error lasts only ten seconds.
 */
package com.Elvazo.Inteks.org;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class su
{
    public enum r00t
    {
        OK, NotChecked, Error;
    };

    /**
     * Shared by every su instance and written through setRootCheckResult, which also stamps
     * _r00tTimeStamp; getRootCheckResult resets an expired Error here too.
     */
    public static r00t _rootAccess = r00t.NotChecked;
    public static long _r00tTimeStamp = 0;
    private Process process;
    private DataOutputStream outStream;
    private DataInputStream  osRes;
    private DataInputStream  esRes;
    /**
     * Command that starts the process; when it equals "su" in any case, StartRootShell also checks
     * for uid=0.
     */
    private String _shell;

    // how often a command needed a given number of polling rounds until its output was complete
    public static Hashtable<Integer,Integer> results = new Hashtable<Integer,Integer>();

    public su(String shell){
    	_shell = shell;
    }
    
    /**
     * Value and filename go into the shell line unquoted, so spaces and shell metacharacters in
     * them are interpreted by the shell; only exceptions are logged, and the returned suRes is
     * ignored.
     */
    public void Echo(String value,String filename){
    	try
    	{
    		myLogger.LogInfo("echo " + value + " > " + filename);
    		this.exec("echo " + value + " > " + filename);
    	}
    	catch (Exception e){
    		myLogger.LogErr("'echo " + value + " > " + filename + "' failed");
    	}
    }
    
    /**
     * Copies only bytes that are already buffered, so it never blocks waiting for output; each
     * byte is appended as one char, and an exception ends the copy with what was read so far.
     */
    private static void checkStream(DataInputStream osRes,StringBuffer buf){
    	try{
	        while (osRes.available() > 0){
	    	      int ch = osRes.read();
	    	      if (ch < 0) {  
	    	    	  break;
	    	      }
	    	      buf.append((char)ch);
	        	}
    		}
    	    catch (Exception e){
    	    }
    }

    
    public r00t StartRootShell()
    {
    	// An Error under ten seconds old is returned at once, without starting a new process.
    	if (rootAccessErr()) {
    		return getRootCheckResult();
    	}
    	
    	// While the process is still running nothing is rechecked, and the cached status is
    	// returned as it is.
    	if (!processRunning()){
	        ProcessBuilder processBuilder = new ProcessBuilder(_shell);
	        try
			{
				process = processBuilder.start();
			}
	        catch (IOException e)
			{
	        	myLogger.LogErr("Start su Process:" + e.getMessage());
			}
			if (process == null){
				setRootCheckResult(r00t.Error);
				return getRootCheckResult();
			}

			// What the new process has written to stderr by now, together with whether it is alive
			// after a 5 ms pause, decides between Error and OK.
			esRes = new DataInputStream(process.getErrorStream());
			StringBuffer ErrResult = new StringBuffer();
			
			checkStream(esRes,ErrResult);
			Thread.yield();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
	      
			if (!processRunning()){
				setRootCheckResult(r00t.Error);
				return getRootCheckResult();
			}

			// OK must be set before Execute runs id, because Execute answers "noroot" unless the
			// status is OK.
			setRootCheckResult(r00t.OK);
	        if (ErrResult.length() > 0)
			{
	        	myLogger.LogErr( ErrResult.toString() );
	        	setRootCheckResult(r00t.Error);
	        }
	        else
	        {
				outStream = new DataOutputStream(process.getOutputStream());
			 	osRes = new DataInputStream(process.getInputStream());

			 	if (_shell.equalsIgnoreCase("su")){
				 	// Polls with 10 ms sleeps for up to 30 seconds; output without "uid=0",
				 	// including the empty result after a timeout, turns the status into Error.
				 	suRes uid = this.Execute("id", 10, 30L);
				 	if (uid.Result.toLowerCase().contains("uid=0") != true )
					{
			            	setRootCheckResult(r00t.Error);
					}
			 	}
	        }
		}
		
		return getRootCheckResult();
	}

    void setRootCheckResult(r00t value){
    	_rootAccess = value;
    	_r00tTimeStamp = new java.util.Date().getTime();
    }
    r00t getRootCheckResult(){
    	long jetzt = new java.util.Date().getTime();
    	
    	// Example: an Error stamped at 1000 ms is still returned at 11000 ms, but it becomes
    	// NotChecked at 11001 ms.
    	if ((_rootAccess == r00t.Error) && (jetzt - _r00tTimeStamp > 10*1000)){
    		_rootAccess = r00t.NotChecked;
    	}
    	
    	return _rootAccess;
    }
    
    /** Ends this shell; destroy also closes its streams */
    public void close(){
    	if (process != null)
    		process.destroy();
    	// With the field cleared, processRunning is false, so the next StartRootShell starts a
    	// fresh process; the shared root status is left unchanged.
    	process = null;
    }

    public boolean rootAccessOK(){
    	return getRootCheckResult() == r00t.OK;
    }
    public boolean rootAccessErr(){
    	return getRootCheckResult() == r00t.Error;
    }

	/**
	 * 
	 * @return true wenn der prozess noch läuft.
	 */
    boolean processRunning(){
    	return processRunning(process);
    }
    boolean processRunning( Process proc){
    	boolean status = false;
    	if (proc != null){
	    	try
			{
	        	// exitValue returns only for a finished process and throws otherwise.
	        	proc.exitValue();
			}
			catch (Exception e)
			{
				status = true; //noch nicht vorbei = läuft noch
			}
    	}
    	
    	return status;
    }
    
    /**
     * Removes trailing whitespace only and keeps leading whitespace: for "  ab \n", trim gives
     * "ab", found at position 2, so the result is "  ab".
     */
    public static String rTrim( String Source )
    {
    	String tmp = Source.trim();
        int l = tmp.length();
        String result = "";
        
        if ( (l == 0) || ( Source.length() == tmp.length() ))
        	result = tmp;
        else
        {
        	int pos = Source.indexOf(tmp);
        	if ( pos == 0 )
        		result = tmp;
        	else
        		result = Source.substring(0,pos ) + tmp;
        }

    	return result;
    }

    public suRes exec(String Command)
 	{
 		return this.exec(Command,0,300); // default timeout - 5min
 	}

    /**
     * Lists round counts from 0 to 999 that occurred more than once, as " rounds:times"; with
     * results {0:5, 3:1} it returns " 0:5".
     */
    public static String resultinfo()
	{
		String ret = "";
		for (int i = 0;i < 1000;i++){
			if  (results.containsKey(i)){
				int e = results.get(i);
				if ( e > 1 )
					ret = ret + " " +  i + ":" + e;
			}
		}
		return ret;
	}
 	
 	/**
 	 * Needs status OK and a non-empty command, and relies on the streams that StartRootShell
 	 * opened.
 	 */
 	private suRes Execute(String Command,int sleepMS, long timeoutinSec)
 	{
 		suRes res = new suRes();
 		
        if ( getRootCheckResult() != r00t.OK){
        	res.Error = "noroot";
        	return res;
        }
        
 		if (Command.length() == 0 )
 		{  	
 			myLogger.LogErr("su cmd leer, exit..." ); 
 			return res;
 		}
 		
 		long timeoutMS = timeoutinSec * 1000;
 		
		long commandStartMS = SystemClock.elapsedRealtime();
		long verbrauchteMS = 0;
 		
 		StringBuffer OutResult = new StringBuffer();
 		StringBuffer ErrResult = new StringBuffer();
 		
 		String eoc = null;
 		
 		try
        {
 			eoc = "##end of command##";
 			int resultcount = 0;
            // The marker echo follows the command after ";", so it reaches stdout once the command
            // ends, whatever its exit status.
            outStream.writeBytes(Command + ";echo '" + eoc + "'\n");
            outStream.flush();
            while (true){
	          	// Stderr is collected in its own buffer each round, but only the marker on stdout
	          	// ends the loop.
	          	checkStream(osRes,OutResult);
	          	checkStream(esRes,ErrResult);
	          	if (OutResult.indexOf(eoc) >= 0 ) {
		          	// resultcount is the number of rounds that passed without the marker, so a
		          	// command answered in the first round counts under key 0.
		          	if (results.containsKey(resultcount)){
		          		Integer rs = results.get(resultcount);
		          		rs++;
		          		results.put(resultcount,rs);
		          	}
		          	else{
		          		results.put(resultcount,1);
		          	}
	          		break; //bingo!
	          	}
	          	resultcount++;
	          	
	          	Thread.yield();
	          	
		  		// Sleeps sleepMS milliseconds plus 100000 ns; with the default sleepMS of 0, each
		  		// round waits about 0.1 ms.
		  		Thread.sleep(sleepMS,100000);

		  		verbrauchteMS = SystemClock.elapsedRealtime() - commandStartMS;
		  		// Example: the default 300 s gives timeoutMS 300000, and once that much real time
		  		// has passed the loop stops without the marker.
		  		if ( verbrauchteMS >= timeoutMS )
		  			break;
	          }
          
        } 
        catch (Exception e)
        {
            String msg = e.getMessage();
            myLogger.LogErr( "su error on '" + Command + "' :" + msg ); 
            res.Error = msg;
            res.Result = "";
            // Any write or read failure resets the status to NotChecked and returns the message as
            // Error with empty output.
            setRootCheckResult(r00t.NotChecked);
            return res;
        } 
        
        // verbrauchteMS is updated only after a round without the marker, so for a positive
        // timeout it stays below the limit when the marker was found.
        if ( verbrauchteMS < timeoutMS){
        	// Removing the marker leaves its newline behind, and rTrim drops it along with any
        	// other trailing whitespace.
        	res.Result = rTrim(OutResult.toString().replace(eoc,""));
        	res.Error = ErrResult.toString().trim();
	  	}else{
	 		//job unter shell beenden!!!!
	 		myLogger.LogErr("su hat zu lange gebraucht. alte konsole beenden." );
	 		// On timeout the shell is killed, so output still pending from the unfinished command
	 		// cannot come before the next command's marker; Result and Error stay empty.
	 		process.destroy();
	 		process = null;
	        setRootCheckResult(r00t.NotChecked);
	  	}
        
 	  	return res;
 	}
 	
 	public suRes exec(String Command,int sleepMS, long timeoutinSec)
 	{
 		suRes res;
 		// The shell is started or reused first; on failure the returned suRes carries only an
 		// Error text.
 		if (StartRootShell() != r00t.OK)
 		{
 			myLogger.LogErr("cant start 'su'");
 			res = new suRes();
 			res.Error = "cant start 'su'";
 			return res;
 		}
 		
 		res = Execute(Command,sleepMS,timeoutinSec);
 		
 		return res;
 	}

}
