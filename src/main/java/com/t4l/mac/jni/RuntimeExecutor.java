package com.t4l.mac.jni;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.LinkedList;

/**
 * Class to execute a command natively and interact with that system.
 * 
 */
public class RuntimeExecutor{
	private static boolean isValid = true;
	static {
		try {
			System.loadLibrary("RuntimeExecutor");
		} catch (Throwable t) {
			ErrorManager.println(t);
			isValid = false;
		}
	}

	// only created by T4LProcess, so the native callbacks always reach
	// the process that started the command
    private RuntimeExecutor (T4LProcess process) {
    	this.process = process;
    }
    
    private T4LProcess process;
    
    /**
     * The static method for requesting execution.
     * @param command The command to execute.
     * @param args    The arguments to that command. 
     * 
     * @return a {@link Process}-workalike, or null if the native library is unavailable
     */
    public static T4LProcess execute(String command, String[] args){
    	// Returns null without the library, so callers must check before use. executeSynchronously
    	// skips this check.
    	if (isValid) {
    		return new T4LProcess(command, args);
    	} else
    		return null;
    }
    
    /**
     * Executes the command and collects its whole output.
     * @param command The command to execute.
     * @param args    The arguments to that command.
     * 
     * @return the output of the command, one newline-terminated line per line read
     */
    public static String executeSynchronously(String command, String[] args){
    	StringBuilder processResult = new StringBuilder("");
    	Process process = new T4LProcess(command, args);
    	InputStream in = process.getInputStream();
    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	try
    	{
    		String s = br.readLine ();
    		while (s != null)
    		{
    			// Every line gets "\n", including the last one, and "\r\n" endings are normalized.
    			// Output is empty if the command prints nothing.
    			processResult.append(s + "\n");
    			s = br.readLine ();
    		}
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace ();
    	}
    	return processResult.toString();
    }
    
    /**
     * This class represents the process associated with executed the native command.
     * 
     * It is NOT the process associated with the native code itself.
     * 
     * It is, however, much like a Process, so a separate abstraction layer is not needed here.
     */
    public static class T4LProcess extends Process{
    	
    	private QueuedStringInputStream inputStream;
    	private QueuedStringInputStream errorStream;
    	private boolean allDone = false;
    	
    	public T4LProcess(final String command, final String[] args){
    		this.inputStream = new QueuedStringInputStream();
    		this.errorStream = new QueuedStringInputStream();
    		
			// The native call blocks until the command finishes, so it runs on its own thread. Its
			// output reaches the streams through the callbacks below.
			Runnable executrix = new Runnable(){
        		public void run(){
        			try{
        				RuntimeExecutor executor = new RuntimeExecutor(T4LProcess.this);
        				executor.executeNative(command, args);
        			}
        			catch(Exception e){
        				String message = e.getLocalizedMessage();
        				if (message != null && message.contains("launch path not accessible"))
        					ErrorManager.printOnce("You must supply the entire path to the executable: " +  command);
        				ErrorManager.println(e);
        			}
        			finally{
        				// Runs even when the native call throws, so readers and waitFor are always
        				// released.
        				inputStream.setIsDone(true);
        				errorStream.setIsDone(true);
        				allDone = true;
        			}
        		}
        	};
        	Thread t = new Thread(executrix, "RuntimeExecutor task");
        	t.start();
		}

		/**
		 * Not supported; always returns null.
		 */
		@Override
		public OutputStream getOutputStream(){
			return null;
		}

		/**
		 * Access the stream of the command's standard output.
		 */
		@Override
		public InputStream getInputStream(){
			return inputStream;
		}

		/**
		 * Access the input stream for the error output. 
		 */
		@Override
		public InputStream getErrorStream(){
			return errorStream;
		}

		/**
		 * Wait, nicely, for the entire process to finish. 
		 */
		@Override
		public int waitFor() throws InterruptedException{
			// Polls every 100 ms and always returns 0, because no exit status is collected.
			while(!allDone){
				Thread.sleep(100);
			}
			return 0;
		}

