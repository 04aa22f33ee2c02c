/*
 * Wraps SimpleSideDrawer and records which side it last opened: -1 for left, 1 for right, 0 for
 * closed. The value is updated after each open, close and toggle so closeOpenedDrawer can close
 * that side.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.navdrawer.SimpleSideDrawer;

/**
 * SideDrawer의 wapper 클래스 
 * 열린 사이드 메뉴의 상태값을 저장함
 */
@SuppressLint("ViewConstructor")
public class ABookSideDrawer extends SimpleSideDrawer {

	// -1: 왼쪽 열림, 1: 오른쪽 열림, 0: 닫힘
	private int mOpenedSideMenuStatus;
	
	public ABookSideDrawer(Activity act) {
		super(act);
		mOpenedSideMenuStatus = 0;
	}
	
	@Override
	public void openLeftSide()
	{
		super.openLeftSide();
		mOpenedSideMenuStatus = -1;
	}
	
	@Override
	public void openRightSide()
	{
		super.openRightSide();
		mOpenedSideMenuStatus = 1;
	}

	@Override
	public void closeLeftSide()
	{
		super.closeLeftSide();
		mOpenedSideMenuStatus = 0;
	}
	
	@Override
	public void closeRightSide()
	{
		super.closeRightSide();
		mOpenedSideMenuStatus = 0;
	}
	
	@Override
	public void toggleLeftDrawer()
	{
		super.toggleLeftDrawer();
		// Any recorded open side counts here, so toggling left while the right is recorded open
		// records closed.
		mOpenedSideMenuStatus = (mOpenedSideMenuStatus == 0)?-1:0;
	}
	
	@Override
	public void toggleRightDrawer()
	{
		super.toggleRightDrawer();
		mOpenedSideMenuStatus = (mOpenedSideMenuStatus == 0)?1:0;
	}
	
	public void closeOpenedDrawer()
	{
		// A status of 0 matches no case, so nothing is closed.
		switch(mOpenedSideMenuStatus)
		{
		case -1:
			closeLeftSide();
			break;
		case 1:
			closeRightSide();
			break;
		}
	}
}
