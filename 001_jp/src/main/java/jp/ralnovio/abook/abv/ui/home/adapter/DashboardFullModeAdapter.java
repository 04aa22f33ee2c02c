/*
 * Shows ContentDto items on the dashboard as fixed-size thumbnail tiles, each with a title, a
 * ribbon for new, unread or updated state, and a download icon. getView reuses or inflates a tile
 * and hides the selection mark and progress bar. It then scales the thumbnail to cover a square
 * and forwards thumbnail taps to the DashboardAdapterListener along with this adapter. The context
 * must be a DashboardActivity, which supplies the download icon resource.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;

public class DashboardFullModeAdapter extends BaseAdapter{

    protected List<ContentDto> listItem;
    private Context context;
    private LayoutInflater inflater;
    private DashboardNormalModeAdapter.DashboardAdapterListener listener;
    /**
     * Four dp in whole pixels; e.g. density 3.0 gives (int)(12.5) = 12, and thumbnailSize is the
     * dimension less this.
     */
    private final int padding;
    private final int thumbnailSize;

    public DashboardFullModeAdapter(Context context, List<ContentDto> listItem, DashboardNormalModeAdapter.DashboardAdapterListener listener) {
        this.context = context;
        this.listItem = listItem;
        this.listener = listener;
        // サムネイルサイズの計算
        // サイズから4dp分の余白を引いた大きさに設定する
        padding = (int)(4 * context.getResources().getDisplayMetrics().density + 0.5f);
        int size = context.getResources().getDimensionPixelSize(R.dimen.content_thumbnail_image_size);
        thumbnailSize = size - padding;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // listItem must be non-null here.
        return listItem.size();
    }

    @Override
    public ContentDto getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are content ids, so they stay tied to the content rather than its position.
        return listItem.get(position).contentId;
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
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView != null)
        {
            view = convertView;
            // Recycled tiles always carry a ViewHolder because tiles are only inflated and tagged
            // in this method.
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

        //取得対象となるコンテンツを取得
        final ContentDto contentDto = listItem.get(position);

        //不要な表示を非表示に設定
        holder.selected.setVisibility(View.GONE);
        // Both are removed from layout on every bind, since this mode shows neither selection nor
        // progress.
        holder.downloadProgressBar.setVisibility(View.GONE);


        //コンテンツ題名の反映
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
        // The larger ratio fills the square; e.g. a 300x600 image with thumbnailSize 188 gives
        // about 0.627 and 0.313, so scale 0.627 loads 188x376.
        float scale = Math.max(widthScale, heightScale);

        //サムネイルのサイズを合わせる
        int width = (int)(options.outWidth * scale + 0.5f);
        int height = (int)(options.outHeight * scale + 0.5f);

        //サムネイルを読み込む
        thumbnailBitmap = BitmapUtil.getResizedBitmap(contentDto.thumbnailNormalPath, width, height, Bitmap.Config.RGB_565, false);
        // Missing thumbnails fall back to the bundled placeholder at thumbnailSize square.
        if (thumbnailBitmap == null) {
            //サムネイルが存在しない場合
            thumbnailBitmap = BitmapUtil.getResizedBitmapResource(context.getResources(), R.drawable.not_exist_thumbnail, thumbnailSize, thumbnailSize, Bitmap.Config.RGB_565, false);
        }
        ViewGroup.LayoutParams thumbnaillayoutParams = holder.layout.getLayoutParams();

        // The tile is padding larger than the image view, e.g. a 200 px tile around a 188 px
        // image.
        thumbnaillayoutParams.width = thumbnailSize + padding;
        thumbnaillayoutParams.height = thumbnailSize + padding;

        //サムネイルの反映
        holder.thumbnail.setImageBitmap(thumbnailBitmap);
        ViewGroup.LayoutParams imageLayoutParams = holder.thumbnail.getLayoutParams();
        imageLayoutParams.width = thumbnailSize;
        imageLayoutParams.height = thumbnailSize;

        //サムネイルタップ時の処理
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener receives this adapter together with the tapped content.
                listener.onThumbnailClick(contentDto, DashboardFullModeAdapter.this);
        }});

        //開封状態をリボンに反映
        setRibbonBackground(holder.ribbon, contentDto);

        //ダウンロードアイコンの表示
        Integer resourceId = ((DashboardActivity)context).getDownloadIconResId(contentDto);
        // A null id hides the icon while keeping its space, as INVISIBLE rather than GONE.
        if (resourceId == null) {
            holder.downloadIcon.setVisibility(View.INVISIBLE);
        } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.downloadIcon.setBackgroundResource(resourceId);

        }

        return view;

    }

    /**
     * The order of tests picks the badge: downloaded and updated shows updated even if read;
     * downloaded with readingCount above 0 shows nothing; downloaded and unread shows unread; not
     * downloaded shows new only with newFlg. E.g. downloaded, not updated, readingCount 0 gives
     * icon_unread.
     */
    protected void setRibbonBackground(ImageView imageView, ContentDto contentDto) {
        if (contentDto.downloadedFlg) {
            if (contentDto.updatedFlg) {
                // 更新済みの場合
                imageView.setImageResource(R.drawable.icon_updated);
                imageView.setVisibility(View.VISIBLE);
            } else if (contentDto.readingCount > 0) {
                // 既読の場合
                imageView.setVisibility(View.INVISIBLE);
            } else {
                // 未読の場合
                imageView.setImageResource(R.drawable.icon_unread);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (contentDto.newFlg) {
                // 新着の場合
                imageView.setImageResource(R.drawable.icon_new);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
