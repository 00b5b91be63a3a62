/*
 * Shows the user's saved health scraps as a two-column grid, fetched page by page from the server
 * using the comma-separated uid string stored in ScrapPreferences. getDataList sends the request
 * on a worker thread, fills dataList_tmp and posts it to mHandler. handleMessage then appends it
 * to dataList, advances pageIndex and refreshes the adapter. searchData resets paging and reloads
 * for a keyword, and both delete dialogs rewrite the stored uid string before calling
 * searchData(""). Scrolling down to the last row loads the next page while fewer than totalListNum
 * items are held.
 */
package com.Lansatec.scrap;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Lansatec.BaseActivity;
import com.Lansatec.R;
import com.Lansatec.lib.util.AutoCastMap;
import com.Lansatec.lib.util.HttpConnection;
import com.Lansatec.lib.util.ImageLoaderUtil;
import com.Lansatec.lib.util.MyHandelerInterface;
import com.Lansatec.lib.util.MyHandler;
import com.Lansatec.tab.BaseFragment;
import com.Lansatec.tiphealth.HealthDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class ScrapHealthFragment extends BaseFragment implements MyHandelerInterface{
	
	private String LOGTAG  = getClass().getSimpleName();
	
	private String action_page1 = "exerciseScrapList.do";
	
	
	/**
	 * Message codes posted by the worker thread and dispatched in handleMessage.
	 */
	final int HTTP_SUCCESS_getDataList = 1;
	final int EXCEPTION = -1;
	
	private RecyclerView mRecycleView;
	private LinearLayout scrap_noDataLayout;
	ArrayList<AutoCastMap> dataList, dataList_tmp;
	private HttpConnection httpCon;
	/**
	 * Total count reported by the server's "total" field; compared with dataList.size() to decide
	 * whether another page exists.
	 */
	private int totalListNum = 0;
	/**
	 * One-based page number sent as pageIdx; it only advances after a page arrives successfully,
	 * so a failed page is requested again with the same index.
	 */
	private int pageIndex = 1;
	/**
	 * Written by onScrolled and read when scrolling stops, so a page is only loaded after a
	 * downward scroll that reached the end.
	 */
	private boolean lastItemVisibleFlag = false;
	private ScrapFragmentAdapter adapter;
	/**
	 * When true, the next "select" tap turns checkboxes on; the value is passed to the adapter and
	 * then flipped.
	 */
	private boolean listCheckBoxDis = true;
	
	private ScrapPreferences scrapPreferences;
	
	private  AdapterClickCallBack mAdapterClickCallBack = new AdapterClickCallBack();
	private final MyHandler mHandler = new MyHandler(this);
	
	/**
	 * Set on the worker thread and shown as a toast by handleMessage when EXCEPTION arrives.
	 */
	private String globalMsg = "";
	/**
	 * Comma-separated uids of saved scraps; when empty, no request is sent and the empty layout is
	 * shown instead.
	 */
	private String scrapUid = "";
	private String searchKeyword = "";
	
	public static ScrapHealthFragment newInstance() {
		ScrapHealthFragment fragment = new ScrapHealthFragment();
        Bundle args = new Bundle();
	    fragment.setArguments(args);
        return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateCustomView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scrap, container, false);
		
		httpCon = new HttpConnection(getActivity());
		scrapPreferences = new ScrapPreferences(getActivity());
		ImageLoader mImageLoader = ImageLoaderUtil.initImageLoader(getActivity(), R.mipmap.no_content_img, ImageScaleType.NONE);
		
		mRecycleView = (RecyclerView) view.findViewById(R.id.rv_scrap);
		scrap_noDataLayout = (LinearLayout) view.findViewById(R.id.scrap_noDataLayout);
		
		// Read before the first getDataList, because the request sends it as scrap_uid.
		scrapUid = scrapPreferences.getHealthScrapUid();
		
		// Must run before the adapter is built: the adapter receives this dataList reference, and
		// handleMessage appends to that same list.
		init();
		
		int wantWidthOfScreen = ImageLoaderUtil.getWantWidthOfScreen(getActivity(), 15F, 2);
		final GridLayoutManager 	gridLayoutManager 		= new GridLayoutManager(getActivity().getBaseContext(), 2, GridLayoutManager.VERTICAL, false);
		mRecycleView.setHasFixedSize(true);
		mRecycleView.setLayoutManager(gridLayoutManager);
		//Adapter
		adapter = new ScrapFragmentAdapter(getActivity(), dataList, mImageLoader, mAdapterClickCallBack, wantWidthOfScreen);
		mRecycleView.setAdapter(adapter);
		
		mRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Example: totalListNum 25 with 20 items held and the last row visible, so page 2
				// is requested once scrolling settles.
				if(newState == RecyclerView.SCROLL_STATE_IDLE && lastItemVisibleFlag){
					if(totalListNum > dataList.size()){
						if(dataList.size() > 1){
							getDataList();
						}
					}
				}
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) {
					int visibleItemCount = gridLayoutManager.getChildCount();
					int totalItemCount = gridLayoutManager.getItemCount();
					int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

					// Example: first visible position 18 plus 2 visible children gives 20, which
					// is at least the 20 items, so the flag becomes true.
					lastItemVisibleFlag = (totalItemCount > 0) && ((pastVisibleItems + visibleItemCount) >= totalItemCount);
				} else {
					// Scrolling up clears the flag, so stopping there never triggers a load.
					lastItemVisibleFlag = false;
				}
			}
		});
		
		if(mOnCreateFragmentListener != null){
			mOnCreateFragmentListener.onCreate(this);
		}
		
		if("".equals(scrapUid)){
			noDataVisible();
		}else{
			dataVisible();
			getDataList();
		}
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.scrap_search, menu);
		
		MenuItem menuSearch = menu.findItem(R.id.action_search);
		MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {
		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		        return true;  // Return true to expand action view
		    }

		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		    	// Collapsing the search field reloads the unfiltered list.
		    	searchData("");
		        return true;  // Return true to collapse action view
		    }
		});
		
		final SearchView searchView = (SearchView) menuSearch.getActionView();
		searchView.setQueryHint(getString(R.string.scrap_search_tip_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchData(query);
				searchView.clearFocus();
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
        		searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_scrab_mng_1: { //선택
				// The adapter receives the current flag before it is flipped, so the first tap
				// shows checkboxes and the menu title changes to cancel.
				adapter.setCheckBoxDis(listCheckBoxDis);
				adapter.setCheckBoxVisible(listCheckBoxDis);
				if(listCheckBoxDis){
					listCheckBoxDis = false;
					item.setTitle(getString(R.string.scrap_select_cancel_text));
				}else{
					listCheckBoxDis = true;
					item.setTitle(getString(R.string.scrap_select_text));
				}
				try{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
			case R.id.action_scrab_mng_2: { //삭제
				try {
					checkDelConfirm();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			}
			case R.id.action_scrab_mng_3: { //전체 삭제
				allDelConfirm();
				break;
			}
		}
		return true;
	}
	
	private void searchData(String keyword){
		// Both lists and all paging state are cleared so the next request starts again at page 1
		// with the new keyword.
		dataList.clear();
		dataList_tmp.clear();
		totalListNum = 0;
		pageIndex = 1;
		lastItemVisibleFlag = false;
		searchKeyword = keyword;
		
		// Forces checkbox mode off in the adapter, then restores the flag to true so the next
		// "select" tap turns it on again; the options menu is rebuilt from its resource.
		listCheckBoxDis = false;
		adapter.setCheckBoxDis(listCheckBoxDis);
		adapter.setCheckBoxVisible(listCheckBoxDis);
		listCheckBoxDis = true;
		getActivity().invalidateOptionsMenu();
		
		// With no stored uids, the now-empty list is shown through the adapter without contacting
		// the server.
		if("".equals(scrapUid)){
			noDataVisible();
			
			try{
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch(Exception e){
				e.printStackTrace();
			}
		}else{
			dataVisible();
			getDataList();
		}
	}
	
	private void noDataVisible(){
		mRecycleView.setVisibility(View.GONE);
		scrap_noDataLayout.setVisibility(View.VISIBLE);
	}
	
	private void dataVisible(){
		mRecycleView.setVisibility(View.VISIBLE);
		scrap_noDataLayout.setVisibility(View.GONE);
	}
	
	
	private void init(){
		dataList = new ArrayList<AutoCastMap>();
		dataList_tmp = new ArrayList<AutoCastMap>();
		totalListNum = 0;
		pageIndex = 1;
		lastItemVisibleFlag = false;
	}
	

	@Override
	public void handleMessage(Message message) {
		
		try {
			// The progress dialog opened by getDataList is closed for both success and failure.
			hideProgressDialog();
			switch(message.what){
			
				case HTTP_SUCCESS_getDataList:
					// message.obj is the same dataList_tmp instance the worker filled. It
					// must be copied into dataList before it is cleared below.
					for(int i = 0; i < ((ArrayList<AutoCastMap>) message.obj).size(); i++) dataList.add(((ArrayList<AutoCastMap>) message.obj).get(i));
					try{
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					} catch(Exception e){
						e.printStackTrace();
					}
					// Advanced only here, after a successful page.
					pageIndex++;
					// Safe to clear at this point because the items were already copied into
					// dataList above.
					dataList_tmp.clear();
					
					// An empty result, such as a search with no matches on page 1, switches to the
					// empty layout.
					if(dataList.size() == 0){
						noDataVisible();
					}
				break;
				case EXCEPTION:
					if(!"".equals(globalMsg)) showToast(globalMsg);
				break;
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	private void getDataList(){
		
		showProgressDialog();
		
		// The network call runs off the main thread; results reach the UI only through mHandler
		// messages.
		Thread thread = new Thread(){ 
			public void run(){
				try{
					Map<String, String> mapParam = new HashMap<String, String> ();
					
					mapParam.put("gubun", "G");
					mapParam.put("scrap_uid", scrapUid);
					mapParam.put("search_keyword", searchKeyword);
					mapParam.put("pageIdx", pageIndex + "");
					
					// The response is parsed as a JSON object with FLAG, list, total and MESSAGE
					// fields. A null result, a missing field or a non-numeric total throws and is
					// caught below, where it is reported as EXCEPTION.
					Map map = (Map) JSONValue.parse(httpCon.getPostStream(mapParam, action_page1));
					
					String flag = (String) map.get("FLAG");
					
					if(flag.equals("SUCCESS")){
						
						JSONArray list1 = (JSONArray) map.get("list");
						
						for(int i = 0; i < list1.size(); i++){
							Map list_map = (Map) JSONValue.parse(list1.get(i).toString());
							
							AutoCastMap<String, Object>	dataMap = new AutoCastMap<String, Object>();
							dataMap.put("uid"			, list_map.get("uid"));
							dataMap.put("subject"		, list_map.get("subject"));
							dataMap.put("difficult"		, list_map.get("difficult"));
							dataMap.put("time"			, list_map.get("time"));
							dataMap.put("number"		, list_map.get("number"));
							dataMap.put("summary"		, list_map.get("summary"));
							dataMap.put("file_url"		, list_map.get("file_url"));
							dataMap.put("profile_file_url"		, list_map.get("profile_file_url"));
							dataMap.put("nick_name"		, list_map.get("nick_name"));
							dataMap.put("create_date"		, list_map.get("create_date"));
							dataList_tmp.add(dataMap);
						}
						
						// The server sends the total as a string, so it is parsed here.
						totalListNum = new Integer((String)map.get("total")).intValue();
						
						// Posts the shared dataList_tmp instance itself rather than a copy.
						mHandler.sendMessage(mHandler.obtainMessage(HTTP_SUCCESS_getDataList, dataList_tmp));
					}else{
						globalMsg = (String) map.get("MESSAGE");
						mHandler.sendEmptyMessage(EXCEPTION);
					}
				}catch(Exception e){
					e.printStackTrace();
					// An exception with no message still gets a non-empty text, so handleMessage
					// shows a toast.
					if(e.getMessage() == null) globalMsg = "NULL Exception";
					else globalMsg = e.getMessage();
					mHandler.sendEmptyMessage(EXCEPTION);
				}
			}
		};
		thread.start();	
	}
	
	private void checkDelConfirm() {
		String alert_str = getString(R.string.comm_confirm_delete_text);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(alert_str) 
			.setPositiveButton(getString(R.string.comm_ok), new DialogInterface.OnClickListener() { // 확인 버튼 설정 
				public void onClick(DialogInterface dialog, int which) { // 확인 버튼 이벤트 처리 
					// Checked positions are indices into dataList and are mapped to their uids.
					ArrayList<Integer> checkItemList = adapter.getCheckItemList();
					
					ArrayList<String> uidList = new ArrayList<String>();
					for(int i = 0; i < checkItemList.size(); i++){
						int position = checkItemList.get(i);
						AutoCastMap dataMap = dataList.get(position);
						uidList.add(dataMap.getString("uid"));
					}
					
					if(uidList.size() == 0){
						showToast(getString(R.string.scrap_no_selected));
					}else{
						// Each uid is removed from the stored string by prefixing a comma so that
						// the first entry can match too. For example, removing 7 from "3,7,9,"
						// gives ",3,7,9,", then ",3,9,", then "3,9," after substring(1).
						for(String keySeq : uidList)
							scrapUid = ("," + scrapUid).replace("," + keySeq + ",", ",").substring(1);
						
						// The shortened uid string is saved before reloading, because searchData
						// and getDataList read scrapUid.
						scrapPreferences.setHealthScrapUid(scrapUid);
						showToast(getString(R.string.scrap_selected_delete_success));
						
						// Reloads from page 1 with the remaining uids.
						searchData("");
					}
					
				} 
			}).setNegativeButton(getResources().getString(R.string.comm_cnacel), new DialogInterface.OnClickListener() { // 취소 버튼 설정 
				@Override
				public void onClick(DialogInterface dialog, int which) { // 취소 버튼 이벤트 처리 
					dialog.dismiss(); // 닫기 
				
				} 
			}).show();
	}
	
	private void allDelConfirm() {
		String alert_str = getString(R.string.comm_confirm_delete_text);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(alert_str) 
			.setPositiveButton(getString(R.string.comm_ok), new DialogInterface.OnClickListener() { // 확인 버튼 설정 
				
				public void onClick(DialogInterface dialog, int which) { // 확인 버튼 이벤트 처리 
					// An empty uid string makes searchData show the empty layout without a
					// request.
					scrapUid = "";
					scrapPreferences.setHealthScrapUid(scrapUid);
					showToast(getString(R.string.scrap_all_delete_success));
					
					searchData("");
				} 
			}).setNegativeButton(getResources().getString(R.string.comm_cnacel), new DialogInterface.OnClickListener() { // 취소 버튼 설정 
				@Override
				public void onClick(DialogInterface dialog, int which) { // 취소 버튼 이벤트 처리 
					dialog.dismiss(); // 닫기 
				
				} 
			}).show();
	}
	
	/**
	 * Receives item taps from ScrapFragmentAdapter; only clickDetailInfo acts, while the share and
	 * scrap callbacks do nothing here.
	 */
	public class AdapterClickCallBack implements ScrapFragmentAdapter.ClickCallBack {
		public void clickShare(AutoCastMap dataBean) {
		}
		public void clickDetailInfo(AutoCastMap singleDataMap) {
			// Opens the detail screen for the tapped item's uid; the host activity is cast to
			// BaseActivity.
			HealthDetailActivity.startActivity((BaseActivity) getActivity(), singleDataMap.getString("uid"));
		}
		public void clickScrap(ImageView yourCheckImgView, AutoCastMap dataBean) {
			
		}
	}
}
