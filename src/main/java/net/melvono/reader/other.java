/*
 * Shared static settings: the crypto key, set from the package name, the server base URL, and the
 * book base folder, which getSDCardDir creates if missing.
 */
package net.melvono.reader;

import android.app.Activity;

import java.io.File;

public class  other extends Activity {
	 public static String masterpassword;
	 public static String serverURL = "http://203.0.113.10/";
  	
  	public static String getSDCardDir()
  	{
  	     String strFolder ="/sdcard/5iReader/";

  	     File folder = new File(strFolder);
  	    if(!folder.exists()){
  	    folder.mkdir();   
         }  
        
  	    return strFolder;
  	}

}
