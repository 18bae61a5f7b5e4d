/*
 * A full-screen file picker that lists one folder at a time, filters entries by extension, and
 * reports the user's choice as a JSON "_onclose" device event. onCreate builds every view in code,
 * then init reads the intent extras, sets up one of four modes (load, save, multi-load, folder
 * select) by comparing with FileDialog constants, and loads the first listing. getFile fills two
 * parallel lists, display names and full paths, which filterStart then prunes in step, and every
 * click handler maps a list position back to a real path through them. Labels use "/home/" and
 * "/sd_card/" roots and event paths use "%USERAPP%" and "%SD_CARD%" tokens; Pathchange and
 * PathChangeReal translate between these and real paths. The OK, cancel and back-key paths report
 * through the event addressed by _id and then close the activity.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenUtils;
import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself so one onClick can route the send, cancel, up, SD card and
 * home buttons by identity; the filter button gets its own listener in init.
 */
public class FileDialogActivity extends Activity implements OnClickListener
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "FileDialogActivity";
	
	/**
	 * Name handed to Talrifen.getInstance().getApplication() whenever the owning application is
	 * needed, both for its resource manager's local project path and to deliver the close event.
	 * The _id field below is static, so it holds the id from whichever instance ran init last.
	 */
	public String applicationName = null;
	// 이 값으로 장치로 이벤트를 보낼 콜백함수를 찾을 수 있다.
	public static String _id = null;
	
	public String getListName()
	{
		return strListName;
	}
	/**
	 * Text of the row last selected; onClick compares it with the typed save name to decide
	 * whether to ask before overwriting, and each navigation or sent event resets it to empty.
	 */
	private String strListName  = "";
	/**
	 * Label of the active filter entry, set from the entry chosen in setFilter and later from the
	 * popup row's text.
	 */
	private String strFilterList = "";
	
	public String getStrFilterList() 
	{
		return strFilterList;
	}
	
	/**
	 * Target path for a save; init seeds it, row clicks replace it while textviewEditMode is on,
	 * and the OK handler rebuilds it from the path label just before sending.
	 */
	private String fileEditPath;
	/**
	 * A name is held at most once, because tapping it a second time removes it; the send path
	 * reads checked ids from the ListView rather than this list.
	 */
	public ArrayList<String> getListNameArrayList() {
		return listNameArrayList;
	}
	// MULTILOAD 기능을 사용할 때 선택한 파일명들을 담음
	private ArrayList<String> listNameArrayList = new ArrayList<String>();
	/**
	 * Extensions parsed from the filter string, such as "txt", or "*" from "*.*";
	 * filterArrayListCopy holds the matching labels at the same index, so a popup position or
	 * filterindex addresses both lists.
	 */
	private ArrayList<String> filterArrayList = new ArrayList<String>();
	private ArrayList<String> filterArrayListCopy = new ArrayList<String>();
	/**
	 * Rebuilt on every press of the filter button and dismissed by its own row handler.
	 */
	private PopupWindow FilterPopup;//필터 목록 팝업
	
	private ListView m_fileListView;
	private FileDialogAdapter m_fileda;
	private FileDialogFilterAdapter m_filedafilter;
	/**
	 * Names shown in the list, folders ending in "/", and also the adapter's backing list.
	 * filelistPath holds the full path for the same index, so every add or remove must touch both
	 * lists to keep positions matching.
	 */
	private ArrayList<String> fileListArray = new ArrayList<String>();
	private ArrayList<String> filelistPath = new ArrayList<String>();
	private Button m_btUserapp, m_btSdcard, m_btFolderup, m_btSend, m_btCanel, m_btFilter;
	private LinearLayout m_linearTop, m_linearCenter, m_linearMovelabel, m_rootLiLayout, m_filterLinear, m_linearPathlabel, m_editboxLinear;
	private EditText m_edtFilter;
	private TextView m_tvTitle, m_tvMoveLabel, m_tvPathLabel, m_tvFilterLabel;
	/**
	 * filePath is the real path of the folder currently listed and is overwritten by getFile;
	 * saveFilter is the extension string last applied by filterStart, where "*" means no pruning.
	 */
	private String filePath, saveFilter="",saveFileName = "";
	private String filter;
	/**
	 * defaultextension enables appending the active filter's extension to a save name; selFolder
	 * keeps files out of listings; bCheck is set by the touch listener when a folder-select touch
	 * lands near the right edge and read by the item click that follows.
	 */
	private boolean defaultextension, selFolder = false, bCheck = false;
	/**
	 * Row layout resource handed to FileDialogAdapter, chosen per mode in init; filterindex
	 * selects the active entry in the two filter lists.
	 */
	private int listViewMode = android.R.layout.simple_list_item_1, filterindex;
	/**
	 * Static, so it keeps its value across instances in the same process; only init in save mode
	 * sets it here.
	 */
	private static boolean textviewEditMode = false;
	
	/**
	 * Compared with FileDialog.LOAD, SAVE, MULTILOAD and SELFOLDER; any other value keeps the
	 * plain row layout and leaves both the filter bar and the name box visible.
	 */
	private int constOpenMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, and init has to run after it
		// because it wires listeners onto views that layoutStart creates and then loads the first
		// listing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layoutStart();
		setContentView(m_rootLiLayout);
		init();
	}
	
	
	
	/** GUI 조립 **/
	private void layoutStart()
	{
		// Builds the tree top to bottom: a bar with cancel, title and OK; a navigation bar with
		// up, home and SD card; the scrolling path label; the file list, whose weight of 3 gives
		// it most of the height; the filter bar; and the save name box.
		ViewGroup.LayoutParams paramsWF = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the title and the labels sharing this object take the width left over
		// beside the fixed-width buttons.
		LinearLayout.LayoutParams paramsLNWW = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		
		m_tvTitle = new TextView(this);
		m_tvTitle.setPaintFlags(m_tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		m_tvTitle.setTextColor(Color.BLACK);
		m_tvTitle.setGravity(Gravity.CENTER);
		m_tvTitle.setLayoutParams(paramsLNWW);
		
		m_btSend = new Button(this);
		// Texts are looked up by resource name at run time; getIdentifier returns 0 for an unknown
		// name and setText(0) then throws Resources.NotFoundException, so each named string must
		// exist in the app's resources.
		m_btSend.setText(getResources().getIdentifier("fd_ok", "string", getPackageName()));
		
		m_btSend.setTextSize(13);
		m_btSend.setWidth(100);
		
		m_btCanel = new Button(this);
		m_btCanel.setText(getResources().getIdentifier("fd_cancel", "string", getPackageName()));
		
		m_btCanel.setTextSize(13);
		m_btCanel.setWidth(100);
		
		m_linearTop = new LinearLayout(this);
		m_linearTop.setLayoutParams(paramsWF);
		m_linearTop.setBackgroundColor(Color.parseColor("#808080"));
		m_linearTop.setGravity(Gravity.CENTER);
		m_linearTop.addView(m_btCanel);
		m_linearTop.addView(m_tvTitle);
		m_linearTop.addView(m_btSend);
		

		m_tvMoveLabel = new TextView(this);
		m_tvMoveLabel.setPaintFlags(m_tvMoveLabel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		m_tvMoveLabel
				.setText(getResources().getIdentifier("move", "string", getPackageName()));
		m_tvMoveLabel.setTextColor(Color.BLACK);
		m_tvMoveLabel.setGravity(Gravity.CENTER);
		m_tvMoveLabel.setLayoutParams(paramsLNWW);
		
		m_btFolderup = new Button(this);
		m_btFolderup.setText(getResources().getIdentifier("upper", "string", getPackageName()));
		
		m_btFolderup.setTextSize(13);
		m_btFolderup.setWidth(130);
		
		m_btUserapp = new Button(this);
		m_btUserapp.setText(getResources().getIdentifier("home", "string", getPackageName()));
		
		m_btUserapp.setTextSize(13);
		m_btUserapp.setWidth(130);
		
		m_btSdcard = new Button(this);
		m_btSdcard.setText("SD_CARD");
		
		m_btSdcard.setTextSize(13);
		m_btSdcard.setWidth(130);
		

		m_linearMovelabel = new LinearLayout(this);
		m_linearMovelabel.setLayoutParams(paramsWF);
		m_linearMovelabel.setBackgroundColor(Color.parseColor("#A0A0A0"));
		m_linearMovelabel.setGravity(Gravity.CENTER);
		m_linearMovelabel.addView(m_tvMoveLabel);
		m_linearMovelabel.addView(m_btFolderup);
		m_linearMovelabel.addView(m_btUserapp);
		m_linearMovelabel.addView(m_btSdcard);
		
		m_tvPathLabel = new TextView(this);
		// A marquee only scrolls while its view is selected, which is why setSelected(true)
		// follows, letting long paths scroll instead of being cut off.
		m_tvPathLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		m_tvPathLabel.setSingleLine(true);
		m_tvPathLabel.setSelected(true);
		m_tvPathLabel.setTextSize(14);
		m_tvPathLabel.setTextColor(Color.BLACK);
		m_tvPathLabel.setGravity(Gravity.LEFT);
		m_tvPathLabel.setLayoutParams(paramsLNWW);
		
		
		m_linearPathlabel = new LinearLayout(this);
		m_linearPathlabel.setLayoutParams(paramsWF);
		m_linearPathlabel.setBackgroundColor(Color.parseColor("#BEBEBE"));
		m_linearPathlabel.addView(m_tvPathLabel);
		
		m_linearCenter = new LinearLayout(this);
		LinearLayout.LayoutParams paramsLFLL = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 3);
		m_linearCenter.setLayoutParams(paramsLFLL);
		
		m_fileListView = new ListView(this);
		m_fileListView.setLayoutParams(paramsWF);
		m_fileListView.setItemsCanFocus(false);
		// Single choice by default; init switches to multiple choice for multi-load.
		m_fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_fileListView.setOnItemClickListener(fileClickListener);
		// The touch listener sees the touch before the list dispatches the click, so bCheck is
		// already updated when fileClickListener runs.
		m_fileListView.setOnTouchListener(fileClickOnTouchListener);

		m_linearCenter.addView(m_fileListView);
		
		m_tvFilterLabel = new TextView(this);
		m_tvFilterLabel.setTextSize(20);
		m_tvFilterLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		m_tvFilterLabel.setSingleLine(true);
		m_tvFilterLabel.setSelected(true);
		m_tvFilterLabel.setTextColor(Color.BLACK);
		m_tvFilterLabel.setGravity(Gravity.CENTER);
		m_tvFilterLabel.setLayoutParams(paramsLNWW);
		
		m_btFilter = new Button(this);
		m_btFilter.setText(getResources().getIdentifier("filter", "string", getPackageName()));
		m_btFilter.setGravity(Gravity.CENTER);
		
		m_btFilter.setTextSize(13);
		m_btFilter.setWidth(120);
		
		
		m_filterLinear = new LinearLayout(this);
		m_filterLinear.setLayoutParams(paramsWF);
		m_filterLinear.setBackgroundColor(Color.parseColor("#808080"));
		m_filterLinear.setGravity(Gravity.CENTER);
		m_filterLinear.addView(m_tvFilterLabel);
		m_filterLinear.addView(m_btFilter);
		
		
		m_edtFilter = new EditText(this);
		m_edtFilter.setSingleLine(true);
		m_edtFilter.setSelected(true);
		m_edtFilter.setTextSize(13);
		m_edtFilter.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams paramsLNWFW = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		m_edtFilter.setLayoutParams(paramsLNWFW);
		m_edtFilter.setHint("Save Filename");
		
		m_editboxLinear = new LinearLayout(this);
		m_editboxLinear.setLayoutParams(paramsWF);
		m_editboxLinear.addView(m_edtFilter);
		
		//루트 레이아웃 설정
		m_rootLiLayout = new LinearLayout(this);
		ViewGroup.LayoutParams rootViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		m_rootLiLayout.setLayoutParams(rootViewParams);
		m_rootLiLayout.setBackgroundColor(Color.WHITE);
		m_rootLiLayout.setOrientation(LinearLayout.VERTICAL);
		m_rootLiLayout.addView(m_linearTop);
		m_rootLiLayout.addView(m_linearMovelabel);
		m_rootLiLayout.addView(m_linearPathlabel);
		m_rootLiLayout.addView(m_linearCenter);
		m_rootLiLayout.addView(m_filterLinear);
		m_rootLiLayout.addView(m_editboxLinear);

	}

	
	private void init()
	{
		m_rootLiLayout.setFocusable(true);
		m_rootLiLayout.setFocusableInTouchMode(true);

		m_btSend.setOnClickListener(this);
		m_btCanel.setOnClickListener(this);
		
		
		m_btFolderup.setOnClickListener(this);
		
		m_btSdcard.setOnClickListener(this);
		
		m_btUserapp.setOnClickListener(this);
		m_btFilter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Popup_menu();
			}
		});
		m_edtFilter.setFocusable(true);
		// 인텐트로 전달받은 설정값
		Intent i = getIntent();
		// filePath is the starting folder, filter the label/pattern string parsed by setFilter,
		// filterindex the entry active at start, and objectid becomes the event target id.
		m_tvTitle.setText(i.getStringExtra("title"));
		filePath = i.getStringExtra("filePath");
		defaultextension = i.getBooleanExtra("defaultextension", true);
		filter = i.getStringExtra("filter");
		filterindex = i.getIntExtra("filterindex", 0);
		constOpenMode = i.getIntExtra("constOpenMode", 0);
		saveFileName = i.getStringExtra("saveFileName");
		_id = i.getStringExtra("objectid");
		applicationName = i.getStringExtra("applicationName");
		
		
		
		// The label must stay in "/home/..." or "/sd_card/..." form because folder-up, save and
		// folder-select all turn its text back into a real path with PathChangeReal.
		String strFolderPath = Pathchange(filePath, true);
		m_tvPathLabel.setText(strFolderPath);
		
		if(constOpenMode == FileDialog.LOAD)//Load
		{
			listViewMode = android.R.layout.simple_list_item_single_choice;
			m_editboxLinear.setVisibility(View.GONE);
		}
		else if(constOpenMode == FileDialog.SAVE) {//Save
			//save 창에서 파일이름 라벨 셋팅
			m_edtFilter.setFocusable(true);
			m_edtFilter.setText(saveFileName);
			
			// Plain concatenation; the OK handler rebuilds fileEditPath from the path label before
			// sending, so this seed only matters until then.
			fileEditPath = filePath + saveFileName;
			textviewEditMode = true;
			listViewMode = android.R.layout.simple_list_item_single_choice;
		}
		else if(constOpenMode == FileDialog.MULTILOAD) {//MULTILOAD
			m_fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listViewMode = android.R.layout.simple_list_item_multiple_choice;
			m_editboxLinear.setVisibility(View.GONE);
		}
		else if(constOpenMode == FileDialog.SELFOLDER) {//SELFOLDER
			listViewMode = android.R.layout.simple_list_item_single_choice;
			selFolder = true;
			m_editboxLinear.setVisibility(View.GONE);
			m_filterLinear.setVisibility(View.GONE);
		}
		
		// The adapter must exist before getFile, which calls notifyDataSetChanged on it. setFilter
		// must run before filterStart because it sets saveFilter to the extension at filterindex;
		// when no entry matches, saveFilter stays empty, and filterStart("") keeps every entry
		// because every name ends with "".
		m_fileda = new FileDialogAdapter(this, listViewMode, fileListArray, constOpenMode);
		this.m_fileListView.setAdapter(m_fileda);
		setFilter(filter,filterindex);
		getFile(filePath,false);
		filterStart(saveFilter);
		// The starting folder is treated as a root, so going up stays off until the user opens a
		// subfolder.
		m_btFolderup.setEnabled(false);
		
	}

	// 필터 적용
	private void setFilter(String strfilter,int filterIndex) {
		// 필터 스트링
		
		if (strfilter.indexOf("|") >= 0) {
			// The string alternates label and pattern, e.g. "Text|*.txt|All|*.*": pair 0 gives
			// label "Text" and extension "txt", pair 1 gives "All" and "*". A string without "|"
			// adds nothing, leaving both lists empty.
			String array[] = strfilter.split("\\|");
			for (int i = 0; i < array.length; i += 2) {
				filterArrayListCopy.add(array[i]);
				// Everything after "*." is kept, so a pattern "*.txt;*.doc" becomes "txt;*.doc",
				// which filterStart splits on ";" and matches through its two branches.
				int ExNameStart = array[i + 1].indexOf("*.");
				String Exname = array[i + 1].substring(ExNameStart + 2,
						array[i + 1].length());
				// 초기값 설정
			
					if(i/2 == filterIndex)
					{
						m_tvFilterLabel.setText(filterArrayListCopy.get(filterIndex));
						strFilterList = filterArrayListCopy.get(filterIndex);
						saveFilter = Exname;
					}
				filterArrayList.add(Exname);
			}
		}

	}
	
	// 해당경로안에 디렉토리 존재유무 찾기
	private boolean isDir_subFolder(File subFile) {
		// True as soon as one child is a directory; false for an empty folder, for one holding
		// only files, and when listFiles returns null because the path is not a readable
		// directory.
		boolean boolSubFile = false;
		File[] listFiles = subFile.listFiles();
		if (listFiles != null) { // listFiles()는 null을 반환할 수 있음
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					boolSubFile = true;
					break;
				} else {
					boolSubFile = false;
				}
			}
		}
		return boolSubFile;
	}
	
	// 리스트 아이템 선택
	private int selList(String getlistview)
	{
		// Reads the position the ListView checked for this click, clears the rows, checks that
		// position again and records the row text; callers use the returned position as an index
		// into filelistPath.
		int getCheckFlieList;
		getCheckFlieList = m_fileListView.getCheckedItemPosition();
		// 모든 항목 체크 해제
		for (int i = 0; i < m_fileListView.getChildCount(); i++) {
			m_fileListView.setItemChecked(i, false);
		}
		m_fileListView.setItemChecked(getCheckFlieList, true);
		strListName = getlistview;
		return getCheckFlieList;
	}
	
	// 파일 가져오기
	private void getFile(String chPath,boolean boolDir) {
		
		// Replaces both lists with the contents of chPath and refreshes the adapter. When
		// listFiles returns null, as for a missing, unreadable or non-directory path, the lists
		// stay empty and only the refresh happens.
		filePath = chPath;
		fileListArray.clear();
		filelistPath.clear();
		//***파일위치 조합
		File f = new File(filePath);
		
		// 폴더내 파일을 가져옴
		if (f.listFiles() != null) {
			// 선택한 파일이나 폴더가 존재하는지 체크 선택된 파일이나 폴더는 적용되는 리스트에 포함
			if (f.exists()) {// 존재하면
				if (f.isDirectory()) {// true:폴더 false:파일
					File[] files = f.listFiles();
					for (int i = 0; i < files.length; i++) {
						// 폴더일 경우
						if (files[i].isDirectory()) {
							// The trailing "/" marks folders in the display, and filterStart
							// relies on it to keep them; folder-select mode leaves files out
							// entirely.
							String strPath = files[i].getName();
							fileListArray.add(strPath + "/");
						} else if (!selFolder && files[i].isFile()){
							fileListArray.add(files[i].getName());
						}
					}

				} else {
					fileListArray.add(f.getName());
					if(boolDir)
					{
						getFile(f.getParent(),true);
					}
				}
			} else {
				m_edtFilter.setFocusable(true);
			}

			/***포커스 클리어***/
			for(int i=0;i<m_fileListView.getChildCount(); i++){
				m_fileListView.setItemChecked(i,false);
			}
		
			/***포커스 클리어***/
			// 리스트 정렬 한다(영어-한글순)
			Collections.sort(fileListArray);

			// The sort uses String natural order by character code, so uppercase names precede
			// lowercase ones. Paths are rebuilt after sorting so index j names the same entry in
			// both lists; the "/" marker is stripped before joining, and getPath() collapses the
			// doubled separator produced when filePath already ends in "/".
			Iterator<String> it = fileListArray.iterator();

			while (it.hasNext()) {
				String strPath = filePath + "/" + it.next().replaceAll("/", "");
				File fTemp = new File(strPath);
				filelistPath.add(fTemp.getPath());
			}

		}
		// 리스트 새로고침
		m_fileda.notifyDataSetChanged();
	}
	
	/**
	 * Reports a close with nothing chosen: reason 0 and empty virtualfiles and path. Used by
	 * cancel and by OK when load or multi-load has no checked row, and closes through
	 * onBackPressed.
	 */
	private void sendJsonNoItem() {
			
			JSONObject object = new JSONObject();
			
		
			try {
				object.put("reason", 0);
				object.put("virtualfiles", "");
				object.put("path", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// decive api 콜백함수를 실행시킨다.
			Talrifen.getInstance().getApplication(applicationName).sendDeviceEvent(_id,"_onclose", object.toString());
			
			listNameArrayList.clear();
			strListName = "";
			onBackPressed();
			
		}
	
	/**
	 * Single-path overload used for save and folder-select results.
	 */
	private void sendJson(int mode, String fullpath) {
		
		sendJson(mode, null, fullpath);
	}

	/**
	 * Builds {reason, virtualfiles, path} with reason set to the mode. For checked ids and for a
	 * save, virtualfiles is an array of {filename, fullpath, path} objects in %USERAPP%/%SD_CARD%
	 * form and path is the string "undefined"; for folder select virtualfiles is "" and path is
	 * the converted folder. On a JSONException the trace is printed and the activity is not
	 * finished.
	 */
	private void sendJson(int mode, long[] lID, String fullpath) {

		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		
		try {
			object.put("reason", mode);
			String path = "";
			String fileName = "";
			if(lID != null) {
				for(long id : lID) {
					// Each id is used directly as an index into filelistPath, so the adapter's
					// item ids must equal positions in the current listing.
					String selPath = filelistPath.get((int)id);
					//파일명만 뽑아서 json객체에 넣는다.
					int pathLastIndex = selPath.lastIndexOf("/");
					// Split at the last "/": for a project path P under /data/, P/docs/a.txt gives
					// filename "a.txt", fullpath "%USERAPP%docs/a.txt" and path "%USERAPP%docs".
					path = selPath.substring(0, pathLastIndex);
					fileName = selPath.substring(pathLastIndex+1, selPath.length());
					JSONObject jsonFile = new JSONObject();
					jsonFile.put("filename", fileName);
					jsonFile.put("fullpath", Pathchange(selPath, false));
					//파일 path도 json객체에 넣는다. FULLPATH와 함께 그대로 전송
					jsonFile.put("path", Pathchange(path, false));
					array.put(jsonFile);
				}
				
			} else if(fullpath != null && mode == FileDialog.SAVE) {
				//single save mode
				int pathLastIndex = fullpath.lastIndexOf("/");
				path = fullpath.substring(0, pathLastIndex);
				fileName = fullpath.substring(pathLastIndex+1, fullpath.length());
				JSONObject jsonFile = new JSONObject();
				jsonFile.put("filename", fileName);
				jsonFile.put("fullpath", Pathchange(fullpath, false));
				//파일 path도 json객체에 넣는다. FULLPATH와 함께 그대로 전송
				jsonFile.put("path", Pathchange(path, false));
				array.put(jsonFile);
				
			} else if(fullpath != null && mode == FileDialog.SELFOLDER) {
				path = fullpath;
			}
			
			// Computed for every mode, but only the folder-select result uses it.
			String strFolderPath = Pathchange(path, false);
			
			object.put("virtualfiles", mode == FileDialog.SELFOLDER ? "" : array);
			object.put("path", mode == FileDialog.SELFOLDER ? strFolderPath : "undefined");
			
			// decive api 콜백함수를 실행시킨다.
			Talrifen.getInstance().getApplication(applicationName).sendDeviceEvent(_id,"_onclose", object.toString());
			strListName = "";
			listNameArrayList.clear();
			this.finish();
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
	 * as unavailable.
	 */
	private boolean availableSDCard() {
		return Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED);
		
	}
	
	public void ToastShow(String txt)
	{
		Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
	}
	
	// 리스너 부분
	// 파일 리스너
	OnItemClickListener fileClickListener = new OnItemClickListener() {
		// Works in two stages. The first marks the selection: in folder-select mode a folder with
		// no subfolders, or one tapped near the right edge, is selected and shown in the path
		// label instead of opened; other folders drop multi-load picks and show their path; files
		// are highlighted, or toggled in multi-load. The second stage fills the name box and opens
		// folders that were not just selected.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			/** 클릭한 항목의 경로를 읽어옴 **/
			String fullpath = filelistPath.get(position);
			CheckedTextView tv = (CheckedTextView) v;
			
			m_fileda.notifyDataSetChanged();
			
			if(textviewEditMode) {
				fileEditPath = fullpath;
			}
			File file = new File(fullpath);
			
			// 파일/폴더 클릭여부
			Log.i("FileDialogActivity","filepath => " + fullpath + "fileEditPath => " + fileEditPath);
			// Taps on paths under /mnt/sdcard do nothing while storage is not mounted.
			if (fullpath.startsWith("/mnt/sdcard") && !availableSDCard()) {
				Log.i("FileDialogActivity","unmounted!!!");
				// 마운트가 아니면 아무런 이벤트가 없게 함
			}
			else {
				// 폴더
				if(file.isDirectory() ) {
					// 해당 위치안에 폴더가 있으면
					if(!isDir_subFolder(file) && constOpenMode == FileDialog.SELFOLDER)
					{
						// selList returns the position the ListView just checked, so the label
						// shows that folder without opening it, making it the folder the OK button
						// sends.
						String temp = Pathchange(filelistPath.get(selList(tv.getText().toString())), true);
						Log.i("FileDialogActivity","temp=>" + temp);
						m_tvPathLabel.setText(temp);
						// app폴더일때 홈디렉토리에 접근할 수 있으면 상위 디렉토리로 가기가 가능해짐
						if (!temp.equals("/home/") || !temp.equals("/sd_card/")) {
							m_btFolderup.setEnabled(true);
						}
					}
					else if(bCheck)
					{
						String temp = Pathchange(filelistPath.get(selList(tv.getText().toString())), true);
						Log.i("FileDialogActivity","temp=>" + temp);
						m_tvPathLabel.setText(temp);
						// app폴더일때 홈디렉토리에 접근할 수 있으면 상위 디렉토리로 가기가 가능해짐
						if (!temp.equals("/home/") || !temp.equals("/sd_card/")) {
							m_btFolderup.setEnabled(true);
						}
					}
					else{
						// Picks from the previous folder are dropped; the listing itself is
						// replaced in the second stage, after the label already shows the new
						// path.
						listNameArrayList.clear();
						String temp = Pathchange(fullpath, true);
						Log.i("FileDialogActivity","temp=>" + temp);
						m_tvPathLabel.setText(temp);
						if (!temp.equals("/home/") || !temp.equals("/sd_card/")) {
							m_btFolderup.setEnabled(true);
						}
						
						// The check this tap just set would point into a listing about to be
						// replaced.
						m_fileListView.clearChoices();
					}
					
				} else if(file.isFile() && constOpenMode != FileDialog.MULTILOAD) {
					//선택 색 바꿔주기
					selList(tv.getText().toString());
				}  else if(file.isFile() && constOpenMode == FileDialog.MULTILOAD) {
					// The local bCheck below shadows the field set by the touch listener, so this
					// toggle leaves that field untouched. A name already present is removed,
					// otherwise appended: tapping "a.txt" twice leaves the list as it was.
					strListName = tv.getText().toString();
					if (listNameArrayList.size() > 0) {
						boolean bCheck = false;
						for (int j = 0; j < listNameArrayList.size(); j++) {
							if (strListName.equals(listNameArrayList.get(j))) {
								Log.e("FileDialogActivity","선택한 아이템 해제....");
								listNameArrayList.remove(j);
								bCheck = true;
								break;
							}
						}
						if (bCheck == false) {
							listNameArrayList.add(strListName);
						}
					}
					else {
						listNameArrayList.add(strListName);
					}	
					
				}
				
				// 리스트가 파일명 일 경우(확장자가 유지되고 나머지가 지워진다.)
			
				//-----save일 경우 선택한 파일의 이름이 edittext에 들어옴 start
				if(constOpenMode == FileDialog.SELFOLDER) {
					if(!isDir_subFolder(file))
					{
						// Only the last path segment, e.g. ".../photos" gives "photos"; the box is
						// hidden in this mode.
						String ListCheckPath = fullpath.substring(fullpath.lastIndexOf("/")+1, fullpath.length());
						m_edtFilter.setText(ListCheckPath);
					}
					else if(bCheck)
					{
						String ListCheckPath = fullpath.substring(fullpath.lastIndexOf("/")+1, fullpath.length());
						m_edtFilter.setText(ListCheckPath);
					}
					else{
						// selFolder is true whenever the mode is folder select, so the full real
						// path is what goes into the hidden box.
						if(selFolder)
						{
							m_edtFilter.setText(fullpath);
						}
						else {
							m_edtFilter.setText(tv.getText());
						}
						// 폴더지만 밑에 폴더가 없는 경우
						if(file.getParent() != null)
						{
							// getParent() is null only for a root path. filterStart is skipped for
							// "*" because filterStart("*") would only run getFile a second time.
							getFile(fullpath,false);
							if(!saveFilter.equals("*"))
							{
								filterStart(saveFilter);
							}
						}
					}
				}
				
				else {
					
					// Files put their name into the save box, visible only in save mode; folders
					// are opened and the current filter reapplied.
					if(!file.isDirectory())
					{
						String ListCheckPath = fullpath.substring(fullpath.lastIndexOf("/")+1, fullpath.length());
						m_edtFilter.setText(ListCheckPath);
					}
					
					else if(file.getParent() != null)
					{
						getFile(fullpath,false);
						if(!saveFilter.equals("*"))
							filterStart(saveFilter);
					}
				}
			}
		}
	};
	/**
	 * In folder-select mode only, records whether the touch x lies in the last 50 pixels of the
	 * screen width, e.g. above 670 on a 720-pixel-wide display. Returning false leaves the touch
	 * to the ListView, so its click handler runs afterwards and reads the fresh bCheck; in other
	 * modes bCheck stays false.
	 */
	OnTouchListener fileClickOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			
			int x = (int)event.getX();
			int y = (int)event.getY();
			int mScreenWidth = 0;
			int mScreenHeight = 0;
			
			if(constOpenMode == FileDialog.SELFOLDER){
			// SDK 버전 체크
			if(Build.VERSION.SDK_INT <12){
			// 화면 오른쪽 끝(스크롤바 영역) 터치 여부를 보기 위한 화면 크기

			mScreenHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
			}else{
				Point size = new Point();
				getWindowManager().getDefaultDisplay().getSize(size);
				mScreenHeight = size.y;
				mScreenWidth = size.x;
			}
		if(x > mScreenWidth-50 && x < mScreenWidth+10)
			bCheck = true;
		else
			bCheck = false;
		}
			
			return false;
		}
	};
	/**
	 * Lists the filter labels in a popup by the filter button. A new adapter and PopupWindow are
	 * made on each call; the height is 240 dp converted by dipToPixel, and showAsDropDown shifts
	 * the popup up by 240 pixels from the button.
	 */
	private void Popup_menu() {
		// 팝업 화면 부분
		m_filedafilter = new FileDialogFilterAdapter(this, android.R.layout.simple_list_item_single_choice,
				filterArrayListCopy);
		ListView tListView = new ListView(this);
		tListView.setAdapter(m_filedafilter);
		tListView.setCacheColorHint(Color.BLACK);
		tListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		tListView.setBackgroundColor(Color.WHITE);
		tListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				CheckedTextView tempTV = (CheckedTextView) v;
				// The folder is reloaded first because filterStart only removes entries; without
				// this, files hidden by the previous filter would stay hidden.
				getFile(filePath,false);
				m_fileListView.clearChoices();
				String filterADList = filterArrayList.get(position);
				String filterADCopy = filterArrayListCopy.get(position);
				m_tvFilterLabel.setText(filterADCopy);
				filterStart(filterADList);
				strFilterList = tempTV.getText().toString();
				// dismiss popup
				FilterPopup.dismiss();
				// filterindex follows the popup choice, so a later save appends this entry's
				// extension.
				filterindex = position;
				listNameArrayList.clear();
				strListName = "";

			}
		});
		FilterPopup = new PopupWindow(this);
		FilterPopup.setTouchable(true);
		FilterPopup.setFocusable(true);
		FilterPopup.setOutsideTouchable(true);
		FilterPopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		FilterPopup.setHeight(AndroidDisplayUtils.dipToPixel(this,240));
		FilterPopup.setContentView(tListView);
		FilterPopup.showAsDropDown(m_btFilter, 0, -240);
		
	}
	/**
	 * Walks the list from the end so that removing index j never shifts an entry not yet visited,
	 * and removes from both lists at the same index.
	 */
	private void filterStart(String Filter)
	{
		// Stored first so the navigation handlers can reapply the same filter after each getFile.
		saveFilter = Filter;
		if (!Filter.equals("*")) {
			// filelistArray 갯수만큼 반복처리
			for (int j = fileListArray.size() - 1; j >= 0; j--) {
				// Folder names end in "/", so nTemp is positive and the removal test never drops
				// them; plain file names give -1.
				String fileName = fileListArray.get(j);
				String[] Filterarr = Filter.split(";");
				// 폴더일 경우 경로 아래부터 검색
				int nTemp = fileName.lastIndexOf("/");

				// 적용되는 확장자명의 개수만큼 찾아서 같은 파일이 없으면 리스트에서 삭제
				boolean bCheck = false;
				// A name is removed only when a bare extension set bCheck without a later match
				// clearing it, and some entry set bCheck1. With "txt;*.doc": "a.pdf" misses both
				// and is removed, "a.doc" is kept because the "*.doc" match clears bCheck, and
				// "a.txt" is kept because bCheck stays false. With a single "txt", any file not
				// ending in "txt" is removed.
				boolean bCheck1 = false;
				for (int k = 0; k < Filterarr.length; k++) {
					int check = Filterarr[k].indexOf("*.");
					if (check < 0) {
						if (fileName.endsWith(Filterarr[k])
								|| fileName.equals("../")) {
							bCheck = false;
							continue;
						}
						
						else if(Filterarr.length != 1){
							bCheck = true;
							continue;
						}
						
						else {
							bCheck = true;
							bCheck1 = true;
							continue;
						}
					} else {
						if (fileName.endsWith(Filterarr[k].substring(
								check + 2, Filterarr[k].length()))
								|| fileName.equals("../")) {
							bCheck = false;
						} else {
							bCheck1 = true;
						}
					}
				}

				// 폴더일때 적용
				if ((nTemp <= 0) && (bCheck == true) && (bCheck1 == true)) {
					// 리스트 파일명 및 경로 삭제
					fileListArray.remove(j);
					filelistPath.remove(j);
				}
			}
			m_fileda.notifyDataSetChanged();
		} else if(Filter.equals("*"))
		{
			// For "*" the folder is reloaded unfiltered, restoring entries a previous filter
			// removed.
			getFile(filePath,false);
		}
	}
	
	
	/**
	 * Send acts per mode: save validates and may extend the name, folder select sends the label's
	 * folder, load and multi-load send checked rows or an empty result. The up, SD card and home
	 * buttons reset all selections before changing folder.
	 */
	@Override
	public void onClick(View v)
	{
		// appMain is only read by the home button, which takes the local project path from its
		// resource manager.
		TalrifenApplication appMain = Talrifen.getInstance().getApplication(applicationName);
		String strFileName = m_edtFilter.getText().toString();
		//----- 전송된 파일명의 null체크 start
		//모든 공백 문자를 제거
		strFileName = strFileName.replaceAll("\\p{Space}","");
		m_edtFilter.setText(strFileName);
		// Whitespace is removed from the box, and strFileName and exPoint reflect the stripped
		// text.
		String fileExt = ".";
		// For "notes" exPoint is -1, for "notes." it is the last index, and for "a.b.txt" it is 3.
		int exPoint = strFileName.lastIndexOf(fileExt);
		if (v==m_btSend)// 전송 버튼
		{
			if(constOpenMode == FileDialog.SAVE) {
				// 파일이름의 길이
				if (m_edtFilter.getText().toString().replaceAll("\\p{Space}",
						"").length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getIdentifier("nofilename", "string",
							this.getPackageName()));
					builder.setPositiveButton(getResources().getIdentifier("ok", "string",
							this.getPackageName()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
					return;
				}
				
				// "*"필터가 아닐 때
				if(defaultextension) {//기본확장자 부여가 true일때
					// Added only when there is no "." or the name ends in one, and only when the
					// active filter is not "*": with filter "txt", both "notes" and "notes."
					// become "notes.txt", while "a.b" is left alone.
					if (exPoint == -1 || (exPoint+1) == strFileName.length()) {//확장자 구분자가 없거나 마지막에 구분자가 있을 때
						String temp = filterArrayList.get(filterindex);
						if (!temp.equals("*") && (exPoint+1) == strFileName.length()) {
							m_edtFilter.setText(strFileName+filterArrayList.get(filterindex));
						} else if (!temp.equals("*")) {
							m_edtFilter.setText(strFileName+"."+filterArrayList.get(filterindex));
						}
					}
				}

				// Read again so the appended extension is part of the compared and sent name.
				strFileName = m_edtFilter.getText().toString();
				if (!strFileName.equals("")) {
					// strListName holds the text of the last row tapped, so the replace prompt
					// appears only when the name equals that row, not whenever a typed name
					// happens to match a file.
					if (strFileName.equals(strListName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage(getResources().getIdentifier("wantreplace",
								"string", this.getPackageName()));
						builder.setPositiveButton(getResources().getIdentifier(
								"ok", "string", this.getPackageName()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The folder comes from the label when the dialog's button
										// is pressed and is turned back into a real path; the box
										// text is read again here.
										String strTempPath = m_tvPathLabel
												.getText().toString();
										strTempPath = PathChangeReal(strTempPath);
										fileEditPath = strTempPath + "/"
												+ m_edtFilter.getText().toString();
										sendJson(constOpenMode, fileEditPath);	
									}
								});
						builder.setNegativeButton(getResources().getIdentifier("cancel",
								"string", this.getPackageName()),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
						return;
					} else {
						String strTempPath = m_tvPathLabel.getText().toString();
						strTempPath = PathChangeReal(strTempPath);
						fileEditPath = strTempPath + "/" + strFileName;
						sendJson(constOpenMode, fileEditPath);
					}
				}
			}
			
			// In save mode selFolder is false and the mode matches neither load value, so nothing
			// below sends a second event.
			if(selFolder) {
				String path = m_tvPathLabel
						.getText().toString();
				path = PathChangeReal(path);
				if(m_fileListView.getChildCount() >= 0) {
					sendJson(constOpenMode, path);
					
				} 
				
			}
			else if(constOpenMode == FileDialog.MULTILOAD || constOpenMode == FileDialog.LOAD) {
				// Returns the adapter ids of checked rows; in load mode this is the single check
				// set by selList.
				long[] checkID = m_fileListView.getCheckItemIds();
				Log.d("FileDialogActivity","checkID.length : " + checkID.length);
				if(checkID.length > 0)
					sendJson(constOpenMode, checkID, null);
				else {
					Log.d("FileDialogActivity","선택한 아이템이 없음..");
					sendJsonNoItem();
				}
			}
			
		}
		
		else if (v==m_btCanel)//취소 버튼
		{
		      sendJsonNoItem();
		}
		
		else if (v==m_btFolderup)//상위버튼
		{
			//상위 버튼 선택아이템 초기화
			m_fileListView.clearChoices();
			strListName = "";
			listNameArrayList.clear();
			// Works on the label text: a root label shows a toast and stays put; otherwise the
			// label is mapped to a real path, its parent is listed, and up is disabled again when
			// that parent is a root.
			String temp = m_tvPathLabel.getText().toString();
			
			// app폴더일때 홈디렉토리에 접근할 수 없게 막음
			if (temp.equals("/home/") || temp.equals("/sd_card/")) {
				Toast.makeText(
						getApplicationContext(),"접근할 수 없습니다",
						Toast.LENGTH_SHORT).show();
			}
			
			else {
					String strTemp2 = PathChangeReal(m_tvPathLabel.getText().toString());
					File mfParent = new File(strTemp2);
					// path 조합해서 상위버튼

					String strtemp = Pathchange(mfParent.getParent(), true);
					if (strtemp.equals("/home/") || strtemp.equals("/sd_card/")) {
						m_btFolderup.setEnabled(false);
					}

					m_tvPathLabel.setText(strtemp
							);

					getFile(mfParent.getParent(),false);
					if(!saveFilter.equals("*"))
					{
						filterStart(saveFilter);
					}

				}
			// In save mode the box returns to the intent's name after each folder change, as in
			// the SD card and home branches.
			if(constOpenMode == FileDialog.SAVE)
			{
				m_edtFilter.setText(saveFileName);
			}
		}

			// sdcard 저장되어있는 장소로 갈때 사용되는 버튼
		else if (v==m_btSdcard)
		{
			// SD카드 사용 가능 여부 체크
			if (availableSDCard()) {
				if(constOpenMode == FileDialog.SAVE)
				{
					m_edtFilter.setText(saveFileName);
				}
				
				m_fileListView.clearChoices();
				strListName = "";
				listNameArrayList.clear();
				// The external storage root is treated as a root, so up stays disabled until a
				// subfolder is opened.
				String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				Log.i("FileDialogActivity","sdcard path=>["+sdcardPath+"]");
				String temp = Pathchange(sdcardPath, true);
				m_tvPathLabel.setText(temp);
				m_btFolderup.setEnabled(false);
				// 파일 리스트를 만들어준다.

				getFile(sdcardPath,false);
				filterStart(saveFilter);
			}
		}

			// app폴더 이용시 홈 버튼
			// 초기 경로로 이동

		else if (v==m_btUserapp)
		{
			if(constOpenMode == FileDialog.SAVE)
			{
				m_edtFilter.setText(saveFileName);
			}
			
			m_fileListView.clearChoices();
			strListName = "";
			listNameArrayList.clear();
			// Home returns to the local project path, which Pathchange labels "/home/".
			String strInitFilePath = appMain.getResourceManager().getLocalProjectPath();
			String temp = Pathchange(strInitFilePath, true);
			m_tvPathLabel.setText(temp);
			// 다시 버튼비활성화
			m_btFolderup.setEnabled(false);

			getFile(strInitFilePath,false);
			filterStart(saveFilter);
		}
	}
	
	
	/** 키보드 이벤트 (Down) */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		// The JSON is built for any key, but only Back sends it and closes; returning true
		// consumes every key, so none gets default handling here.
		JSONObject object = new JSONObject();

		try {
			object.put("reason", 0);
			object.put("path", "");
			object.put("virtualfiles", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// back 버튼이 선택되면 선택 목록을 초기화하고 닫는다.
			Talrifen.getInstance().getApplication(applicationName).sendDeviceEvent(_id,"_onclose", object.toString());
			listNameArrayList.clear();
			strListName = "";
			onBackPressed();
			break;
		
		}
		return true;
	}
	/**
	 * Maps a real path to a label when Mode is true, or to an event path when false. The base is
	 * the local project path when Path starts with "/data/", otherwise the external storage root,
	 * and that prefix is replaced by "/home/", "/sd_card/", "%USERAPP%" or "%SD_CARD%". For base
	 * P, P itself gives "/home/", and P/a/b gives "/home/a/b" or "%USERAPP%a/b".
	 */
	private String Pathchange(String Path, boolean Mode) {
		
		TalrifenApplication mApp = Talrifen.getInstance().getApplication(applicationName);
		// Mode = true: 화면 표시용 경로, Mode = false: 전달용 경로
		Boolean bCheck = Path.startsWith("/data/");
		
		String changePath = "";
		String changepath2 = "";
		if (bCheck) {
			changePath = mApp.getResourceManager().getLocalProjectPath();
		} else {
			changePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// A path no longer than the base leaves an empty remainder; a longer one skips one extra
		// character, the separator after the base.
		boolean isRootPath = Path.length() > changePath.length() ? false : true;			

		if (Mode) {
			if (bCheck) {
				// 홈 디렉토리
				if (isRootPath) {
					changepath2 = "/home/"
							+ Path.substring(changePath.length(), Path.length());
				} else {
					changepath2 = "/home/"
							+ Path.substring(changePath.length() + 1,
									Path.length());
				}
			} else {
				if (isRootPath) {
					changepath2 = "/sd_card/"
							+ Path.substring(changePath.length(), Path.length());
				} else {
					changepath2 = "/sd_card/"
							+ Path.substring(changePath.length() + 1,
							Path.length());
				}
			}
		}
		else {
			if (bCheck) {
				if (isRootPath) {
					changepath2 = "%USERAPP%"
							+ Path.substring(changePath.length(), Path.length());
				} else {
					changepath2 = "%USERAPP%" + Path.substring(changePath
							.length() + 1, Path.length());
				}
			} else {
				if (isRootPath) {
					changepath2 = "%SD_CARD%"
							+ Path.substring(changePath.length(), Path.length());
				} else {
					changepath2 = "%SD_CARD%"
							+ Path.substring(changePath.length() + 1, Path.length());
				}
			}
		}
		return changepath2;
	}
	
	/**
	 * Inverse of the label form: "/home/x" becomes completePath(local project path, "x"), and any
	 * other text is taken to begin with the 9-character "/sd_card/" and is rebuilt under the
	 * external storage root, e.g. "/sd_card/Music" becomes root + "/Music" and the bare
	 * "/sd_card/" becomes root + "/".
	 */
	private String PathChangeReal(String path) {
		
		TalrifenApplication appMain = Talrifen.getInstance().getApplication(applicationName);
		
		if(path.startsWith("/home/")) {
			String localProjectPath = appMain.getResourceManager().getLocalProjectPath();
			// 6 is the length of "/home/", so pos is the part after the label root.
			String pos = path.substring(6, path.length());
			path = TalrifenUtils.completePath(localProjectPath, pos);
		} else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path.substring(9, path.length());
		}
		return path;
	}
}
