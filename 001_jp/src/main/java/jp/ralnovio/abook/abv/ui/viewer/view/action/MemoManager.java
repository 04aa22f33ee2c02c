/*
 * Places memo icons on a zoomable page layout and runs the dialog that creates, edits, deletes,
 * copies or cuts a memo. Each icon is tagged with its memoId, and setIconStatus finds icons by
 * that tag to fade, restore or remove them. New memos are stored through MemoLogic, while edits
 * and deletions go straight to ContentMemoDao. Copy and cut hand the memo to
 * MemoLogic.setContentMemoToCopy.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.MemoLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * ページ上のメモ（アイコンと入力ダイアログ）を扱います。
 * <p>
 * メモのアイコンはページのレイアウトにメモIDをタグにして置き、タップすると内容を編集・削除・コピー・切り取りできます。
 * コピー・切り取りしたメモは、ページの長押しメニューの「貼り付け」で別の場所に置けます。
 */
public class MemoManager {

	/** アイコンの状態：通常 */
	public static final int ICON_STATUS_NORMAL = 1;
	/** アイコンの状態：切り取り中（半透明） */
	public static final int ICON_STATUS_CUT = 0;
	/** アイコンの状態：削除 */
	public static final int ICON_STATUS_REMOVED = -1;

	/** アイコンの大きさ（dp） */
	private static final int ICON_SIZE_DP = 40;
	/**
	 * Alpha for a cut icon; setIconStatus with ICON_STATUS_NORMAL sets it back to 1.
	 */
	private static final float CUT_ALPHA = 0.4f;

	private static ContentMemoDao sContentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
	private static MemoLogic sMemoLogic = AbstractLogic.getLogic(MemoLogic.class);

	private MemoManager() {
	}

	/**
	 * メモのアイコンを、メモの表示座標（viewX, viewY）を中心にして置きます。
	 */
	public static void addMemoIcon(final ZoomRelativeLayout layout, final ContentMemoDto memo) {
		Context context = layout.getContext();
		// Converts dp to pixels with a truncating cast, for example 40 dp at density 2.0 gives an
		// 80-pixel square.
		int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
		ImageButton icon = new ImageButton(context);
		icon.setImageResource(R.drawable.icon_mydata_memo);
		icon.setBackgroundColor(0);
		icon.setPadding(0, 0, 0, 0);
		icon.setScaleType(ImageButton.ScaleType.FIT_CENTER);
		icon.setContentDescription(context.getString(R.string.memo));
		// The tag lets setIconStatus find this icon again through findViewWithTag, which returns
		// only the first view whose tag equals memoId.
		icon.setTag(memo.memoId);
		// A memo with both copyFlg and delFlg set is drawn faded, matching what the cut button
		// does to an icon already on the page.
		if (memo.copyFlg && memo.delFlg) {
			icon.setAlpha(CUT_ALPHA);
		}
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener keeps this same memo object, so text saved later in the dialog is
				// what the next tap shows.
				showMemoDialog(layout, memo);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		// Left and top margins centre the icon on the memo point: viewX 300 with an 80-pixel icon
		// gives a left margin of 260.
		params.setMargins(memo.viewX - size / 2, memo.viewY - size / 2, 0, 0);
		layout.addView(icon, params);
	}

	/**
	 * メモの入力ダイアログを表示します。新しいメモ（memoIdなし）は保存でページに追加します。
	 */
	public static void showMemoDialog(final ZoomRelativeLayout layout, final ContentMemoDto memo) {
		final Context context = layout.getContext();
		// A null memoId marks a memo not yet stored, which decides the buttons shown and what
		// saving does.
		final boolean isNew = memo.memoId == null;

		final EditText editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editText.setMinLines(3);
		editText.setText(memo.memo);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(20, 20, 20, 20);
		content.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(context, R.string.memo);
		if (!isNew) {
			// 既存のメモはコピー・切り取りもできる
			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			Button copyButton = new Button(context);
			copyButton.setText(R.string.copy);
			copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sMemoLogic.setContentMemoToCopy(memo, false);
					dialog.dismiss();
				}
			});
			buttons.addView(copyButton);
			Button cutButton = new Button(context);
			cutButton.setText(R.string.cut);
			cutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cut fades the icon rather than removing it, so the memo stays visible in
					// place.
					sMemoLogic.setContentMemoToCopy(memo, true);
					setIconStatus(layout, memo.memoId, ICON_STATUS_CUT);
					dialog.dismiss();
				}
			});
			buttons.addView(cutButton);
			content.addView(buttons);
		}
		dialog.setView(content);

		dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				memo.memo = editText.getText().toString();
				memo.updateDate = DateTimeUtil.getCurrentUTCDate();
				if (isNew) {
					// Both timestamps come from one UTC reading, so a new memo's insertDate equals
					// its updateDate.
					memo.insertDate = memo.updateDate;
					sMemoLogic.insertContentMemo(memo);
					// The icon is added after insertContentMemo and is tagged with whatever memoId
					// the memo holds at that point.
					addMemoIcon(layout, memo);
				} else {
					// 同じメモIDのまま内容を置き換える
					sContentMemoDao.deleteMemo(memo);
					// No icon is added here: the existing icon keeps its tag, and its listener
					// already refers to the edited memo.
					sContentMemoDao.insertMemo(memo);
				}
			}
		});
		if (isNew) {
			// A new memo gets only Cancel; Delete and a neutral Cancel are offered only for stored
			// memos.
			dialog.setNegativeButton(R.string.cancel, null);
		} else {
			dialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					sContentMemoDao.deleteMemo(memo);
					// The icon goes after the stored memo is deleted; if no icon carries the id,
					// setIconStatus returns without change.
					setIconStatus(layout, memo.memoId, ICON_STATUS_REMOVED);
				}
			});
			dialog.setNeutralButton(R.string.cancel, null);
		}
		dialog.show();
	}

	/**
	 * メモのアイコンの表示を変えます。
	 * @param status ICON_STATUS_NORMAL（通常）、ICON_STATUS_CUT（切り取り中）、ICON_STATUS_REMOVED（取り除く）
	 */
	public static void setIconStatus(ZoomRelativeLayout layout, String memoId, int status) {
		View icon = layout.findViewWithTag(memoId);
		if (icon == null) {
			return;
		}
		// Any status other than REMOVED or CUT, including ICON_STATUS_NORMAL, resets the icon to
		// full opacity.
		switch (status) {
			case ICON_STATUS_REMOVED:
				layout.removeView(icon);
				break;
			case ICON_STATUS_CUT:
				icon.setAlpha(CUT_ALPHA);
				break;
			default:
				icon.setAlpha(1f);
				break;
		}
	}
}
