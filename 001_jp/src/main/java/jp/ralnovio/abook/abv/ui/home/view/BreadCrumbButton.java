/*
 * Button for a breadcrumb trail that shows a folder name in black on the breadcrumb background;
 * level and dtoId are public and left for callers to set after construction.
 */
package jp.ralnovio.abook.abv.ui.home.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 *   フォルダ情報を保持したボタン
 */
public class BreadCrumbButton extends Button{
	private BreadCrumbButton(Context context) {	
		super(context);
	}

	public BreadCrumbButton(Context context, String name) {
		super(context);
		this.name = name;
		
		setText(name);
		setTextColor(Color.BLACK);
		setBackgroundResource(R.drawable.btn_breadcrumbs);
		setPadding(10, 0, 40, 0);
	}
	// フォルダ名
	public String name;
	// フォルダ階層の深さ
	public int level;
	// その階層のカレントフォルダId
	public long dtoId;
}
