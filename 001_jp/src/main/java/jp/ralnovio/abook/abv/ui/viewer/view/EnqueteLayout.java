/*
 * Hosts a questionnaire page in an EnqueteWebView below a toolbar, inside a white panel. The close
 * button asks for confirmation, and closing and the arrow buttons report to OnWebViewListener. The
 * font and transparency buttons change the page and also send the change to the meeting when
 * sending is allowed. AnswerClient catches the page's answer URL, submits the answer through
 * EnqueteLogic, records it whether or not it was sent, and tells the page to show its end screen.
 * A WebView passed in is reused, so a page in progress survives building the layout again.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.sql.Timestamp;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.EnqueteDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONObject;

/**
 * ページ上のアンケート（テスト・クイズ）オブジェクトの回答画面。
 * <p>
 * 全画面か、画面の左右どちらかの帯としてページの上に重ね、アンケートのHTMLを表示します。
 * 回答は abook-api の URL で受け取り、サーバーへ送ってから記録します。
 * 上部のボタンで閉じる・左右の移動・文字の大きさ・透明度を操作でき、ミーティングの発表者の操作は参加者に送ります。
 */
public class EnqueteLayout extends RelativeLayout {
	private static final String TAG = "EnqueteLayout";

	/** 透明度の切り替え（0〜255） */
	private static final int[] ALPHAS = {255, 191, 128};

	/**
	 * アンケート画面の操作を受け取ります。
	 */
	public interface OnWebViewListener {
		/** 閉じた */
		void close();

		/** 左に寄せる */
		void Left();

		/** 右に寄せる */
		void Right();

		/** 回答画面に触れた */
		void TouchEvent();

		/** 回答画面をなぞっている（ページを送らない） */
		void DisallowMovePage();
	}

	private final Context mContext;
	private final long mContentId;
	private final int mPageNumber;
	private final ActionInfoJSON mActionInfoJSON;
	private final OnWebViewListener mListener;
	/**
	 * Shared meeting singleton; its isSendable check decides whether toolbar actions are
	 * broadcast.
	 */
	private final MeetingManager mMeetingManager = MeetingManager.getInstance();
	private final EnqueteWebView mWebView;
	private final LinearLayout mPanel;

	/**
	 * Index into ALPHAS, starting at 0, which is fully opaque.
	 */
	private int mAlphaIndex = 0;
	/**
	 * Kept so AnswerClient can apply the large font again after each page load.
	 */
	private boolean mIsBigFontSize;

