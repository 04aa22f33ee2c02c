/*
 * Base class for content list adapters. listItem backs getCount, getItem and getItemId; listener
 * is the callback target that the row buttons call into; isEditMode is a public flag for
 * subclasses. setRibbonBackground picks a row badge from the DTO flags. The three button click
 * listeners run the listener's download, pause or resume call on a background AsyncTask. The
 * download listener marks the DTO as downloading before its task starts and undoes that if the
 * listener refuses, calling the subclass's updateDownloadView to redraw both times.
 * setAdapterListener has to be called before any button is clicked, because each task calls
 * listener directly.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * コンテンツ表示リストアダプタ宣言抽象クラス
 *
 */
public abstract class AbstractContentListAdapter extends BaseAdapter {

	/**
	 * コンテンツ操作リスナインターフェイス
	 *
	 */
	public interface AbstractContentListAdapterListener {

		/**
		 * コンテンツダウンロードリスナメソッド
		 * @param contentId コンテンツID
		 * @return ダウンロードの可否
		 */
		boolean onContentDownload(final long contentId);

		/**プログレスバーが表示され、ダウンロード処理中の時にクリスナメソッド
		 * @param contentId ・コンテンツID
		 */
		void onContentDownloadPause(final long contentId);
		/** リスナメソッド
		 *
		 * @param contentDto ・コンテンツ情報Dto
		 */
		void onContentDownloadResume(final ContentDto contentDto);

		/**
		 * コンテンツメニューを開いたリスナメソッド
		 */
		void onOpenContentSubmenu(final ContentDto contentDto);


		/**
		 * コンテンツチェックリスナメソッド
		 */
		void onContentChecked();

		/**
		 * コンテンツを開くリスナーメソッド
		 */
		void onOpenContentView(final long contentId);
	}

	//----------------------------------------------------------------------

    /**
     * リストアップコンテンツリスト情報dtoリスト
     */
	protected List<ContentDto> listItem = new ArrayList<ContentDto>();

    /**
     * 編集モードフラグ
     */
    public boolean isEditMode;

    /**
     * Set through setAdapterListener; the background tasks below dereference it without a null
     * check.
     */
    protected AbstractContentListAdapterListener listener;

	@Override
	public int getCount() {
		return this.listItem.size();
	}

	@Override
	public ContentDto getItem(int position) {
		return this.listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
        // The row id is the content id rather than the position, so ids stay tied to content when
        // the list order changes.
        return this.listItem.get(position).contentId;
	}

	/**
	 * The given list is stored by reference, and notifyDataSetChanged makes the attached view
	 * redraw against it.
	 */
	public void setItem(final List<ContentDto> item) {
		this.listItem = item;
		notifyDataSetChanged();
	}

	/**
	 * コンテンツ表示リスト未読等の標示ビューへのデータ登録メソッド
	 * @param imageView イメージビュー
	 * @param content コンテンツ情報Dto
	 */
	protected void setRibbonBackground(final ImageView imageView, final ContentDto content) {
		// Badge rules: downloaded and updated shows the updated icon; downloaded, not updated and
		// readingCount above 0 hides the badge; downloaded with readingCount 0 shows the unread
		// icon; not downloaded shows the new icon if newFlg is set and hides the badge otherwise.
		// The updated check comes first, so updated content shows that icon even if it has been
		// read.
		if (content.downloadedFlg) {
			if (content.updatedFlg){
				imageView.setImageResource(R.drawable.icon_updated);
				imageView.setVisibility(View.VISIBLE);
			}
			else {
				if (content.readingCount > 0) {
					imageView.setVisibility(View.INVISIBLE);
				}
				else {
					imageView.setImageResource(R.drawable.icon_unread);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			if (content.newFlg) {
				imageView.setImageResource(R.drawable.icon_new);
				imageView.setVisibility(View.VISIBLE);
			}
			else {
			   	imageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setAdapterListener(final AbstractContentListAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * Subclasses redraw a row's download controls from the DTO flags. It is called on the UI
	 * thread from onClick and from onPostExecute.
	 */
	public abstract void updateDownloadView(final ContentDto content);

    /*
     * Download or Downloading
     */
    protected class OnDownloadButtonClickListener implements View.OnClickListener {

        /**
         * The DTO of the row this listener was built for; its flags are changed in place, so the
         * adapter's list sees the change.
         */
        private ContentDto contentDto;

        public OnDownloadButtonClickListener(final ContentDto contentDto) {
            this.contentDto = contentDto;
        }

        @Override
        public void onClick(View v) {
            /** ダウンロードへ **/
            this.contentDto.downloadingFlg = true;
            // The flag is set and the row redrawn before the task starts, so the downloading state
            // shows immediately rather than after the background call.
            updateDownloadView(this.contentDto);

            AsyncTask<Params, Void, Result> task = new AsyncTask<Params, Void, Result>() {

                @Override
                protected Result doInBackground(Params... params) {
                    Result result = new Result();
                    // The listener's answer runs on a worker thread, and the boolean it returns
                    // decides whether the downloading state is kept.
                    result.result = listener.onContentDownload(params[0].contentId);
                    return result;
                }

                protected void onPostExecute(Result result) {
                    // onPostExecute runs on the UI thread. A false result clears downloadingFlg
                    // and redraws the row back to its idle state; true leaves the flag set.
                    if (!result.result) {
                        OnDownloadButtonClickListener.this.contentDto.downloadingFlg = false;
                        updateDownloadView(OnDownloadButtonClickListener.this.contentDto);
                    }
                }

            };

            Params params = new Params();
            params.contentId = this.contentDto.contentId;
            task.execute(params);

        }

    }

    /*
     * Downloading or Downloading Pause
     */
    protected class OnDownloadPauseButtonClickListener implements View.OnClickListener {

        private ContentDto contentDto;

        public OnDownloadPauseButtonClickListener(final ContentDto contentDto) {
            this.contentDto = contentDto;
        }

        @Override
        public void onClick(View v) {
            AsyncTask<Params, Void, Void> task = new AsyncTask<Params, Void, Void>() {
                @Override
                protected Void doInBackground(Params... params) {
                    // Only the content id is passed on to pause; this listener makes no view
                    // update of its own.
                    listener.onContentDownloadPause(params[0].contentId);
                    return null;
                }
            };

            Params params = new Params();
            params.contentId = this.contentDto.contentId;
            task.execute(params);
        }

    }

    /*
     * Download Pause or Downloading
     */
    protected class OnDownloadResumeButtonClickListener implements View.OnClickListener {

        private ContentDto contentDto;

        public OnDownloadResumeButtonClickListener(final ContentDto contentDto) {
            this.contentDto = contentDto;
        }

        @Override
        public void onClick(View v) {
            AsyncTask<Params, Void, Void> task = new AsyncTask<Params, Void, Void>() {
                @Override
                protected Void doInBackground(Params... params) {
                    // Resume passes the whole DTO that this listener holds, rather than an id.
                    listener.onContentDownloadResume(OnDownloadResumeButtonClickListener.this.contentDto);
                    return null;
                }
            };

            Params params = new Params();
            params.contentId = this.contentDto.contentId;
            task.execute(params);
        }

    }

}
