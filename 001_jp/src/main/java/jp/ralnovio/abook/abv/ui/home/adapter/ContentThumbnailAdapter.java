/*
 * Renders ContentDto items as square thumbnail tiles with a title, ribbon, selection mark and
 * download state. It maps each content id to its tile's holder so download progress can be pushed
 * into a visible tile without rebinding the list. getView scales and loads the thumbnail, then
 * calls createDownloadView, which sets the thumbnail tap from the download state (open or
 * download, pause, resume); in edit mode a checkbox toggle replaces it. updateDownloadView reuses
 * createDownloadView for one content. The context is taken as a HomeUIActivity for download icons
 * and opening content.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ContentThumbnailAdapter extends AbstractContentListAdapter {

    /**
     * Entries are added on each bind and not removed, so an id may still point at a holder since
     * reused for another content; ViewHolder.contentId is what updateDownloadView checks.
     */
    private ConcurrentHashMap<Long, ViewHolder> viewHolderMap;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Four dp rounded to whole pixels; it is taken off the dimension for the image and added back
     * for the tile's outer size.
     */
    private final int padding;
    private final int thumbnailSize;

    public ContentThumbnailAdapter(Context context, List<ContentDto> listItem) {
        this.context = context;
        this.listItem = listItem;

        // サムネイルサイズの計算
        // サイズから4dp分の余白を引いた大きさに設定する
        padding = (int)(4 * context.getResources().getDisplayMetrics().density + 0.5f);
        int size = context.getResources().getDimensionPixelSize(R.dimen.content_thumbnail_image_size);
        // Example: at density 2.0 padding is (int)(8 + 0.5) = 8 px, so a 200 px dimension gives a
        // 192 px image inside a 200 px tile.
        thumbnailSize = size - padding;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewHolderMap = new ConcurrentHashMap<>();
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView != null)
        {
            view = convertView;
            // Recycled rows always carry a ViewHolder because they are only inflated in this
            // method, which tags each one.
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            view = inflater.inflate(R.layout.item_content_thumbnail_render, null);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) view.findViewById(R.id.content_thumbnail_layout);
            holder.title = (TextView) view.findViewById(R.id.content_title);
            holder.thumbnail = (ImageView) view.findViewById(R.id.content_thumbnail);
            holder.ribbon = (ImageView) view.findViewById(R.id.content_ribbon);
            holder.selected = (ImageView) view.findViewById(R.id.content_selected);
            holder.downloadProgressBar = (ProgressBar) view.findViewById(R.id.content_download_progress);
            holder.downloadIcon = (ImageView) view.findViewById(R.id.content_download_icon);
            view.setTag(holder);
        }

        //対象となる行のデータを取得


        final ContentDto contentDto = listItem.get(position);

        //コンテンツ名の反映
        holder.title.setText(contentDto.contentName);

        Bitmap thumbnailBitmap;

        //事前に読み込んだサムネイルがあれば解放
        if (holder.thumbnail.getDrawable() != null) {
            ((BitmapDrawable)holder.thumbnail.getDrawable()).getBitmap().recycle();
        }

        //サムネイル画像の元サイズを取得
        BitmapFactory.Options options = BitmapUtil.getBitmapDimensions(contentDto.thumbnailNormalPath);

        //縮小率を取得
        float widthScale = (float)thumbnailSize / options.outWidth;
        float heightScale = (float)thumbnailSize / options.outHeight;
        // The larger ratio scales the shorter side to thumbnailSize so the image covers the
        // square; e.g. 400x300 with 192 gives 0.48 and 0.64, so scale 0.64 loads 256x192.
        float scale = Math.max(widthScale, heightScale);

        //サムネイルのサイズを合わせる
        int width = (int)(options.outWidth * scale + 0.5f);
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        int height = (int)(options.outHeight * scale + 0.5f);

        //サムネイルを読み込む
        thumbnailBitmap = BitmapUtil.getResizedBitmap(contentDto.thumbnailNormalPath, width, height, Bitmap.Config.RGB_565, false);
        // A null result falls back to the bundled placeholder drawn at exactly thumbnailSize
        // square.
        if (thumbnailBitmap == null) {
            //サムネイルが存在しない場合
            thumbnailBitmap = BitmapUtil.getResizedBitmapResource(context.getResources(), R.drawable.not_exist_thumbnail, thumbnailSize, thumbnailSize, Bitmap.Config.RGB_565, false);
        }
        ViewGroup.LayoutParams thumbnaillayoutParams = holder.layout.getLayoutParams();
        // The container is padding larger than the image view, leaving the margin around the
        // thumbnail.
        thumbnaillayoutParams.width = thumbnailSize + padding;
        thumbnaillayoutParams.height = thumbnailSize + padding;

        //サムネイルの反映
        holder.thumbnail.setImageBitmap(thumbnailBitmap);
        ViewGroup.LayoutParams imageLayoutParams = holder.thumbnail.getLayoutParams();
        imageLayoutParams.width = thumbnailSize;
        imageLayoutParams.height = thumbnailSize;

        //ダウンロード処理用の画面反映
        createDownloadView(holder, contentDto);

        //サムネイル長押しでサブメニューを展開する
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The long-press menu is bound on every bind, whatever the download or edit state.
                listener.onOpenContentSubmenu(contentDto);
                return true;
        }});

        //IDとHolderの紐付け
        holder.contentId = contentDto.contentId;
        // Stored after binding, with holder.contentId updated first, so updateDownloadView sees
        // the content this holder now shows.
        viewHolderMap.put(contentDto.contentId, holder);
        return view;

    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves are not selectable; all interaction goes through listeners on the
        // thumbnail view.
        return false;
    }

    @Override
    public void updateDownloadView(ContentDto contentDto)
    {
        // Only contents bound at least once have an entry; others are ignored.
        ViewHolder holder = viewHolderMap.get(contentDto.contentId);
        // The id check skips a holder that was recycled for another content after this id was
        // stored.
        if (holder != null && holder.contentId == contentDto.contentId)
        {
            createDownloadView(holder, contentDto);
            // indexOf relies on ContentDto equality; only the first item also triggers a full
            // rebind.
            if (listItem.indexOf(contentDto) == 0)
            {
                notifyDataSetChanged();
            }
        }
    }

    private void createDownloadView(ViewHolder holder, ContentDto contentDto)
    {
        // The thumbnail image view is the tap target; its enabled state and listener are reset on
        // every call, so this can run repeatedly for the same holder.
        ImageView selectedButton = holder.thumbnail;
        final ImageView selected = holder.selected;
        ImageView downloadIcon = holder.downloadIcon;
        ProgressBar downloadProgressBar = holder.downloadProgressBar;


        //ダウンロード処理中の場合
        if (contentDto.downloadingFlg) {

            //ダウンロード一時停止中の場合
            if (contentDto.isDownloadPaused()){
                // Paused download: tapping resumes it, and the progress bar is shown disabled.
                selectedButton.setEnabled(true);

                //クリックでレジューム処理が実行されるように設定
                selectedButton.setOnClickListener(new OnDownloadResumeButtonClickListener(contentDto));
                downloadProgressBar.setEnabled(false);

            } else {

                //初期状態の場合（ダウンロード処理が始まる前の状態）
                if (contentDto.isDownloadInitializing()) {
                    //初期状態のときのみpause処理の実行を無効化
                    selectedButton.setEnabled(false);
                    // Initializing: the thumbnail was disabled just above so no pause can be
                    // requested before the download starts, while the bar stays enabled.
                    downloadProgressBar.setEnabled(true);
                } else {
                    selectedButton.setEnabled(true);
                    // Active download: tapping pauses it.
                    selectedButton.setOnClickListener(new OnDownloadPauseButtonClickListener(contentDto));
                    downloadProgressBar.setEnabled(true);

                }
            }

            //進捗バーの表示
            downloadProgressBar.setProgress(contentDto.downloadProgress);
            // During any download the icon is removed from layout and the bar shows
            // downloadProgress.
            downloadIcon.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
        } else {

            //ダウンロード処理中でなかった場合の処理

            //ダウンロードアイコンの表示
            Integer resourceId = ((jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity) context).getDownloadIconResId(contentDto);
            // Requires the context to be a HomeUIActivity; a null id hides the icon but keeps its
            // space.
            if (resourceId == null) {
                downloadIcon.setVisibility(View.INVISIBLE);
            } else {
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setBackgroundResource(resourceId);
            }

            //ダウンロード中ではないので有効化
            selectedButton.setEnabled(true);
            // Not downloading: tapping asks the activity to open or download the content.
            selectedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity) context).contentOpenOrDownload(contentDto);
            }});

            //不要な進捗バーの非表示
            downloadProgressBar.setProgress(0);
            // Progress is reset to 0 so a reused tile does not show a stale value when a download
            // next starts.
            downloadProgressBar.setVisibility(View.INVISIBLE);
        }

        //編集モードの場合
        if (isEditMode)
        {

            //ダウンロード中の場合
            if (contentDto.downloadingFlg) {

                //チェックボタン非表示
                holder.selected.setVisibility(View.INVISIBLE);

            } else {

                //チェックボタン表示を更新
                holder.selected.setVisibility(View.VISIBLE);
                // In edit mode the check mark appears only for contents not being downloaded.
                setSelectedBackground(holder.selected, contentDto);
            }

            //サムネイルのタップ時の処理を上書き
            selectedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This listener replaces any set above, so edit mode turns off open, pause and
                    // resume; taps during a download do nothing, otherwise they flip isChecked,
                    // redraw the mark and notify the listener.
                    if (!contentDto.downloadingFlg) {

                        //選択状態を更新
                        contentDto.isChecked = !contentDto.isChecked;
                        setSelectedBackground(selected, contentDto);
                        listener.onContentChecked();
                    }
            }});
        } else {

        //編集モードでないので
            holder.selected.setVisibility(View.INVISIBLE);
        }

        //開封状態をリボンに反映
        setRibbonBackground(holder.ribbon, contentDto);

    }

    //選択表示の処理
    private void setSelectedBackground(ImageView button, ContentDto contentDto)
    {
        // check_mark when checked, checkable_mark otherwise.
        if (contentDto.isChecked)
        {

            // 選択済みの場合
            button.setImageResource(R.drawable.check_mark);
        }
        else
        {
            button.setImageResource(R.drawable.checkable_mark);
        }
    }

    private static class ViewHolder
    {
        RelativeLayout layout;
        TextView title;
        ImageView thumbnail;
        ImageView ribbon;
        ImageView selected;
        ProgressBar downloadProgressBar;
        ImageView downloadIcon;
        /**
         * Id of the content last bound to this holder, compared in updateDownloadView.
         */
        long contentId;
    }
}
