/*
 * Shows the folder tree as a scrollable list whose rows live in the shared, static ContentMyList
 * folder list. That list is flat: each HierarchicalDto row's folderLevel gives its depth. Opening
 * a folder inserts its children right after it at level + 1, and closing it removes the run of
 * deeper rows that follows. Each change is followed by notifyDataSetChanged on ABVFolderAdapter.
 * When LockDao reports a lock, the list is cut down to the locked folder and taps stop selecting
 * or expanding. Selections go to an OnFolderTransferListener when one is set.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.LockDao;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.bl.dto.LockDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.adapter.ABVFolderAdapter;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.constant.ContentMyListType;
import jp.ralnovio.abook.abv.ui.common.dto.HierarchicalDto;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;

public class ABVFolderView extends HorizontalScrollView {

	private static final String TAG = "ABVFolderView";
	
	/**
	 * Written into every row by folderCountChange before real counts are applied, so rows missing
	 * from the query result show this text.
	 */
	private static String displayZero = " (0) ";
	private int iconImageOn = R.drawable.icon_folder_on;
	private Context context;
	private ListView listView;
	private ABVFolderAdapter customAdapater;
	private CategoryDao categoryDao = AbstractDao.getDao(CategoryDao.class);
	private GroupDao groupDao = AbstractDao.getDao(GroupDao.class);
	private FolderDao folderDao = AbstractDao.getDao(FolderDao.class);
	private LockDao lockDao = AbstractDao.getDao(LockDao.class);
	private View listViewSelectView;
	/**
	 * Width in characters given to every row. It starts at 13, and openFolder only ever raises it
	 * for the life of this view.
	 */
	private int folderMaxLength = 13;
	/**
	 * Stored only for the getters and setters below; no logic in this view reads these two fields.
	 */
	private boolean folderMoveFlg = false;
	private int moveFolderId = -1;

	/**
	 * Holders filled and read by callers through the setters and getters; this view never computes
	 * them.
	 */
	private int favoriteContentCount = 0;
	private int allContentCount = 0;

	/**
	 * Receives the selected folder id; while it is null, selections are not reported.
	 */
	private OnFolderTransferListener mOnFolderTransferListener;
	public void setFolderTransferListener(OnFolderTransferListener listener) {
		mOnFolderTransferListener = listener;
	}
	public interface OnFolderTransferListener {
		/**
		 * folderList is true for taps on a list row and false for taps routed through the adapter
		 * callbacks.
		 */
		public void OnFolderTransfer(int folderId, boolean folderList);
	}
	
	/**
	 * Clears leftover content-move or folder-move state, applies any lock, and loads the top level
	 * if the shared list is empty. It then builds the view. When unlocked with at most one row, it
	 * collapses and reopens the current folder so its children appear; otherwise it only redraws.
	 * The other two constructors repeat this sequence but skip it in the layout editor.
	 */
	public ABVFolderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(context != null){
			this.context = context;
			// コンテンツ移動・フォルダ移動の状態が残っている場合はフォルダリストを初期化する
			if(ContentMyList.contentMoveFlg || ContentMyList.folderMoveFlg){
				ContentMyList.setInitFolder();
			}

			// The lock step runs before the empty check, so a locked list holding one row is not
			// replaced by the top level.
			lockFolderList();
			if (ContentMyList.getFolderList() == null || ContentMyList.getFolderList().size() == 0) {
				setFolderTopData();
			}
			initView();
			if (!ContentMyList.lockFlg && ContentMyList.getFolderList().size() <= 1) {
				clearFolderId(ContentMyList.getFolderId());
				openFolderId(ContentMyList.getFolderId());
			} else {
				customAdapater.notifyDataSetChanged();
			}
		}
	}

	public ABVFolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()){
			return;
		}
			
		if(context != null){
			this.context = context;
			// コンテンツ移動・フォルダ移動の状態が残っている場合はフォルダリストを初期化する
			if(ContentMyList.contentMoveFlg || ContentMyList.folderMoveFlg){
				ContentMyList.setInitFolder();
			}
			
			lockFolderList();
			if (ContentMyList.getFolderList() == null || ContentMyList.getFolderList().size() == 0) {
				setFolderTopData();
			}
			initView();	
			if (!ContentMyList.lockFlg && ContentMyList.getFolderList().size() <= 1) {
				clearFolderId(ContentMyList.getFolderId());
				openFolderId(ContentMyList.getFolderId());	
			} else {
				customAdapater.notifyDataSetChanged();
			}
		}
	}

	public ABVFolderView(Context context) {
		super(context);
		if(isInEditMode()){
			return;
		}
			
		if(context != null){
			this.context = context;
			iconImageOn = R.drawable.icon_category_on;
			iconImageOn = R.drawable.icon_folder_on;
			
			// コンテンツ移動・フォルダ移動の状態が残っている場合はフォルダリストを初期化する
			if(ContentMyList.contentMoveFlg || ContentMyList.folderMoveFlg){
				ContentMyList.setInitFolder();
			}
			

			lockFolderList();
			if (ContentMyList.getFolderList() == null || ContentMyList.getFolderList().size() == 0) {
				setFolderTopData();
			}
			initView();	
			if (!ContentMyList.lockFlg && ContentMyList.getFolderList().size() <= 1) {
				clearFolderId(ContentMyList.getFolderId());
				openFolderId(ContentMyList.getFolderId());
			} else {
				customAdapater.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * フォルダロック
	 */
	private void lockFolderList(){
		LockDto lock = lockDao.getLock();
		// With a lock, the shared list is emptied and given one level-0 row for the locked folder,
		// built from the first row folderDao returns for that id. That folder becomes the current
		// one.
		if(lock != null){
			List<FolderDto> folderList = folderDao.getFolder(lock.folderId);
			ContentMyList.getFolderList().removeAll(ContentMyList.getFolderList());
			ContentMyList.getFolderList().add(setFolderArrayDto(0, folderList.get(0).folderId,folderList.get(0).folderName,folderList.get(0).contentCount,folderList.get(0).displayCount,folderList.get(0).parentFolderId,0,false,false));
			ContentMyList.setFolderId(lock.folderId);
			ContentMyList.lockFolder();
		}
	}

	/**
	 * フォルダ選択遷移
	 */
	private void folderClickTransfer(int position,boolean folderMoveFlg){
		// folderClickEvent collapses the row first, so opening afterwards reloads its children
		// instead of inserting them a second time.
		folderClickEvent(position, folderMoveFlg);
		if (!ContentMyList.lockFlg) {
			openFolder(position);
		}
	}
	/**
	 * フォルダを閉じる場合、選択フォルダを設定
	 */
	private void folderClickCloseTransfer(int position, boolean folderMoveFlg, boolean clearFolder){
		// When clearFolder is true the row is only collapsed and the selection is kept; when false
		// the tap is handled as a selection.
		if (clearFolder) {
			clearFolder(position);
			customAdapater.notifyDataSetChanged();
		} else {
			folderClickEvent(position, folderMoveFlg);
		}
	}
	/**
	 * フォルダをクリック時の動作（展開・閉じるボタン以外）
	 * @param position
	 */
	private void folderClickEvent(int position, boolean folderMoveFlg){
		// Under a lock a tap does nothing: selection, collapse and the listener call are all
		// skipped.
		if(!ContentMyList.lockFlg){
			ContentMyList.setMyList(ContentMyListType.MyLibrary);
			ContentMyList.setFolderPosition(position);
			if(listViewSelectView != null){
				listViewSelectView.setBackgroundColor(getResources().getColor(AppColor.getBackground()));
			}
			clearFolder(position);
			// While a content or folder move is in progress the listener is not called, though the
			// selection and collapse above still happen.
			if(mOnFolderTransferListener != null && !ContentMyList.contentMoveFlg && !ContentMyList.folderMoveFlg){
				mOnFolderTransferListener.OnFolderTransfer(ContentMyList.getFolderList().get(position).getFolderId(),folderMoveFlg);
			}
		}
	}

	/**
	 * フォルダリストを取得
	 */
	private List<FolderDto> getFolderList(int[] parentId){
		List<FolderDto> folderList = null;
		try{
			// When locked, parentId is ignored and only the current folder is fetched. Any
			// exception is logged and null is returned, which setFolderTopData treats as no rows.
			if(ContentMyList.lockFlg){
				folderList = folderDao.getFolder(ContentMyList.getFolderId());
			}else{
				folderList = folderDao.getFolderList(parentId);
			}
		}catch (Exception e) {
			Logger.e ("ABVException DataReLoad", e);
		}
		return folderList;
	}

	/**
	 * Dto変換
	 * @return HierarchicalDto
	 */
	private HierarchicalDto setFolderArrayDto(int relationId, int folderId, String folderName, int contentCount, String displayCount, int parentFolderId, int folderLevel,boolean openFlg,boolean searchAddFlg){
		HierarchicalDto dto = new HierarchicalDto();
		dto.setRelationId(relationId);
		dto.setFolderId(folderId);
		dto.setFolderLevel(folderLevel);
		dto.setFolderName(folderName);
		dto.setContentCount(contentCount);
		dto.setDisplayCount(displayCount);
		dto.setParentFolderId(parentFolderId);
		dto.setOpenFlg(openFlg);
		dto.setCheckFlg(false);
		dto.setCheckShowFlg(false);
		dto.setSearchAddFlg(searchAddFlg);
		return dto;
	}

	/**
	 * 初期フォルダデータ設定
	 */
	private void setFolderTopData(){
		// Parent id -1 requests the top-level folders. Each becomes a closed level-0 row appended
		// to the shared list, and the first one sets the selected position to 0.
		int[] topParentFolderId = {-1};
		List<FolderDto> folderList = getFolderList(topParentFolderId);
		if(folderList != null && folderList.size() > 0){
			for (int i = 0,size = folderList.size();i < size;i++) {
				ContentMyList.getFolderList().add(setFolderArrayDto(0, folderList.get(i).folderId,folderList.get(i).folderName,folderList.get(i).contentCount,folderList.get(i).displayCount,folderList.get(i).parentFolderId,0,false,false));
				if (i == 0) {
					ContentMyList.setFolderPosition(i);
				}
			}
		}
		// Covers the whole list, not just the new rows, so every row shares the current width.
		for (int i = 0; i < ContentMyList.getFolderList().size(); i++) {
			ContentMyList.getFolderList().get(i).setFolderMaxLength(folderMaxLength);
		}
	}
	
	/**
	 * 現在選択されているフォルダを開く
	 * @param folderId
	 */
	private void openFolderId(int folderId) {
		for(int i = 0;i < ContentMyList.getFolderList().size();i++){
			if(ContentMyList.getFolderList().get(i).getFolderId() == folderId){
				openFolder(i);
				break;
			}
		}
	}
	
	/**
	 * フォルダを開く
	 * @param position
	 */
	private void openFolder(int position){
		int folder = ContentMyList.getFolderList().get(position).getFolderId();
		int level = ContentMyList.getFolderList().get(position).getFolderLevel();
		ContentMyList.setFolderPosition(position);
		ContentMyList.getFolderList().get(position).setOpenFlg(true);
		ContentMyList.getFolderList().get(position).setOpenFlg(true);
		int[] parentFolderId = {folder};
		// Children are inserted directly after the opened row, at level + 1, in the order the
		// query returns them.
		List<FolderDto> folderList = getFolderList(parentFolderId);
		
		int size = folderList.size();
		boolean parentFolderFlg = true;
		for (int i = 0; i < size; i++) {
			// フォルダ移動中は移動対象のフォルダを追加せず、以降の挿入位置を詰める
			if(ContentMyList.folderMoveFlg && (!ContentMyList.folderMoveFlg || ContentMyList.getSelectedFolderId() == folderList.get(i).folderId)){
				parentFolderFlg = false;
			} else {
				ContentMyList.getFolderList().add(position + i + (parentFolderFlg ? 1 : 0),setFolderArrayDto(0, folderList.get(i).folderId,folderList.get(i).folderName,folderList.get(i).contentCount,folderList.get(i).displayCount,folderList.get(i).parentFolderId,level + 1,false, false));
			}
		}
		
		int folderMaxLengthWork = folderMaxLength;
		boolean folderMaxLengthFlg = false;
		for (int i = 0; i < ContentMyList.getFolderList().size(); i++) {
			// Needed width is name length + digits of the count + 2 + level. A 10-character name
			// with 120 items at level 2 needs 10 + 3 + 2 + 2 = 17, which exceeds 13 and raises
			// folderMaxLength to 17.
			folderMaxLengthWork = ContentMyList.getFolderList().get(i).getFolderName().length() + String.valueOf(ContentMyList.getFolderList().get(i).getContentCount()).length() + 2 + ContentMyList.getFolderList().get(i).getFolderLevel();
			if(folderMaxLengthWork > folderMaxLength){
				folderMaxLength = folderMaxLengthWork;
				folderMaxLengthFlg = true;;
			}
		}
		// Rows are rewritten only when some row needed more than the previous width.
		if(folderMaxLengthFlg){
			for (int i = 0; i < ContentMyList.getFolderList().size(); i++) {
				ContentMyList.getFolderList().get(i).setFolderMaxLength(folderMaxLength);
			}
		}
		customAdapater.notifyDataSetChanged();
	}

	/**
	 * ロック設定された際に、リストを初期状態にする。
	 */
	public void initLock(){
		// Locked: the row at the current position is kept aside across setInitFolder and appended
		// back, and its folder becomes current. Unlocked: the top level is reloaded and the
		// current folder reopened.
		if(ContentMyList.lockFlg){
			HierarchicalDto hierarchicalDto =  ContentMyList.getFolderList().get(ContentMyList.getFolderPosition());
			ContentMyList.setInitFolder();
			ContentMyList.getFolderList().add(hierarchicalDto);
			ContentMyList.setFolderId(hierarchicalDto.getFolderId());
		}else{
			ContentMyList.setInitFolder();
			setFolderTopData();
			clearFolderId(ContentMyList.getFolderId());
			openFolderId(ContentMyList.getFolderId());
		}
		customAdapater.notifyDataSetChanged();
	}
	
	/**
	 * ビュー読み込み
	 */
	public void initView(){
		Logger.d(TAG, "initView()");
		// Should run once per instance, because HorizontalScrollView accepts a single direct child
		// and throws on a second addView.
		LayoutInflater inflate1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll1 = (LinearLayout) inflate1.inflate(R.layout.layout_folder, null);
		addView(ll1);
		listView = (ListView)findViewById(R.id.listView);
		// The adapter is given the shared list and the click callbacks defined at the end of this
		// class.
		customAdapater = new ABVFolderAdapter(this.context, 0, ContentMyList.getFolderList(),mOnFolderClickTransferListener);
		listView.setAdapter(customAdapater);
		for (int i = 0; i < ContentMyList.getFolderList().size(); i++) {
			ContentMyList.getFolderList().get(i).setFolderMaxLength(folderMaxLength);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Under a lock the tap is ignored; otherwise the row's icon switches to the
					// open image before the row is selected and expanded.
					if (!ContentMyList.lockFlg) {
						((ImageView)view.findViewById(R.id.imgFolder)).setImageResource(iconImageOn);
						folderClickTransfer(position, true);
					}
			}
		});
	}
	/**
	 * 指定フォルダ配下を削除（一律選択クリア）
	 * @param folderId
	 */
	private void clearFolderId(int folderId) {
		for(int i = 0;i < ContentMyList.getFolderList().size();i++){
			if(ContentMyList.getFolderList().get(i).getFolderId() == folderId){
				clearFolder(i);
				break;
			}
		}
	}
	/**
	 * 指定フォルダ配下を削除
	 * @param position
	 */
	private void clearFolder(int position){
		// Removes the run of rows right after position whose level is deeper than the row's own.
		// Each pass removes one row at the same index, so i counts removals and the fixed length
		// bound stops the loop once the tail is used up. Example: with size 5 and row 2 having
		// deeper rows 3 and 4, both are removed at index 3 and the loop ends at i = 5.
		int level = ContentMyList.getFolderList().get(position).getFolderLevel();
		int length = ContentMyList.getFolderList().size();
		position++;
		if(position  < ContentMyList.getFolderList().size()){
			for (int i = position; i < length && level < ContentMyList.getFolderList().get(position).getFolderLevel(); i++) {
				ContentMyList.getFolderList().remove(position);
			}
		}
	}

	/**
	 * 選択フォルダ変更
	 * @param selectFolderId
	 */
	public void selectFolderChange(int selectFolderId){
		
		// Id 0 rebuilds the list from the top level and reopens the current folder. Any other id
		// collapses and reopens that folder, and does nothing when the folder is not among the
		// listed rows.
		if(selectFolderId == 0){
			ContentMyList.getFolderList().clear();
			setFolderTopData();
			clearFolderId(ContentMyList.getFolderId());
			openFolderId(ContentMyList.getFolderId());
		}else{
			clearFolderId(selectFolderId);
			openFolderId(selectFolderId);
		}
	}
	
	/**
	 * 選択フォルダ名取得
	 * @return
	 */
	public String getFolderSelectName(){
		// Unlike getFolderSelectItemName, this does no range check on the stored position.
		return ContentMyList.getFolderList().get(ContentMyList.getFolderPosition()).getFolderName();
	}

	/**
	 * フォルダ削除、移動時などにリストを更新
	 */
	public void refresh(){
		// Empties the list, reloads the top level and then refreshes counts; previously expanded
		// folders are not reopened.
		ContentMyList.getFolderList().removeAll(ContentMyList.getFolderList());
		setFolderTopData();
		folderCountChange();
	}

	private void setfolderCount(int relationId, int parentFolderId, int folderId, String folderName, int contentCount, String displayCount){
		for(int i = 0;i < ContentMyList.getFolderList().size();i++){
			// Updates only the first row whose folder id, parent id and relation id all match.
			// Every row this class creates has relation id 0, the value folderCountChange passes.
			if(
					ContentMyList.getFolderList().get(i).getFolderId() == folderId &&
					ContentMyList.getFolderList().get(i).getParentFolderId() == parentFolderId &&
					ContentMyList.getFolderList().get(i).getRelationId() == relationId
			){
				ContentMyList.getFolderList().get(i).setContentCount(contentCount);
				ContentMyList.getFolderList().get(i).setFolderName(folderName);
				ContentMyList.getFolderList().get(i).setDisplayCount(displayCount);
				break;
			}
			if(!displayZero.equals(displayCount) && ContentMyList.searchFlg){
				continue;
			}
		}
	}
	
	/**
	 * フォルダ数変更
	 */
	public void folderCountChange(){
		try{
			// Collects every row's parent id and resets every count to 0 and displayZero first, so
			// a row missing from the result shows zero instead of a stale count.
			int [] folderIdlist = new int[ContentMyList.getFolderList().size()];
			for(int i = 0;i < ContentMyList.getFolderList().size();i++){
				folderIdlist[i] = ContentMyList.getFolderList().get(i).getParentFolderId();
				ContentMyList.getFolderList().get(i).setContentCount(0);
				ContentMyList.getFolderList().get(i).setDisplayCount(displayZero);
			}
			// A single query covers all listed parents; when locked it returns only the current
			// folder.
			List<FolderDto> folderCountList = getFolderList(folderIdlist);
			for(FolderDto vo:folderCountList){
				setfolderCount(0, vo.parentFolderId, vo.folderId, vo.folderName, vo.contentCount, vo.displayCount);
			}
		}catch (Exception e) {
			Logger.e("Exception ", e);
		}
		// Also runs after an exception, so the list is redrawn with whatever counts were set by
		// then.
		customAdapater.notifyDataSetChanged();
	}
	
	/**
	 * 広バーに表示されているフォルダ名を取得
	 * @return String フォルダ名
	 */
	public String getFolderSelectItemName(){
        if(ContentMyList.getFolderList().size() == 0){
            return null;
        }else if(ContentMyList.getFolderList().size() < (ContentMyList.getFolderPosition() + 1)){
            return ContentMyList.getFolderList().get(0).getFolderName();
        }

		return ContentMyList.getFolderList().get(ContentMyList.getFolderPosition()).getFolderName();
	}

	/**
	 * 広バーに表示されているコンテンツ数を取得
	 * @return int コンテンツ数
	 */
	public int getSelectCount(){
        if(ContentMyList.getFolderList().size() == 0){
            return 0;
        }else if(ContentMyList.getFolderList().size() < (ContentMyList.getFolderPosition() + 1)){
            return ContentMyList.getFolderList().get(0).getContentCount();
        }

		return ContentMyList.getFolderList().get(ContentMyList.getFolderPosition()).getContentCount();
	}

	/**
	 * 広バーに表示されているフォルダ名を更新
	 * @param folderName フォルダ名
	 */
	public void setFolderSelectItemName(String folderName){
		// No range check: the stored position must index an existing row.
		ContentMyList.getFolderList().get(ContentMyList.getFolderPosition()).setFolderName(folderName);
		customAdapater.notifyDataSetChanged();
	}
	/**
	 * お気に入りのコンテンツ件数を設定
	 * @param contentCount
	 */
	public void setFavoriteContentCount(int contentCount){
		this.favoriteContentCount = contentCount;
	}

	/**
	 * お気に入りのコンテンツ件数を取得
	 * @return int contentCount
	 */
	public int getFavoriteContentCount(){
		return favoriteContentCount;
	}

	/**
	 * 全てのコンテンツ件数を設定
	 * @param contentCount
	 */
	public void setAllContentCount(int contentCount){
		this.allContentCount = contentCount;
	}

	/**
	 * 全てのコンテンツ件数を取得
	 * @return int contentCount
	 */
	public int getAllContentCount(){
		return allContentCount;
	}

	/**
	 * 移動フォルダIDを設定
	 * @param folderId
	 */
	public void setMoveFolderId(int folderId){
		this.moveFolderId = folderId;
	}

	/**
	 * 移動フォルダIDを取得
	 * @return int folderId
	 */
	public int getMoveFolderId(){
		return moveFolderId;
	}

	/**
	 * 端末マイリスト時のフォルダ選択制御フラグ取得
	 * @return boolean
	 */
	public boolean getFolderMoveFlg(){
		return folderMoveFlg;
	}
	
	public void setFolderMoveFlg(Boolean selectFlg){
		this.folderMoveFlg = selectFlg;
	}
	
	/**
	 * Callbacks from the adapter's own controls. Both pass folderMoveFlg false, whereas a row tap
	 * in initView passes true.
	 */
	private ABVFolderAdapter.OnFolderClickTransferListener mOnFolderClickTransferListener = new ABVFolderAdapter.OnFolderClickTransferListener() {
		@Override
		public void OnFolderClickTransfer(int position) {
			folderClickTransfer(position, false);
		}
		@Override
		public void OnFolderClickCloseTransfer(int position, boolean clearFolder) {
			folderClickCloseTransfer(position, false, clearFolder);
		}
	};
}
