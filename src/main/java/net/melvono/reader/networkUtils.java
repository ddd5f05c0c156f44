/*
 * Static helpers for network checks, HTTP text fetches and chapter files under the folder from
 * other.getSDCardDir(). Chapters live at base/BookID/TopicID.txt: DownFileFromNetwork writes them,
 * encrypting when asked, and readLocalFile reads them back. Both resolve the path canonically and
 * refuse one outside the base folder. getTextFromURL returns a whole response as one string, and
 * getTextFromURLInThread runs it on a separate thread for UI-thread callers. Each reader joins
 * lines with no separator, so returned text has no line breaks.
 */
package net.melvono.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class networkUtils {
	final static String tag="wzk";
	/**
	 * True only when an active network exists, reports connected and is in the CONNECTED state; no
	 * service, no active network or any exception gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {    	
           try{
            Log.v(tag,"isNetworkAvailable 1");
               ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
               if (connManager != null)
               {
              	Log.v(tag,"isNetworkAvailable not null");
                   NetworkInfo activeNetInfo   = connManager.getActiveNetworkInfo();          

                   if(activeNetInfo == null)
                   { 
                	   Log.v(tag,"NetworkInfo is null");
                       return false;
                   }else{
                      Log.v(tag,"NetworkInfo not null");
                   }

                   if ((activeNetInfo != null) && activeNetInfo.isConnected())
                   {
                   	Log.v(tag,"isNetworkAvailable33"); 
                      if(activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
                      {
                        	Log.v(tag,"isNetworkAvailable44");
                           return true ;
                       }
                   }
               }
           } catch (Exception e) {
           	Log.v(tag,e.toString());
           }                   
           return false;
   }
	
	   /**
	    * Returns null when the path lies outside the base folder or the file cannot be opened;
	    * otherwise the lines joined without separators, or an empty string for an empty file.
	    */
	   public static String readLocalFile(String BookID,String TopicID)
	   {
       	   String fn=other.getSDCardDir()+BookID+"/"+TopicID+".txt";
           StringBuilder sb = new StringBuilder();
		   String s = null;
		   if (!isInsideBase(fn)) {
			   return s;
		   }
		   BufferedReader buf = null;
		try {
			buf = new BufferedReader(new FileReader(fn));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return s;
		}
		       try {
			s = buf.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		  while (s != null) {
 			  sb.append(s);
 			  
			// An I/O error mid-read ends the loop, so the lines read so far are returned.
			try {
				s = buf.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				s = null;
			}
		}
		try {
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		   s= sb.toString();
 		   
 		   return s;
       	   
	   }
	   
	   /**
	    * Same reading as readLocalFile, but for any path and with no base-folder check.
	    */
	   public static String readFile(String fn)
	   {
           StringBuilder sb = new StringBuilder();
		   String s = null;
		   BufferedReader buf = null;
		try {
			buf = new BufferedReader(new FileReader(fn));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return s;
		}
		       try {
			s = buf.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		  while (s != null) {
 			  sb.append(s);
 			  
			try {
				s = buf.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				s = null;
			}
		}
		try {
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		   s= sb.toString();
 		   
 		   return s;
       	   
	   }
	   
	  /**
	   * Returns false for a URL that is not http or https, a path resolving outside the base
	   * folder, or a failed write; connection and read errors are thrown to the caller. The body
	   * is read in full before the path is checked.
	   */
	  public static boolean DownFileFromNetwork(String strPath,String BookID,String TopicID,String JiaMi) throws Exception {
		   
		   if (URLUtil.isNetworkUrl(strPath)) {
		    	Log.v(tag,"11");
		    	Log.v(tag,strPath);
            StringBuilder sb = new StringBuilder();
			URL url = new URL(strPath);
	    	Log.v(tag,"112");
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection(); 
	    	Log.v(tag,"113");
			BufferedReader buffer = new BufferedReader( 
			    new InputStreamReader(urlConn.getInputStream()));
	    	Log.v(tag,"114");
			String line;
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
			buffer.close();
			Log.v(tag,"12");
			
			String fn=other.getSDCardDir()+BookID+"/"+TopicID+".txt";
			// Both the book folder and the file are checked, so an ID containing ../ that resolves
			// elsewhere is rejected before anything is created.
			if (!isInsideBase(other.getSDCardDir()+BookID) || !isInsideBase(fn)) {
				Log.v(tag,"wrong path");
				return false;
			}
            File  bookDir = new File(other.getSDCardDir()+BookID+"/");
		    
             if(!bookDir.exists()){  
               	Log.v(tag,"dir does not exist");
     		    bookDir.mkdir(); 
            	Log.v(tag,"dir created");
		     }else{
		    	 Log.v(tag,"dir exist");
		     }
	    	
			try {
				FileWriter fw = new FileWriter(fn);
				String content;
				// JiaMi "0" stores the text encrypted with masterpassword; any other value stores
				// it as received.
				if ("0".equals(JiaMi))
				{
	                content = SimpleCrypto.encrypt(other.masterpassword,sb.toString());
				}else{
					content=sb.toString();
				}
				fw.write(content);
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file so a later existence check does not take it for a
				// cached chapter.
				new File(fn).delete();
				return false;
			}
	    	Log.v(tag,"finish");				
		   }else{
		    	Log.v(tag,"wrong url");
			   return false;
		   }
	    	
		    return true;
		  }
	  
	  /**
	   * Canonical paths resolve .. segments and symbolic links before comparing; the trailing
	   * separator stops a sibling folder whose name starts with the base name from matching. Any
	   * I/O error counts as outside.
	   */
	  private static boolean isInsideBase(String path)
	  {
		  try {
			  String base = new File(other.getSDCardDir()).getCanonicalPath() + File.separator;
			  return new File(path).getCanonicalPath().startsWith(base);
		  } catch (IOException e) {
			  return false;
		  }
	  }
	  
	  /**
	   * Whole response with lines joined, or null on any error.
	   */
	  public static String getTextFromURL(String strURL)
	  {
		 
		  Log.v(tag,"getTextFromURL.URL=:" + strURL);	     
		  Log.v(tag,strURL);
			   String returnStr=null;
			  try {
		            StringBuilder sb = new StringBuilder();
					URL url = new URL(strURL);
					HttpURLConnection urlConn = (HttpURLConnection)url.openConnection(); 
					BufferedReader buffer = new BufferedReader( 
					    new InputStreamReader(urlConn.getInputStream()));
					String line;
					while ((line = buffer.readLine()) != null) {
						sb.append(line);
					}
					buffer.close();
					returnStr=sb.toString();
			    }catch (Exception e) {
			    
			      Log.v(tag,"catch err msg:"+ e.getMessage());
			      e.printStackTrace();
			      
			    }				 
				return returnStr;

}

	  // 新系统不允许在主线程上联网: 在工作线程上取文本, 等它取完
	  public static String getTextFromURLInThread(final String strURL)
	  {
		  // A one-element array lets the anonymous thread hand back its result, since it can only
		  // capture final locals.
		  final String[] result = new String[1];
		  Thread thread = new Thread() {
			  public void run() {
				  result[0] = getTextFromURL(strURL);
			  }
		  };
		  thread.start();
		  try {
			  // Blocks the caller until the fetch ends; if interrupted, returns whatever result
			  // holds, possibly null.
			  thread.join();
		  } catch (InterruptedException e) {
			  e.printStackTrace();
		  }
		  return result[0];
	  }
}
