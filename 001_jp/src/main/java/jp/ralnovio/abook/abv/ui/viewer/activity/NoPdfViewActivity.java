/*
 * Shows the common toolbar for content viewed without a PDF page view. The toolbar has buttons for
 * exit, going back to a link's source, history, a popup menu (toggle favorite, return to the call
 * screen) and remote meeting start, pause, exit and promote. Which buttons show is decided by
 * configureRemote from the meeting's subscribed and paused states, together with the Check edition
 * flags. Linked content of media or other non-document types in the Check edition reduces the
 * toolbar to its back buttons. Callers can fetch the toolbar or add views to the main frame.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;

public class NoPdfViewActivity extends ABVContentViewActivity {

	private static final String TAG = "NoPdfViewActivity";

	private ImageButton btnLinkOriginalBack;
	private ImageButton mBtnRemoteStart;
	private ImageButton exitBtn;
	private ImageButton historyListBtn;
	private ImageButton promoteBtn;
	private ImageButton pauseBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.content_common_toolbar);

		this.exitBtn = (ImageButton)findViewById(R.id.btn_exit);
		this.exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "[exit] click!!");
				finishActivity();
				// The activity finishes first; the home screen is then opened only when the
				// promoter-call condition holds.
				if(isMoveToHomeWhenCallingByPromoter()) {
					Intent intent = new Intent(NoPdfViewActivity.this, HomeUIActivity.class);
					NoPdfViewActivity.this.startActivity(intent);	
				}
				
			}
		});

		btnLinkOriginalBack = (ImageButton) findViewById(R.id.btn_link_original_back);
		btnLinkOriginalBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "[btn_link_original_back] click!!");
				goToBack();
			}
		});

		this.historyListBtn = (ImageButton)findViewById(R.id.btn_history_list);
		this.historyListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHistoryList(v);
			}
		});

		// Hide History if this ABook is for Check.
		if(ABVEnvironment.getInstance().isABookCheck()) {
			this.historyListBtn.setVisibility(View.INVISIBLE);
		}

		subMenuBtn = (ImageButton)findViewById(R.id.btn_sub_menu);
		this.subMenuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				mShowedPopupWindow = new ABVPopupListWindow(NoPdfViewActivity.this);
				if (isNormalSize()) {
					mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
				} else {
					mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
				}

				ArrayList<String> items = new ArrayList<String>();

				// The favorite state and whether the item is shown are captured as finals when the
				// menu opens, so item positions match the list that was built.
				final boolean isExist = contentLogic.isExsitContentFavorite(getContentId());
				final boolean isShowFavatite = isShowFavoriteItem();


				if (isShowFavatite) {
					if (isExist) {
						items.add(getRString(R.string.remove_favorite_content));
					} else {
						items.add(getRString(R.string.add_favorite_content));
					}
				}
				if(SeePreferenceHelper.getInstance().isCalling()){
					items.add(getString(R.string.back_call_screen));
				}

				mShowedPopupWindow.setRepresentNames(items);
				mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions follow the built list: with the favorite item, 0 toggles it
						// and 1 returns to the call; without it, 0 returns to the call. For
						// example, not showing favorites while calling gives a one-item list whose
						// position 0 calls showPhoneScreen.
						switch(position){
						case 0:
							if (isShowFavatite) {
								contentLogic.setFavoriteContent(getContentId(), !isExist);
							} else {
								showPhoneScreen();
							}
							break;
						case 1:
							showPhoneScreen();
							break;
						}
						mShowedPopupWindow.dismiss();
					}
				});
				mShowedPopupWindow.showAsDropDown(v);
			}
		});

		// チェック版の場合はメニューボタンを非表示にする
		if(ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
			subMenuBtn.setVisibility(View.GONE);
		}

		mBtnRemoteStart = (ImageButton) this.findViewById(R.id.btn_remote_start);
		mBtnRemoteStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start clears the paused state and pause sets it, each followed by
				// configureRemote to refresh the buttons.
				meetingManager.setPaused(false);
				configureRemote();
			}
		});
		exitMeetingBtn = (ImageButton)findViewById(R.id.btn_exitMeeting);
		exitMeetingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.v(TAG, "exit onClick");
				showMeetingExitDialog();
			}
		});
		promoteBtn = (ImageButton) this.findViewById(R.id.btn_promote);
		promoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.v(TAG, "promote onClick");
				sendPromoteRequest();
			}
		});
		// pause
		pauseBtn = (ImageButton) this.findViewById(R.id.btn_remote_pause);
		pauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.v(TAG, "remoteOnOff onClick");
				meetingManager.setPaused(true);
				configureRemote();
			}
		});

		// Check edition linked content skips the meeting layout, because the block below may hide
		// those buttons instead.
		if (!(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent)) {
			configureRemote();
		}

		// If the linked content is a media or other non-document file, replace backButton.
		if(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
			ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
			ContentDto contentDto = contentDao.getContent(contentId);

			// Eight content types count as non-document; for these the exit button gets the
			// first-back image, the link-back button is shown and every other button is removed.
			if("image".equals(contentDto.contentType) || "movie".equals(contentDto.contentType)
					|| "panoImage".equals(contentDto.contentType) || "panoMovie".equals(contentDto.contentType)
					|| "objectvr".equals(contentDto.contentType)
					|| "music".equals(contentDto.contentType)
					|| "none".equals(contentDto.contentType)
					|| "other".equals(contentDto.contentType)){

				exitBtn.setBackgroundResource(R.drawable.btn_first_back);
				btnLinkOriginalBack.setVisibility(View.VISIBLE);
				historyListBtn.setVisibility(View.GONE);
				subMenuBtn.setVisibility(View.GONE);
				mBtnRemoteStart.setVisibility(View.GONE);
				exitMeetingBtn.setVisibility(View.GONE);
				promoteBtn.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void configureRemote(){
		// Three layouts follow: subscribed and paused shows start; subscribed and live shows
		// pause, exit-meeting and promote; unsubscribed shows exit and history.
		if(meetingManager.isSubscribed()){
			exitBtn.setVisibility(View.INVISIBLE);
			historyListBtn.setVisibility(View.INVISIBLE);
			if(meetingManager.isPaused()){
				// A favorite option of 1 shows the menu except when both Check flags are true, in
				// which case its visibility is left as it was.
				if(Options.getInstance(this).getFilerFavorite() == 1){
					//チェック版の場合はお気に入り（メニュー）ボタンを消す。
					if(!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
						subMenuBtn.setVisibility(View.VISIBLE);
					}

				} else {
					subMenuBtn.setVisibility(View.GONE);
				}
				mBtnRemoteStart.setVisibility(View.VISIBLE);
				pauseBtn.setVisibility(View.GONE);
				exitMeetingBtn.setVisibility(View.GONE);
				promoteBtn.setVisibility(View.GONE);
			} else {
				subMenuBtn.setVisibility(View.GONE);
				mBtnRemoteStart.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.VISIBLE);
				exitMeetingBtn.setVisibility(View.VISIBLE);
				promoteBtn.setVisibility(View.VISIBLE);
			}
		} else {
			exitBtn.setVisibility(View.VISIBLE);
			historyListBtn.setVisibility(View.VISIBLE);
			if(Options.getInstance(this).getFilerFavorite() == 1){
				//チェック版の場合はお気に入り（メニュー）ボタンを消す。
				if(!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
					subMenuBtn.setVisibility(View.VISIBLE);
				}

			} else {
				subMenuBtn.setVisibility(View.GONE);
			}
			mBtnRemoteStart.setVisibility(View.GONE);
			pauseBtn.setVisibility(View.GONE);
			switchMeetingExitButton();
			promoteBtn.setVisibility(View.GONE);
		}
		// Hide History if this ABook is for Check.
		if(ABVEnvironment.getInstance().isABookCheck()) {
			this.historyListBtn.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void finishActivity(){
		Logger.d(TAG , "finishActivity");
		// Finishes this activity, then closes only the linked content views for Check edition
		// linked content, or every content view otherwise.
		this.finish();

		// Linked content in the Check edition closes all linked content views.
		if(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent){
			ActivityHandlingHelper.getInstance().finishAllLinkContentViewActivity();
		} else {
			ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
		}
	}

	protected View getToolbar() {
		return findViewById(R.id.toolbar);
	}

	protected void addViewToMainFrame(View view) {
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		mainFrame.addView(view);
	}

}
