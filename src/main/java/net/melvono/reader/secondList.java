/*
 * Shows the chapter list of one book. onCreate builds the list file path from the bookID extra,
 * refreshes that file from the server when online or reads the saved copy when offline, then
 * parses the text into list rows. Each row's icon shows whether that chapter's text is already
 * stored locally. Tapping a row opens main with the book, the chapter file name, the title, the
 * icount extra and the row position. isInsideDir checks each path built from the extras or the
 * downloaded text.
 */
package net.melvono.reader;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class secondList extends ListActivity {
	String ID = null;
	String BookID=null;
	String[] arryLists;
	String tag="reader";
	String JiaMi =null;
	public void msgBox(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	
	/**
	 * The launching intent must carry both bookID and icount strings, because each is trimmed
	 * before use.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
        BookID=extras.getString("bookID").trim();
        JiaMi=extras.getString("icount").trim();
		String SecondListFileName = other.getSDCardDir() + BookID+ "/"+"secondlist"+BookID+".txt";
		// A bookID whose canonical path leaves the SD card directory (for example one containing
		// ../) stops here, before anything is read or written.
		if (!isInsideDir(other.getSDCardDir(), SecondListFileName)) {
			msgBox("报谦,此类别下还没有添加内容, 我们会尽快上传新内容");
			return;
		}
		String szTxt ="";
		// When online, non-empty server text replaces the saved file. The text is still shown if
		// opening or writing the file throws, since those errors are only printed.
		if (networkUtils.isNetworkAvailable(secondList.this)) {
			szTxt = networkUtils
					.getTextFromURLInThread(other.serverURL + "iReaderBookSeccondlist.asp?bookid=" + BookID);
			if (szTxt == null) {
				szTxt = "";
			}
			if (0 < szTxt.trim().length()) {
				// Creates the book folder so that the FileWriter below can open the file inside
				// it.
				new File(other.getSDCardDir() + BookID).mkdir();
				FileWriter fw = null;
				try {
					fw = new FileWriter(SecondListFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fw != null) {
				try {
					fw.write(szTxt);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
			}
		} else {
			// 离线时使用本地保存的列表
			File f = new File(SecondListFileName);
			if (f.exists()) {
				szTxt = networkUtils.readFile(SecondListFileName);
			} else {
				msgBox("请联网时再看本章内容~~");
				msgBox("请联网时再看本章内容~~");
				return;
			}

		}

			
			// An empty download, or an empty saved file, ends at the message in the else branch.
			if (!"".equals(szTxt)) {
				// Entries are separated by # and split into title and file name by @; for example
				// "Ch1@c1#Ch2@c2" gives two rows whose local files are <sd>/<BookID>/c1.txt and
				// c2.txt.
				arryLists = szTxt.split("#");
				List<Map<String, Object>> appItems = new ArrayList<Map<String, Object>>();
				for (int ii = 0; ii < arryLists.length; ii++) {
					String[] parts = arryLists[ii].split("@");
					if (parts.length < 2) {
						continue;
					}
					Map<String, Object> appItem = new HashMap<String, Object>();
					String Localfn = other.getSDCardDir() + BookID + "/" + parts[1].trim()+".txt";
					// A file name that would resolve outside this book's folder drops the row.
					if (!isInsideDir(other.getSDCardDir() + BookID, Localfn)) {
						continue;
					}
					File f = new File(Localfn);
					if (f.exists()) {
						appItem.put("ivLogo", R.drawable.capterlocal);
					} else {
						appItem.put("ivLogo", R.drawable.capter);
					}
					appItem.put("title", parts[0]);
					appItem.put("fn", parts[1]);

					appItem.put("icount", "0");

					
					appItems.add(appItem);
				}

				SimpleAdapter simpleAdapter = new SimpleAdapter(this, appItems,
						R.layout.mainlist, new String[] { "ivLogo", "title","sid","icount" },
						new int[] { R.id.ivLogo, R.id.title, R.id.sid,R.id.icount });
				setListAdapter(simpleAdapter);
				ListView LV = getListView();
				SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
				// Restores the scroll position saved for this book under the package name plus
				// BookID plus "pos"; it is 0 when nothing has been saved.
				int pos = settings.getInt(this.getPackageName() + BookID+"pos", 0);
	
				LV.setSelection(pos);
				LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// TopicID is the untrimmed file-name part of the clicked row.
					String TopicID = (String) ((Map<?, ?>) parent.getItemAtPosition(position)) .get("fn");
					Intent intent = new Intent(secondList.this,main.class);
		    		
		    		intent.putExtra("BookID", BookID);
		    		intent.putExtra("TopicID", TopicID);
		    		intent.putExtra("title", (String) ((Map<?, ?>) parent.getItemAtPosition(position)).get("title"));
		    		intent.putExtra("icount", JiaMi);
		    		intent.putExtra("pos", String.valueOf(position));
		    		startActivity(intent);
					}
				});

			} else {
				msgBox("报谦,此类别下还没有添加内容, 我们会尽快上传新内容");
			}

	
	}
	/**
	 * Compares canonical paths and appends a separator to the base, so that /sd/ab does not count
	 * as inside /sd/a. An IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void openViewWindow(int tmpcapter){
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first back press finishes the activity; repeats from a held key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
