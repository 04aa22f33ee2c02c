/*
 * Shows content search results that arrive in the intent as a serialized ContentDto list. The list
 * can be re-sorted by a radio group, and tapping a row opens that content's detail screen. Each
 * sort replaces mSearchedContentList with a sorted copy and then calls showResult, which builds a
 * new adapter, item listener and count from the current list. The search button reopens the
 * activity named in "fromClassName" and finishes this one. onDownloadedContentDetail handles the
 * download outcome for a detail: a failure shows an error toast, and any other state opens the
 * detail.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.comparator.ContentDtoComparator;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.home.adapter.SearchResultListAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.AbstractContentListHelper;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;

public class SearchResultActivity extends ABVUIActivity {

	/**
	 * Current results in display order; every sort swaps this reference for a new list.
	 */
	private List<ContentDto> mSearchedContentList; /* 検索結果一覧. */

	private ContentSortingType contentSortingType = ContentSortingType.ContentName; /* 表示順. */
	private SearchDivisionType searchDivisionType; /* 検索分割. */
	private SortDirection sortDirection; /* ソートの方向. */

	String contentTypes[];
	private int locationType;
	private String fromClassName = null;

	public static final String TAG = "SearchResultActivity"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search_result);
		
		sortDirection = SortDirection.ASC;
		getIntent().getIntExtra("key.searchType", 0);
		fromClassName = getIntent().getStringExtra("fromClassName");

		// The extra must hold an ArrayList of ContentDto, because the cast is to that type.
		mSearchedContentList  = (ArrayList<ContentDto>) getIntent().
				getSerializableExtra("key.contentResult");
				
		findViewById(R.id.close_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), fromClassName);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		
		//ソートタイプ
		RadioGroup sortGroup = (RadioGroup) findViewById(R.id.sort_type_group);
		sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each sort type is paired with its own code for
				// AbstractContentListHelper.getSortDirection: 2 for delivery date, 4 for download
				// date and 0 for name.
				if ( checkedId == R.id.delivery_date ) {
					contentSortingType = ContentSortingType.DeliveryStartDate;
					sortDirection = AbstractContentListHelper.getSortDirection(2);
				}
				else if ( checkedId == R.id.download_date ) {
					contentSortingType = ContentSortingType.DownloadDate;
					sortDirection = AbstractContentListHelper.getSortDirection(4);
				} else {
					contentSortingType = ContentSortingType.ContentName;
					sortDirection = AbstractContentListHelper.getSortDirection(0);
				}
				// The list is copied into an array, sorted, and wrapped again; Arrays.asList gives
				// a fixed-size list backed by that array.
				ContentDto[] contents = mSearchedContentList.toArray(new ContentDto[mSearchedContentList.size()]);
				Arrays.sort(contents, new ContentDtoComparator(contentSortingType, sortDirection));
				mSearchedContentList = Arrays.asList(contents);
				// The whole list view is rebuilt with a new adapter rather than refreshing the old
				// one.
				showResult();
			}
		});
		
		if ( locationType == 1) {
			findViewById(R.id.download_date).setVisibility(View.GONE);
		}

		((TextView)findViewById(R.id.search_text)).setText(getABVUIDataCache().searchText);

		// First display uses the order the list arrived in; the radio group's ordering applies
		// only after a change.
		showResult();
		
		Logger.d(TAG, "onCreate end");
	}
	
	@Override
	public void finish() {
		super.finish();
		Logger.d(TAG, "finish");
	}
	
		
	/**
	 * 結果を表示する．
	 */
	private void showResult() {

		try {
			// Called on create and after every sort, so each time it attaches a new adapter and a
			// click listener bound to that adapter.
			final SearchResultListAdapter adapter =
					new SearchResultListAdapter(getApplicationContext(), mSearchedContentList);
			final ListView listView = (ListView)findViewById(R.id.search_result_list);
			// When the adapter has no items, the no_data view is shown in place of the list.
			listView.setEmptyView(findViewById(R.id.no_data));
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row is looked up in this call's adapter, so positions match the order
					// currently displayed.
					final ContentDto selectContent = adapter.getItem(position);

					String CName = convertClassName(SearchResultActivity.class.getName());
					contentDetailActivityMove(selectContent.contentId, CName);
				}
			});

			TextView countTextView = (TextView)findViewById(R.id.search_count);
			// The count is the list size, for example "3" for three results and "0" for an empty
			// list.
			if (mSearchedContentList.size() > 0) {
				countTextView.setText(mSearchedContentList.size()+"");
			} else {
				countTextView.setText("0");
			}
		} catch(Exception e){
			// Any failure while building the view is only logged, which leaves whatever the list
			// view showed before.
			Logger.e(TAG, "showResult error:"+e);
		}
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        // Back is acted on at key release by finishing directly; all other keys go to the base
        // class.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
	
	boolean mSearchErrorFlag = false;
	@Override
	public void onDownloadedContentDetail(final HttpDownloadSimpleNotification notification) {
		// Only a failed download shows an error; every other state is treated as ready and opens
		// the detail.
		if( notification.getDownloadState() == HttpDownloadState.failed) {
			// The popup and toast work is posted through the base class handler rather than run
			// inline in the notification callback.
			handler.post( new Runnable() {
				@Override
				public void run() {
					closeProgressPopup();
					// A device that is out of storage gets the storage error message; every other
					// failure gets code L120.
					if (ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification.getError()))
						handleErrorMessageToast(ErrorCode.STORAGE_ERROR);
					else
						handleErrorMessageToast(ErrorCode.L120);
				}
			} );
		} else {
			String CName = HomeUIActivity.class.getName();
			// The notification's custom information must be the content id as a Long, otherwise
			// the cast throws.
			contentDetailActivityMove((Long)notification.getCustomInformation(), CName);
		}
	}
}
