/*
 * Lists the books the reader offers. StartandGetData fills s with a catalogue string, fetched from
 * the server and cached in mainlist.txt when online, or read from that cache when offline, and
 * finishes the activity when none is available. onCreate then splits it into rows, puts a fixed
 * recommendation row first, and binds them to the list with a SimpleAdapter. Tapping the fixed row
 * shows the offers page; tapping a book opens secondList with that book's ID and icount.
 */
package net.melvono.reader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.waps.AppConnect;
import com.waps.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mainlist extends ListActivity {

	/**
	 * Used by StartandGetData to fetch the catalogue, then overwritten with the ID of each tapped
	 * row.
	 */
	String bookID="hhx"; //修改对应的bookID
	String tag="wzk";
	/**
	 * Raw catalogue text: records separated by #, fields by @.
	 */
	String s="";
	String[] arryLists;
	
	public void msgBox(String msg)
	{
	    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
		
	public void StartandGetData()
	{	 
		     // Book folder under the shared base folder, created first so the catalogue cache can
		     // be written into it.
		     File  bookDir = new File(other.getSDCardDir()+this.bookID);
			    if (!bookDir.exists())
			    {
			    	bookDir.mkdir();
			    }
			    
			    String MainListFileName=other.getSDCardDir()+this.bookID+"/mainlist.txt";
			    if (networkUtils.isNetworkAvailable(this)) {
			    String strURL =other.serverURL+"iReaderBookMainlist.asp?bookid="+bookID;	
				  // Runs the request on a worker thread and waits for it, so onCreate blocks until
				  // the fetch ends.
				  s=networkUtils.getTextFromURLInThread(strURL);	
				  // A failed fetch returns null; treating it as empty skips the cache write and
				  // leads to the empty-catalogue exit below.
				  if (s == null)
				  {
					  s = "";
				  }
				  // Only non-empty replies overwrite the cache, so a blank reply never erases an
				  // earlier offline copy.
				  if (s.trim().length()>0)
				  {
					  FileWriter fw = null;
					  try {
						  fw = new FileWriter(MainListFileName );
					  } catch (IOException e1) {
						  e1.printStackTrace();
					  }
					  if (fw != null) {
					  try {
						  fw.write(s);
					  } catch (IOException e1) {
						  e1.printStackTrace();
					  }
					  try {
						  fw.close();
					  } catch (IOException e1) {
						  e1.printStackTrace();
					  }
					  }
				  } 				  
			      }else{
			    	  //无网络情况,先判断本地文件是否存在，不存在，就退出,有就读取本地文件即可
			    	   File  file = new File(MainListFileName);
			    	   if (!file.exists())
			    	   {
			    		    Toast.makeText(getApplicationContext(), "请联网时使用本软件,谢谢 ~~~", Toast.LENGTH_SHORT).show();
			    		    Toast.makeText(getApplicationContext(), "请联网时使用本软件,谢谢 ~~~", Toast.LENGTH_SHORT).show();
			    	        finish();
			    	        return;
			    	   } 
			    	   // readFile joins lines without separators, which leaves the records intact
			    	   // because they are split on # rather than on newlines.
			    	   s=networkUtils.readFile(MainListFileName);
			    	   
			      }
				  // Covers both an empty online reply and an empty cache file.
				  if (s.trim().length()==0)
				  {
					     Toast.makeText(getApplicationContext(), "请联网时使用本软件,谢谢 ~~~", Toast.LENGTH_SHORT).show();
					     finish();	
					     return;				  	  
				  }  
	}
	
	/*
	*显示积分墙
	*/
	public void openSoftListPage(){		
		AppConnect.getInstance(this).showOffers(this);		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		AppLog.enableLogging(false);
		AppConnect.getInstance(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		this.StartandGetData();
		 // StartandGetData may have called finish(); stop here rather than build a list from empty
		 // text.
		 if (isFinishing())
		 {
			 return;
		 }
		 this.arryLists=s.split("#");
		 List<Map<String, Object>> AppItems = new ArrayList<Map<String, Object>>();  

             // Fixed first row with ID 999888, which the click handler sends to the offers page.
             Map<String, Object> AppItem1 = new HashMap<String, Object>();          
             AppItem1.put("ivLogo", R.drawable.capter);
             AppItem1.put("bookID", "999888");
             AppItem1.put("bookName", "精品软件推荐");
             AppItem1.put("icount", "0");
             AppItems.add(AppItem1);
             
		 for (int ii=0;ii<arryLists.length;ii++)
		 {  
           // Each record is bookID@bookName@icount, e.g. "a1@Title@0" gives ID a1, name Title and
           // icount 0; records with fewer than three fields, such as an empty trailing one, are
           // skipped.
           String[] parts=arryLists[ii].split("@");
           if (parts.length < 3)
           {
        	   continue;
           }
           Map<String, Object> AppItem = new HashMap<String, Object>();          
           AppItem.put("ivLogo", R.drawable.capter);
           AppItem.put("bookID", parts[0]);
           AppItem.put("bookName", parts[1]);
           AppItem.put("icount", parts[2]);
	        AppItems.add(AppItem); 
		 }
		 
        //创建一个SimpleAdapter  
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, AppItems   
                , R.layout.mainlist
                , new String[] {"bookName" , "ivLogo", "bookID", "icount"}   
                , new int[] {R.id.title, R.id.ivLogo, R.id.sid, R.id.icount});   
        //填充适配器  
        setListAdapter(simpleAdapter);        
        //添加列表项点击监听  
		 ListView lv = getListView();		 
        lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
                bookID =  (String) item.get("bookID");
                if (bookID=="999888")
                {
                 openSoftListPage();
                }
                else
                {
				  // Opens the book's chapter list, passing its ID and icount.
				  Intent intent2 = new Intent(mainlist.this, secondList.class);
				  intent2.putExtra("bookID", bookID);
				  intent2.putExtra("icount", (String) item.get("icount"));
				  startActivity(intent2);
                 }				  
			}
        	
        });
        
        
   
	}  
}