	/**
	 * @param webView 再表示の場合は前回のWebView（nullなら新しく作ってHTMLを読み込む）
	 * @param filePath アンケートのHTMLファイル
	 * @param pixelWidth 帯の幅（全画面の場合は画面の幅）
	 */
	public EnqueteLayout(Context context, EnqueteWebView webView, long contentId, int pageNumber, ActionInfoJSON json,
			String filePath, int pixelWidth, boolean isFullScreen, OnWebViewListener listener) {
		super(context);
		mContext = context;
		mContentId = contentId;
		mPageNumber = pageNumber;
		mActionInfoJSON = json;
		mListener = listener;
		// Clickable, so touches on this layout are consumed here instead of reaching the page
		// below.
		setClickable(true);

		mPanel = new LinearLayout(context);
		mPanel.setOrientation(LinearLayout.VERTICAL);
		mPanel.setBackgroundColor(Color.WHITE);

		LinearLayout toolbar = OverlayToolbar.create(context, 0xFF303030);
		OverlayToolbar.addButton(toolbar, "×", new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEnqueteDialog();
			}
		});
		// The move-left and move-right buttons are only added in the strip form; a full-screen
		// layout has no side to move to.
		if (!isFullScreen) {
			OverlayToolbar.addButton(toolbar, "←", new OnClickListener() {
				@Override
				public void onClick(View v) {
					left();
				}
			});
			OverlayToolbar.addButton(toolbar, "→", new OnClickListener() {
				@Override
				public void onClick(View v) {
					right();
				}
			});
		}
		OverlayToolbar.addButton(toolbar, "A-", new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSmall();
				// The local change comes first, then the flag is sent under the isBigFontSize key.
				sendQuestionnaireAction("isBigFontSize", false);
			}
		});
		OverlayToolbar.addButton(toolbar, "A+", new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontBig();
				sendQuestionnaireAction("isBigFontSize", true);
			}
		});
		OverlayToolbar.addButton(toolbar, mContext.getString(R.string.transparency), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 255, 191, 128, then back to 255; the meeting receives a fraction, e.g.
				// 191 is sent as about 0.75.
				mAlphaIndex = (mAlphaIndex + 1) % ALPHAS.length;
				setAlpha(ALPHAS[mAlphaIndex]);
				sendQuestionnaireAction("alpha", ALPHAS[mAlphaIndex] / 255f);
			}
		});
		mPanel.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A reused view keeps its loaded page and its client. It is detached from its old parent
		// first, because a view can belong to only one parent.
		if (webView != null) {
			mWebView = webView;
			if (mWebView.getParent() != null) {
				((ViewGroup) mWebView.getParent()).removeView(mWebView);
			}
		} else {
			// Only a new view gets AnswerClient and loads the file, so reuse neither replaces the
			// client nor reloads the page.
			mWebView = new EnqueteWebView(context);
			mWebView.setWebViewClient(new AnswerClient());
			mWebView.loadUrl(Uri.fromFile(new java.io.File(filePath)).toString());
		}
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mListener != null) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						mListener.TouchEvent();
					} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
						mListener.DisallowMovePage();
					}
				}
				// Returning false leaves the event to the WebView, so it still scrolls and takes
				// taps; the listener only observes.
				return false;
			}
		});
		// Zero height with weight 1 lets the WebView fill whatever height the toolbar leaves.
		mPanel.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		addView(mPanel, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public EnqueteWebView getWebView() {
		return mWebView;
	}

	public ActionInfoJSON getActionInfoJSON() {
		return mActionInfoJSON;
	}

	/**
	 * 回答を中断して閉じるか確認します（戻るキー）。
	 */
	public void showEnqueteDialog() {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(mContext, R.string.enquete);
		dialog.setMessage(mContext.getString(R.string.enquete_alert_message));
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				close();
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.show();
	}

	/**
	 * 閉じます。
	 */
	public void close() {
		if (mListener != null) {
			mListener.close();
		}
	}

	public void left() {
		if (mListener != null) {
			mListener.Left();
		}
	}

	public void right() {
		if (mListener != null) {
			mListener.Right();
		}
	}

	public void setFontBig() {
		mIsBigFontSize = true;
		// Runs a function in the loaded page; the flag set above lets AnswerClient repeat it after
		// a reload.
		mWebView.loadUrl("javascript:largeFontSize()");
	}

	public void setFontSmall() {
		mIsBigFontSize = false;
		mWebView.loadUrl("javascript:defaultFontSize()");
	}

	/**
	 * 回答画面の不透明度（0〜255）を設定します。
	 */
	public void setAlpha(int alpha) {
		// Clamps to 0..255 and fades the whole panel, toolbar and page together; e.g. 128 gives
		// about 0.5.
		mPanel.setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
	}


	private void sendQuestionnaireAction(String key, Object value) {
		if (!mMeetingManager.isSendable()) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put(key, value);
		// Carries the content, page and object IDs, so receivers can find the same questionnaire.
		mMeetingManager.sendWs("questionnaireAction", mContentId, mPageNumber, mActionInfoJSON.getObjectId(), json);
	}

	/**
	 * アンケートのページの abook-api の URL（クエリが回答）を受け取り、送信・記録します。
	 */
	private class AnswerClient extends WebViewClient {
		private boolean mPageStarted;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The result-send mode is set only on the first finished load for this client; later
			// loads skip it.
			if (!mPageStarted) {
				// 結果はアプリから送る
				view.loadUrl("javascript:setResultSendType(true)");
				mPageStarted = true;
			}
			// Reapplied on every load, since a reload brings back the page's default size.
			if (mIsBigFontSize) {
				view.loadUrl("javascript:largeFontSize()");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any other URL is left to load normally in the WebView.
			if (!url.startsWith("abook-api")) {
				return false;
			}
			// The whole query string is the answer; it is stored in param and submitted without
			// parsing.
			String answer = Uri.parse(url).getQuery();
			Timestamp replyDate = DateTimeUtil.getCurrentTimestamp();
			EnqueteLogic enqueteLogic = AbstractLogic.getLogic(EnqueteLogic.class);
			EnqueteDto dto = new EnqueteDto();
			dto.contentId = mContentId;
			dto.abObjectId = mActionInfoJSON.getObjectId();
			dto.abEnqueteId = mActionInfoJSON.getEnqueteId();
			dto.param = answer;
			dto.replyDateStr = replyDate;
			try {
				// replyFlg holds what enqueteReply returns, and false on either failure path
				// below.
				dto.replyFlg = enqueteLogic.enqueteReply(dto.contentId, dto.abObjectId, replyDate, answer);
			} catch (NetworkDisconnectedException e) {
				// 通信できない場合は未送信として記録し、後で送る
				Logger.w(TAG, "enqueteReply: network disconnected.");
				dto.replyFlg = false;
			} catch (Exception e) {
				Logger.e(TAG, "enqueteReply failed.", e);
				dto.replyFlg = false;
				ABVToastUtil.showMakeText(mContext, R.string.ERROR, Toast.LENGTH_SHORT);
			}
			// Reached on every path, so each answer is stored locally together with its sent flag.
			enqueteLogic.insertEnquete(dto);
			view.loadUrl("javascript:showEnd()");
			// Returning true stops the WebView from trying to load the answer URL.
			return true;
		}
	}
}