		/**
		 * Not implemented; always returns 0.
		 */
		@Override
		public int exitValue(){
			return 0;
		}

		/**
		 * Not implemented; does nothing.
		 */
		@Override
		public void destroy(){
		}
    }
    
    /**
     * The callback from native code for the command's standard output.
     * 
     * @param input
     */
    public void updateInputCallback(String input){
    	// Called from the native thread; queueString locks the queue, so reads and writes do not
    	// interleave.
    	process.inputStream.queueString(input);
    }
    
    /**
     * The callback from native code for the command's error output.
     * @param error
     */
    public void updateErrorCallback(String error){
    	process.errorStream.queueString(error);
    }
    
    /**
     * The call to the native code.
     * @param command
     * @param args
     * @return the result of the native call
     */
    private native String executeNative(String command, String[] args);

    /**
     * This is the class that represents the data buffer for use in the Java world
     */
    public static class QueuedStringInputStream extends InputStream{
    
		/**
		 * Written by the executing thread and read by the reading thread without a lock.
		 */
		private volatile boolean isDone=false;
    	private LinkedList<String> stringQueue = new LinkedList<String>();
    	private StringReader stringReader;
    	
    	/**
    	 * Get a character from the current input queue.
    	 */
		@Override
		public int read()throws IOException{
			// A new queued string is fetched only after the previous one has been fully read, so
			// the strings come out in order with nothing between them.
			if(stringReader==null){
				String nextString=null;
				synchronized (stringQueue){
					nextString = stringQueue.poll();
				}
				// Polls every 100 ms until a string arrives or the process is done. A read
				// therefore blocks until one of those happens.
				while(!isDone&&nextString==null){
					synchronized (stringQueue){
						nextString = stringQueue.poll();
					}
					try{
						Thread.sleep(100);
					}
					catch(Throwable t){
						// ignored
					}
				}
				if(nextString==null){
					synchronized (stringQueue){
						nextString = stringQueue.poll();
					}
				}
				if(nextString!=null){
					stringReader=new StringReader(nextString);
				}
			}
			if(stringReader!=null){
				int readChar = stringReader.read();
				if(readChar>=0){
					return readChar;
				}
				else{
					// An empty or finished chunk moves on to the next queued string, so -1 is
					// returned only once the process is done and the queue is empty.
					stringReader=null;
					return read();
				}
			}
			return -1;
		}

		/**
		 * Reads no further than the end of the current string, so a reader gets each chunk of
		 * output as soon as it is queued instead of once a whole buffer is filled.
		 */
		@Override
		public int read(byte[] b, int off, int len)throws IOException{
			if(len==0){
				return 0;
			}
			int readChar = read();
			if(readChar<0){
				return -1;
			}
			b[off]=(byte)readChar;
			int n=1;
			while(n<len && (readChar=stringReader.read())>=0){
				b[off+n++]=(byte)readChar;
			}
			return n;
		}

		/**
		 * Add the current string as part of the input queue.
		 * 
		 * @param stringToQueue the given string
		 */
        public void queueString(String stringToQueue){
            synchronized (stringQueue){
                stringQueue.add( stringToQueue );
            }
        }
        
		/**
		 * Set whether or not the reading process is completely done
		 * 
		 * @param isDone
		 */
        public void setIsDone(boolean isDone){
            this.isDone=isDone;
        }
    }
    
    public static void main (String[] args){
        if (args.length==0)
        {
            System.out.println ("Usage: \njava RuntimeExecutor command [args ...]");
            System.exit (1);
        }
        String command = args[0];
        String[] nativeArgs = new String[args.length-1];
        for( int i =1; i <args.length;i++){
            nativeArgs[i-1]=args[i];
        }
        
        Process process = RuntimeExecutor.execute(command, nativeArgs);
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        try
        {
            String s = br.readLine ();
            while (s != null)
            {
                System.out.println ("from in: " + s);
                s = br.readLine ();
            }
            System.out.println ("MADE IT!");
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace ();
        }
        
        
    }
}
