/*
 * An image view for an image-swap object that carries a target ID and a list of candidate file
 * names. A trigger can find the view by its ID and pick a file by index through fileNameAt.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像差替オブジェクト（タップ以外で切り替わる型）の画像。
 * トリガーは、対象IDが一致するこのビューの画像を、指定番号のファイルに差し替えます。
 */
public class ActionImageView extends ImageView {

	/** 画像差替オブジェクトの対象ID */
	private long mId;
	/**
	 * Starts empty, so getFileName returns null until setFileNames is called; setFileNames keeps
	 * the caller's list, not a copy.
	 */
	private List<String> mFileNames = new ArrayList<String>();

	public ActionImageView(Context context) {
		super(context);
	}

	public void setID(long id) {
		mId = id;
	}

	public long getID() {
		return mId;
	}

	public void setFileNames(List<String> fileNames) {
		mFileNames = fileNames;
	}

	/**
	 * 指定番号の画像のファイル名（コンテンツディレクトリからの相対）。範囲外は最初の画像。
	 */
	public String getFileName(int index) {
		return fileNameAt(mFileNames, index);
	}

	/**
	 * 一覧の指定番号のファイル名。範囲外は最初のファイル（空ならnull）。
	 */
	public static String fileNameAt(List<String> fileNames, int index) {
		// Example: with three names, index 3 or -1 gives the first name; with no names it gives
		// null.
		if (index < 0 || index >= fileNames.size()) {
			return fileNames.isEmpty() ? null : fileNames.get(0);
		}
		return fileNames.get(index);
	}
}
