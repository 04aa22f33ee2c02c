/*
 * Holds the playable and interactive objects of one page in four public lists, tied to the page
 * number given at construction; clear releases the videos before emptying every list.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.ui.viewer.view.Action3DImageView;

/**
 * 1ページ分の、再生・操作の対象になるオブジェクトの一覧（動画、差替動画、3D画像、タップで切り替わる画像）。
 */
public class PageActionList {

	/** ページに埋め込んだ動画 */
	public ArrayList<VideoMountAction> arrayVideoMount = new ArrayList<VideoMountAction>();
	/** トリガーで切り替わる動画 */
	public ArrayList<VideoMountAction> arrayVideoChange = new ArrayList<VideoMountAction>();
	/** 3D画像 */
	public ArrayList<Action3DImageView> array3DImage = new ArrayList<Action3DImageView>();
	/** タップで切り替わる画像 */
	public ArrayList<ImageChangeAction> arrayChangeImageTap = new ArrayList<ImageChangeAction>();

	private final int mPageNumber;

	public PageActionList(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * 動画を解放して一覧を空にします。
	 */
	public void clear() {
		// Each video is released first so its playback stops, its log closes and its frame leaves
		// the layout; clearing the lists alone would not do that.
		for (VideoMountAction action : arrayVideoMount) {
			action.release();
		}
		for (VideoMountAction action : arrayVideoChange) {
			action.release();
		}
		arrayVideoMount.clear();
		arrayVideoChange.clear();
		array3DImage.clear();
		arrayChangeImageTap.clear();
	}
}
