package net.dx.captiveportal.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class ZShellUtil {
	
	final String TAG = "ZShellUtil";
	/******************** class vars *******************/
	private Process process = null;
	private OutputStream stdin = null;
	private InputStream stdout = null;
	private BufferedReader reader = null;
	
	private boolean needsRoot = false;
	private boolean gainedRoot = false;
	
	//marks the end of a command's output with a fresh random uuid
	private class ExecHelper{
		String suffix;
		String uuid;
		
		String getSuffix(){
			uuid = UUID.randomUUID().toString();
			// The sentinel echo follows the command, so the end of its output is known; a
			// fresh uuid per call keeps an older marker from ending the read early.
			suffix = "; echo " + uuid + "\n";
			return suffix;
		};
		
		// The sentinel may end a line of output that has no trailing newline.
		boolean matchUuid( String line ){
			return line.endsWith(uuid);
		}
	}
	
	private ExecHelper helper = new ExecHelper();
	
	public static class ShellResult{
		public ShellResult(){}
		public boolean started = false;
		public String output = "";
		public int exitCode = -1;
	}
	
	//standard constructor
	public ZShellUtil( boolean root ){
		needsRoot = root;
	}
	
	public boolean isRunning(){
		return process != null;
	}
	
	/******************* shell handling **********************/
	private void initProcess() throws Exception{
		
		if( process == null ){
			Log.i(TAG, "shell start...");
			String cmd = "sh";
			if( needsRoot ){
				cmd = "su";
			}
			
			process = Runtime.getRuntime().exec(cmd);
			stdin = process.getOutputStream();
         	stdout = process.getInputStream();
         	reader = new BufferedReader(new InputStreamReader(stdout));
            
            stdin.write( ("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n").getBytes() );
		}
		
		// The id probe runs on every call, so root status is rechecked for each command, not only
		// at shell start.
		gainedRoot = false;
		stdin.write( ("id"+helper.getSuffix()).getBytes() );
		stdin.flush();
		for(;;){
			String line = reader.readLine();
			// A null line means the shell closed its output, which also ends the read.
			if (line == null || helper.matchUuid(line)) {
				break;
			}
			
			if (line.startsWith("uid=0(root)")) {
				gainedRoot = true;
			}
		}
		                
		Log.i(TAG, "hasRoot = " + gainedRoot );
	}
	
	public boolean hasRoot(){
		if( needsRoot && (process == null) ){
			requestRoot();
		}
		return gainedRoot;
	}
	
	public boolean requestRoot(){
		if( needsRoot ){
			Log.i(TAG, "requestRoot");
			try{
				initProcess();
			}catch(Exception e){
				if( process != null ) process.destroy();
				process = null;
			}
			
			// A shell that failed to gain root is closed.
			if( !gainedRoot ){
				quit();
			}
		}
	
		return gainedRoot;
	}
	
	public synchronized ShellResult execute( String command ){
		ShellResult ret = new ShellResult();

		
		try{
			initProcess();
			
			// Runs the command if root was gained, or if root was never needed; a shell that needs
			// root but lacks it is refused.
			if( gainedRoot || (gainedRoot == needsRoot) ){
	            Log.i(TAG, "executing -> " + command);
	            
	            String line;
	            StringBuilder sb = new StringBuilder();
	            // Only stdout is collected; stderr is never read.
	            // The command's own status is kept before the sentinel's echo replaces $?; on its own
	            // line, so a command that ends in & or a comment still reaches it.
	            stdin.write( (command+"\nZSHELL_STATUS=$?"+helper.getSuffix()).getBytes() );
	            stdin.flush();
	            for(;;){
					line = reader.readLine();
					if (line == null || helper.matchUuid(line)) {
						// Output with no trailing newline ends on the sentinel's line.
						if (line != null) sb.append(line, 0, line.length() - helper.uuid.length());
						break;
					}
					Log.i(TAG,line);
					sb.append(line);
					sb.append('\n');
				}
	            
	            stdin.write( ("echo $ZSHELL_STATUS"+helper.getSuffix()).getBytes() );
	            stdin.flush();
	            for(;;){
					line = reader.readLine();
					if (line == null || helper.matchUuid(line)) {
						break;
					}
					ret.exitCode = Integer.parseInt(line);
				}
	            ret.started = true;
	            ret.output = sb.toString();
	        }else{
	        	Log.e(TAG,"no permission for -> " + command );
	        }
	        
        }catch (Exception e1){
        	// The broken shell is stopped and dropped, so the next call starts a new one.
        	if( process != null ) process.destroy();
        	process = null;
        }
		return ret;
	}
	
	public synchronized void quit(){
		try{
			if( process != null ){
				stdin.write("exit\n".getBytes());
				stdin.close();
	         	stdout.close();
	         	process.waitFor();
	         	Log.i(TAG, "shell quit.");
			}
		}catch( Exception e ){
		}
		process = null;
	}
}
