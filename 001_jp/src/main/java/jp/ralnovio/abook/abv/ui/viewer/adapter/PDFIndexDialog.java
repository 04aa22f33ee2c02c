/*
 * Builds a PDF table of contents from an outline JSON tree. The tree is flattened depth-first into
 * two parallel lists, titles and zero-based pages, with each item followed at once by its
 * children. Titles are indented with INDENT once per depth level. showDialog lists the titles. A
 * tap closes the dialog and, if the context is a ContentViewActivity, jumps to the matching page.
 */
package jp.ralnovio.abook.abv.ui.viewer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * PDFの目次を一覧で表示し、選んだ項目のページへ移動します。下の階層の項目は字下げして続けます。
 */
public class PDFIndexDialog {

	/**
	 * Four spaces for each outline level: an item at depth 2 starts with eight spaces.
	 */
	private static final String INDENT = "    ";

	private final Context mContext;
	/**
	 * Parallel to mPages: index i of each list belongs to the same outline item.
	 */
	private final List<String> mTitles = new ArrayList<String>();
	/** 項目のページ（0起点） */
	private final List<Integer> mPages = new ArrayList<Integer>();

	public PDFIndexDialog(Context context, JSONArray outline) {
		mContext = context;
		addItems(outline, 0);
	}

	private void addItems(JSONArray items, int depth) {
		// A null array, whether at the root or as missing children, adds nothing and ends that
		// branch.
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			StringBuilder title = new StringBuilder();
			for (int d = 0; d < depth; d++) {
				title.append(INDENT);
			}
			// A missing title gives an entry that is blank apart from its indent.
			title.append(item.optString(PDFIndexInfoJSON.KEY_TITLE, ""));
			mTitles.add(title.toString());
			// Stored pages are one-based and become zero-based here: page 12 becomes 11, and a
			// missing page defaults to 1 and becomes 0.
			mPages.add(item.optInt(PDFIndexInfoJSON.KEY_PAGE_NUMBER, 1) - 1);
			// Recursing right after the parent keeps each child directly below its parent in the
			// list.
			addItems(item.optJSONArray(PDFIndexInfoJSON.KEY_CHILDREN), depth + 1);
		}
	}

	public void showDialog() {
		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(mContext, R.string.index);
		dialog.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mTitles),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialog.dismiss();
						// Any other context only closes the dialog, with no page jump.
						if (mContext instanceof ContentViewActivity) {
							((ContentViewActivity) mContext).jumpToPage(mPages.get(position));
						}
					}
				});
		dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		dialog.show();
	}
}
