/*
 * Shows the user's scrapped tips in a two-column grid and loads them from the server one page at a
 * time, keyed by the uid list kept in ScrapPreferences. getDataList posts the request on a
 * background thread, turns the JSON reply into AutoCastMap rows in dataList_tmp and hands them to
 * handleMessage through mHandler. handleMessage appends them to dataList, which the adapter shows,
 * then refreshes the grid and moves pageIndex on. Scrolling to the end requests the next page
 * while totalListNum is still larger than the loaded count. The options menu adds keyword search,
 * a check-box selection mode and deleting the selected or all scraps, and each of these starts
 * loading again from page 1 through searchData.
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
import android.support.v7.widget.LinearLayoutManager;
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
import com.Lansatec.tiphealth.TipDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Implements MyHandelerInterface so that mHandler, which is built with this fragment, can deliver
 * the worker thread's results to handleMessage.
 */
public class ScrapTipFragment extends BaseFragment implements MyHandelerInterface {
    private String LOGTAG = getClass().getSimpleName();

    private RecyclerView mRecycleView;
    private ScrapFragmentAdapter adapter;
    private ScrapPreferences scrapPreferences;

    /**
     * dataList is the list the adapter displays, so it is filled in place and never replaced.
     * dataList_tmp collects one page on the worker thread and is sent as the message object.
     */
    private ArrayList<AutoCastMap> dataList, dataList_tmp;

    private HttpConnection httpCon;

    private String action_page1 = "exerciseScrapList.do";    // 스크랩 리스트

    /**
     * Message codes that handleMessage switches on: a parsed page on success, or an error whose
     * text is in globalMsg.
     */
    final int HTTP_SUCCESS_getDataList = 1;

    final int EXCEPTION = -1;

    /**
     * Set from the server's "total" field and compared with dataList.size() to decide whether more
     * pages remain.
     */
    private int totalListNum = 0;
    /**
     * The 1-based page sent as pageIdx. It advances only after a page has arrived, so a failed
     * request asks for the same page again.
     */
    private int pageIndex = 1;

    /**
     * True only when the last scroll moved down and the final item was on screen.
     */
    private boolean lastItemVisibleFlag = false;

    /**
     * True means the next tap on the select item turns the check boxes on. False means the tap
     * turns them off.
     */
    private boolean listCheckBoxDis = true;

    private LinearLayout scrap_noDataLayout;

    /**
     * Comma-separated uids, each followed by a comma as the delete code expects, such as "12,34,".
     * An empty string means nothing is scrapped and no request is made.
     */
    private String scrapUid = "";
    private String searchKeyword = "";


    public ScrapTipFragment() {
        super();
    }

    public static ScrapTipFragment newInstance() {
        ScrapTipFragment fragment = new ScrapTipFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    private AdapterClickCallBack mAdapterClickCallBack = new AdapterClickCallBack();

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scrap, container, false);


        httpCon = new HttpConnection(getActivity());
        scrapPreferences = new ScrapPreferences(getActivity());

        ImageLoader mImageLoader = ImageLoaderUtil.initImageLoader(getActivity(), R.mipmap.no_content_img, ImageScaleType.NONE);

        mRecycleView = (RecyclerView) view.findViewById(R.id.rv_scrap);
        scrap_noDataLayout = (LinearLayout) view.findViewById(R.id.scrap_noDataLayout);
        // The stored uid list is read once here. After that it changes only through the delete
        // dialogs.
        scrapUid = scrapPreferences.getTipScrapUid();

