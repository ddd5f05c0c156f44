/*
 * Shows one chapter of a book full screen. onCreate builds the chapter file path from the BookID
 * and TopicID extras. Offline, it reads an already cached file directly; online, it starts
 * AsyncLoader, which reads the cache or downloads the chapter first. Both paths decrypt the text,
 * render it as HTML in the txt view, hide the progress bar and reveal the scroll view.
 * restoreScroll reapplies the saved offset about half a second later, and Back writes the current
 * offset and pos to shared preferences under the same keys.
 */
package net.melvono.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.File;

public class main extends  Activity implements View.OnClickListener,UpdatePointsNotifier
{
	
		public void msgBox(String sMsg)
		{
		    Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
		}
		
		@Override
	    protected void onDestroy() {
	    	AppConnect.getInstance(this).finalize();
	        super.onDestroy();
	    }

		String BookID = null;
		String fn = null;
	    /**
	     * Full path of the cached chapter, the book folder plus TopicID.txt; set in onCreate
	     * before either load path checks it.
	     */
	    String fileName = null;
		/**
		 * Passed to DownFileFromNetwork, where the value "0" makes the downloaded chapter be
		 * encrypted before it is cached.
		 */
		String JiaMi=null;
		/**
		 * Scroll offset captured when Back is pressed and saved to preferences.
		 */
		int y = 0;
		int pos=0;
		/**
		 * Offset restored after loading; 0 when nothing was saved for this book and chapter.
		 */
		int ySaved=0;
		ScrollView sv=null;
	    /**
	     * Created on the UI thread, so runnables posted to it, even from AsyncLoader's background
	     * thread, run on the UI thread.
	     */
	    Handler handler = new Handler();
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        
	        LinearLayout adlayout = (LinearLayout) findViewById(R.id.AdLinearLayout);
	        new AdView(this, adlayout).DisplayAd(30);
	        // The package name is the key for every SimpleCrypto encrypt and decrypt call, so it
	        // must be set before any chapter is read or downloaded.
	        other.masterpassword=this.getPackageName();
	        
	        
 		    Bundle extras = getIntent().getExtras();
 		    this.BookID = extras.getString("BookID");
            this.fn = extras.getString("TopicID");
			sv =  (ScrollView) findViewById(R.id.ScrollView1);
			// icount and pos are trimmed and pos is parsed as an integer, so both extras must be
			// present and pos must be numeric, or onCreate throws.
			JiaMi = extras.getString("icount").trim();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		   this.setTitle(extras.getString("title"));
		   
		     this.fileName= other.getSDCardDir()+this.BookID+"/"+this.fn+".txt";
           
			 SharedPreferences settings = getSharedPreferences(getPackageName(),MODE_PRIVATE);
			 // The key joins package name, BookID, TopicID and "y", matching the one onKeyDown
			 // writes, so each chapter keeps its own offset.
			 this.ySaved = settings.getInt(getPackageName()+this.BookID+this.fn+"y", 0);
			 this.pos = Integer.valueOf(extras.getString("pos").trim());
			 		    
		    TextView mytxt = (TextView)this.findViewById(R.id.txt);
 			mytxt.setOnClickListener(new FormScroll());	
			
		    // Offline, only an already cached chapter can be shown; otherwise the user is told to
		    // connect and the screen closes.
		    if (!networkUtils.isNetworkAvailable(this)) {
		    	   File  file = new File(this.fileName);
		    	   if(file.exists())
		    	   {
		    		   String ss=networkUtils.readLocalFile(this.BookID,this.fn);
		    		   // If decryption throws, ss keeps the raw file text, which is then rendered
		    		   // as is.
		    		   try {
				            ss = SimpleCrypto.decrypt(other.masterpassword,ss);
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		} 
		    		    TextView txt = (TextView)this.findViewById(R.id.txt);		 
		    		    txt.setText(Html.fromHtml(ss)); 
		    		 	ProgressBar  pb=(ProgressBar)this.findViewById(R.id.progressBar1);
			    	    pb.setVisibility(View.GONE);  	    
		    		     ScrollView  v=(ScrollView)this.findViewById(R.id.ScrollView1);
			    	     v.setVisibility(View.VISIBLE);   		    		
			    	     // The delay gives the text time to lay out before scrolling, since a
			    	     // ScrollView cannot scroll past its content height.
			    	     this.handler.postDelayed(this.restoreScroll, 500);
		    	   }else{
				        this.msgBox("网络测试失败,请确认网络联通后再看本章内容 ~~");  
				        this.finish();
		    	   }
		    }else{
        		AsyncLoader task=new AsyncLoader();
        		task.execute();		        
		    }           
	    }
	    
	    /**
	     * Full display height in pixels, status bar included.
	     */
	    public int getScreenHeight() {
		     DisplayMetrics dm = new DisplayMetrics();
		     getWindowManager().getDefaultDisplay().getMetrics(dm);
		     return dm.heightPixels;		    
	    } 
	    
	    // 点击正文时向下翻一屏
	    class FormScroll implements View.OnClickListener{
			public void onClick(View v) {
				int    contentTop=  getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();//状态栏
				ScrollView sv =  (ScrollView) findViewById(R.id.ScrollView1);
				int y=sv.getScrollY();//向上滚动条n个象素
				// Advances one screen less the content area's top offset and an 80 pixel overlap;
				// e.g. scrollY 0, height 800 and top 25 scroll to 695.
				y=y+ getScreenHeight()-contentTop-80;
				sv.scrollTo(0, y);			    
		  }
		}	 
 
	    /**
	     * Loads the chapter off the UI thread: doInBackground reads the cache or downloads it, and
	     * onPostExecute shows it or closes the screen.
	     */
	    class   AsyncLoader   extends   AsyncTask<String,Void,String>
	    { 	    	
	    	protected   String   doInBackground(String...params) {
	    		String s = null;
	    		   File  file = new File(main.this.fileName);
	    	    if(file.exists())
	    	    {
			        s=networkUtils.readLocalFile(main.this.BookID,main.this.fn);  	        		    	    	
	    	    }else{
				    // No cached copy: fetch book/BookID/TopicID from the server, which
				    // DownFileFromNetwork saves to the same file, then read it back; a failed or
				    // rejected download leaves s null.
				    String webURL=other.serverURL+"book/"+main.this.BookID+"/"+main.this.fn;
				    try {
				     if (networkUtils.DownFileFromNetwork(webURL,main.this.BookID,main.this.fn,JiaMi)==true)
				     {
				    	 s=networkUtils.readLocalFile(main.this.BookID,main.this.fn);
				     }
				    } catch (Exception e) {
			         e.printStackTrace();
				    }
	    	    }
   		        // s may be null here; if decrypt throws, the assignment is skipped and s keeps its
   		        // prior value.
   		        try {
			            s = SimpleCrypto.decrypt(other.masterpassword,s);
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		} 
		    // Runs about 500 ms after loading ends, on the UI thread through handler.
		    main.this.handler.postDelayed(main.this.restoreScroll, 500);
				        return s;
    		  }
	    	
	         protected void onPostExecute(String result) {
	        	 // A null result means neither the cache nor the download produced text.
	        	 if (result == null) {
	        		 main.this.msgBox("网络测试失败,请确认网络联通后再看本章内容 ~~");
	        		 main.this.finish();
	        		 return;
	        	 }
	    		    TextView txt = (TextView)main.this.findViewById(R.id.txt);		 
	    		    txt.setText(Html.fromHtml(result));
	        	 ProgressBar  pb=(ProgressBar)main.this.findViewById(R.id.progressBar1);   				        	  
                  pb.setVisibility(View.GONE);  	    
    		     ScrollView  v=(ScrollView)main.this.findViewById(R.id.ScrollView1);
    		     v.setVisibility(View.VISIBLE); 	        	      	

			    }
	    	
	    }
	    
	    @Override
	    public void onClick(View v) {
	    }
	    
	    @Override
	    protected void onResume() {
	        AppConnect.getInstance(this).getPoints(this);
	        super.onResume();
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// Only the first Back event saves progress, not repeats from a held key; the event
	    	// still goes to the superclass, which closes the activity.
	    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    		//记录最后的进度
	    	    ScrollView  sv=(ScrollView)this.findViewById(R.id.ScrollView1);
	    		y=sv.getScrollY();
				SharedPreferences settings = getSharedPreferences(getPackageName(),MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(getPackageName()+this.BookID+this.fn+"y", y);
				// pos is stored per book, not per chapter, as received in the pos extra.
				editor.putInt(getPackageName()+this.BookID+"pos",this.pos);
				editor.commit();
	    		
	    	}
	    	return super.onKeyDown(keyCode, event);
	    	}

	@Override
	public void getUpdatePoints(String arg0, int arg1) {
		
	}

	@Override
	public void getUpdatePointsFailed(String arg0) {
		
	}
	
	/**
	 * Scrolls to ySaved; both load paths post it with a 500 ms delay.
	 */
	Runnable restoreScroll = new Runnable() {   
		@Override   
		public void run() {
			ScrollView  sv1=(ScrollView)main.this.findViewById(R.id.ScrollView1);
            sv1.scrollTo(0,main.this.ySaved );
		}   
		};	

}