        // Must run before the adapter is built, because the adapter is handed the dataList created
        // here.
        init();
        final int wantWidthOfScreen = ImageLoaderUtil.getWantWidthOfScreen(getActivity(), 15, 2);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getActivity().getBaseContext(), 2, LinearLayoutManager.VERTICAL, false);
        mRecycleView.setHasFixedSize(true);
        mRecycleView.setLayoutManager(gridLayoutManager);
        adapter = new ScrapFragmentAdapter(getActivity(), dataList, mImageLoader, mAdapterClickCallBack, wantWidthOfScreen);
        mRecycleView.setAdapter(adapter);

        mRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads the next page once scrolling stops at the end. Example: total 25 with 20
                // rows loaded gives 25 > 20, so page 2 is requested. A list holding just one row
                // never pages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastItemVisibleFlag
                        && totalListNum > dataList.size()
                        && dataList.size() > 1) {

                    getDataList();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: first visible position 16 plus 4 visible children reaches 20 of 20
                // items, so the flag is set. Any upward or sideways scroll clears it.
                if (dy > 0) {
                    int visibleItemCount = gridLayoutManager.getChildCount();
                    int totalItemCount = gridLayoutManager.getItemCount();
                    int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();
                    lastItemVisibleFlag = (totalItemCount > 0) && (pastVisibleItems + visibleItemCount >= totalItemCount);
                } else {
                    lastItemVisibleFlag = false;
                }
            }
        });

        if (mOnCreateFragmentListener != null) {
            mOnCreateFragmentListener.onCreate(this);
        }

        // With no saved uids the empty layout is shown and the server is never called.
        if ("".equals(scrapUid)) {
            noDataVisible();
        } else {
            dataVisible();

            getDataList();
        }

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scrap_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {


                        return true;  // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // Closing the search view clears the keyword and reloads the whole list
                        // from page 1.
                        searchData("");

                        return true;  // Return true to collapse action view
                    }
                });

        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(this.getString(R.string.scrap_search_tip_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The submitted text becomes the new search_keyword, and paging restarts from page
                // 1.
                ScrapTipFragment.this.searchData(query);


                searchView.clearFocus();

                // Returning false lets SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });
        // 검색뷰에서 사용할 수 있는 액션인식
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scrab_mng_1:
                // The adapter gets the flag before it flips. The first tap shows the boxes and
                // relabels the item as cancel, and the second tap hides them.
                adapter.setCheckBoxDis(listCheckBoxDis);
                adapter.setCheckBoxVisible(listCheckBoxDis);
                if (listCheckBoxDis) {
                    listCheckBoxDis = false;
                    item.setTitle(getString(R.string.scrap_select_cancel_text));
                } else {
                    listCheckBoxDis = true;
                    item.setTitle(getString(R.string.scrap_select_text));
                }
                try {
                    // If getActivity() returns null here, the NullPointerException is caught and
                    // only its stack trace is printed.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_scrab_mng_2:
                try {
                    checkDelConfirm();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_scrab_mng_3:
                allDelConfirm();
                break;
        }

        return true;
    }


    /**
     * Resets all paging state and the selection mode, then loads page 1 for the keyword. Both
     * delete dialogs and the search view call this.
     */
    private void searchData(String keyword) {
        dataList.clear();
        dataList_tmp.clear();
        totalListNum = 0;
        pageIndex = 1;
        lastItemVisibleFlag = false;
        this.searchKeyword = keyword;
        // Sets the flag to false so the adapter hides the check boxes, then back to true so the
        // next select tap shows them again.
        listCheckBoxDis = false;
        adapter.setCheckBoxDis(listCheckBoxDis);
        adapter.setCheckBoxVisible(listCheckBoxDis);
        listCheckBoxDis = true;
        // Rebuilds the options menu, so the title changed in onOptionsItemSelected returns to the
        // one in the menu resource and matches the reset flag.
        getActivity().invalidateOptionsMenu();

        // The cleared list is still pushed to the adapter so no rows left from before a delete
        // stay on screen.
        if ("".equals(scrapUid)) {
            noDataVisible();
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dataVisible();
            getDataList();
        }
    }

    private void noDataVisible() {
        mRecycleView.setVisibility(View.GONE);
        scrap_noDataLayout.setVisibility(View.VISIBLE);
    }

    private void dataVisible() {
        mRecycleView.setVisibility(View.VISIBLE);
        scrap_noDataLayout.setVisibility(View.GONE);
    }

    private void init() {
        dataList = new ArrayList<AutoCastMap>();
        dataList_tmp = new ArrayList<AutoCastMap>();

        totalListNum = 0;
        pageIndex = 1;
        lastItemVisibleFlag = false;
    }

    /**
     * Written by the worker thread before it sends EXCEPTION, and read in handleMessage. An empty
     * value means no toast is shown.
     */
    private String globalMsg = "";


    /**
     * Only the detail click does anything. Share and scrap clicks are ignored on this screen.
     */
    public class AdapterClickCallBack implements ScrapFragmentAdapter.ClickCallBack {

        public void clickShare(AutoCastMap map) {

        }

        public void clickScrap(ImageView iv_scrap, AutoCastMap map) {

        }

        public void clickDetailInfo(AutoCastMap map) {

            // Opens the tip's detail screen with the row's "uid". This cast assumes the host
            // activity is a BaseActivity.
            TipDetailActivity.startActivity((BaseActivity) getActivity(), map.getString("uid"));
        }
    }


    private final MyHandler mHandler = new MyHandler(this);

    @Override
    public void handleMessage(Message message) {
        try {

            // The progress dialog opened by getDataList is closed for both outcomes before the
            // message is handled.
            hideProgressDialog();

            switch (message.what) {
                case EXCEPTION:
                    if (!"".equals(globalMsg)) {
                        showToast(globalMsg);
                    }
                    break;
                case HTTP_SUCCESS_getDataList:

                    // Copies the page into dataList, which the adapter displays.
                    for (int i = 0; i < ((ArrayList) message.obj).size(); i++) {
                        dataList.add(((ArrayList<AutoCastMap>) message.obj).get(i));
                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pageIndex++;
                    // The worker thread passed this same list as message.obj, so it is cleared only
                    // after its items have been copied into dataList. The next page fills it
                    // again.
                    dataList_tmp.clear();

                    // Shown only when the first page comes back empty, for example when a keyword
                    // matches nothing. The grid is not shown again here.
                    if (dataList.size() == 0) {
                        noDataVisible();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call opens a progress dialog and starts one new thread. The request reads scrapUid,
     * searchKeyword and pageIndex as they are at that moment.
     */
    private void getDataList() {
        showProgressDialog();

        new Thread() {
            public void run() {
                try {

                    HashMap<String, String> mapParam = new HashMap<String, String>();
                    mapParam.put("gubun", "T");
                    mapParam.put("scrap_uid", scrapUid);
                    mapParam.put("search_keyword", searchKeyword);
                    mapParam.put("pageIdx", "" + pageIndex);

                    // Blocking POST to the scrap-list action. The reply is expected to be a JSON
                    // object with FLAG, list, total and MESSAGE keys.
                    String jsonData = httpCon.getPostStream(mapParam, action_page1);

                    Map reqMap = (Map) JSONValue.parse(jsonData);

                    // A reply without FLAG, or one that does not parse, causes an exception here,
                    // which the catch below turns into an EXCEPTION message.
                    if (((String) reqMap.get("FLAG")).equals("SUCCESS")) {
                        JSONArray array = (JSONArray) reqMap.get("list");

                        for (int i = 0; i < array.size(); i++) {
                            // Each array element is parsed again from its string form, and only
                            // the listed fields are copied into the row.
                            Map list = (Map) JSONValue.parse(array.get(i).toString());

                            AutoCastMap cMap = new AutoCastMap();
                            cMap.put("uid", list.get("uid"));
                            cMap.put("subject", list.get("subject"));
                            cMap.put("difficult", list.get("difficult"));
                            cMap.put("time", list.get("time"));
                            cMap.put("number", list.get("number"));
                            cMap.put("summary", list.get("summary"));
                            cMap.put("file_url", list.get("file_url"));
                            cMap.put("profile_file_url", list.get("profile_file_url"));
                            cMap.put("nick_name", list.get("nick_name"));
                            cMap.put("create_date", list.get("create_date"));

                            dataList_tmp.add(cMap);
                        }

                        // "total" must be a numeric string. A missing or non-numeric value throws,
                        // so the page is dropped and EXCEPTION is sent.
                        totalListNum = new Integer((String) reqMap.get("total"));

                        mHandler.sendMessage(mHandler.obtainMessage(HTTP_SUCCESS_getDataList, dataList_tmp));
                    } else {

                        globalMsg = (String) reqMap.get("MESSAGE");

                        mHandler.sendEmptyMessage(EXCEPTION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Exceptions without a message still get shown as a fixed "NULL Exception"
                    // text, because an empty globalMsg would suppress the toast.
                    if (e.getMessage() == null) {
                        globalMsg = "NULL Exception";
                    } else {
                        globalMsg = e.getMessage();
                    }

                    mHandler.sendEmptyMessage(EXCEPTION);
                }
            }
        }.start();
    }


    private void checkDelConfirm() {
        String strMessage = getString(R.string.comm_confirm_delete_text);

        new AlertDialog.Builder(this.getActivity()).setMessage(strMessage).setPositiveButton(getString(R.string.comm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The adapter returns positions in dataList, and these are turned into uids before
                // the stored string is changed.
                ArrayList<Integer> chekeItemIndex = adapter.getCheckItemList();
                ArrayList<String> selectedUidList = new ArrayList<String>();
                for (int i = 0; i < chekeItemIndex.size(); i++) {
                    int index = chekeItemIndex.get(i);

                    selectedUidList.add(dataList.get(index).getString("uid"));
                }

                // When nothing is checked, only a toast is shown and the stored list stays as it
                // was.
                if (selectedUidList.size() == 0) {
                    showToast(getString(R.string.scrap_no_selected));
                } else {
                    for (String uid : selectedUidList) {
                        // Each selected uid is removed whole together with its trailing comma, so
                        // "12,34,112," with uid 12 selected leaves "34,112,".
                        scrapUid = ("," + scrapUid).replace("," + uid + ",", ",").substring(1);
                    }

                    // The edited list is saved first, then searchData reloads page 1 using only
                    // the remaining uids.
                    scrapPreferences.setTipScrapUid(scrapUid);
                    showToast(getString(R.string.scrap_selected_delete_success));

                    searchData("");
                }
            }
        }).setNegativeButton(this.getResources().getString(R.string.comm_cnacel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    private void allDelConfirm() {

        String strMessage = getString(R.string.comm_confirm_delete_text);

        new AlertDialog.Builder(getActivity()).setMessage(strMessage).setPositiveButton(getString(R.string.comm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Clearing the uid string makes searchData show the empty layout without making a
                // request.
                scrapUid = "";
                scrapPreferences.setTipScrapUid(scrapUid);
                showToast(getString(R.string.scrap_all_delete_success));
                searchData("");
            }
        }).setNegativeButton(this.getResources().getString(R.string.comm_cnacel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
