/*
 * Renders each playlist entry as a list row showing the playlist name, the content's title, a
 * square thumbnail, its contract content ID, its download state, the stay time, the slide
 * animation and an icon for interactive information. getView inflates or reuses a row and keeps
 * its child views in a ViewHolder stored as the view tag. It then fills every field from one
 * PlaylistDetailDto. A thumbnail is decoded only for content whose delivery has started; otherwise
 * a resized no_image resource is shown. The two private helpers turn the download flags and the
 * slide code into localized strings.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.DateTimeUtil;

/** プレイリスト詳細のリストアダプター */
public class PlaylistDetailListAdapter extends ArrayAdapter<PlaylistDetailDto>
{
    /**
     * Kept so the helpers can look up strings without a parent view.
     */
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Side length in pixels of the square thumbnail box, read once from list_thumbnail_width; it
     * sizes the decoded bitmap, the fallback image and both layout boxes.
     */
    private final int thumbnailSize;

    public PlaylistDetailListAdapter(Context context, List<PlaylistDetailDto> data)
    {
        // Resource id 0 is passed because getView inflates item_playlist_detail_list itself, so
        // ArrayAdapter's own row inflation is never used.
        super(context, 0, data);
        this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.list_thumbnail_width);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A fresh row is inflated only when there is no recycled view; a recycled row gets its
        // holder back from the tag and skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_playlist_detail_list, parent, false);
            holder = new ViewHolder();

            holder.tvPlaylistName = (TextView)convertView.findViewById(R.id.text_playlist_name);
            holder.layoutPlaylistName = (LinearLayout)convertView.findViewById(R.id.layout_playlist_name);
            holder.ivThumbnail = (ImageView)convertView.findViewById(R.id.img_thumbnail);
            holder.layoutThumbnail = (RelativeLayout)convertView.findViewById(R.id.content_thumbnail_layout);
            holder.tvContentName = (TextView)convertView.findViewById(R.id.text_content_name);
            holder.tvStayTime = (TextView)convertView.findViewById(R.id.text_stay_time);
            holder.tvAnimation = (TextView)convertView.findViewById(R.id.text_animation);
            holder.tvContractContentId = (TextView)convertView.findViewById(R.id.text_contract_content_id);
            holder.tvDownloadStatus = (TextView)convertView.findViewById(R.id.text_download_status);
            holder.ivNavigation = (ImageView)convertView.findViewById(R.id.iv_navigation_interactive_info);

            // タグ保存
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        PlaylistDetailDto item = getItem(position);
        if (item != null) {
            // The text is cleared when there is no playlist, so a recycled row does not keep the
            // previous entry's name.
            if (item.playlist != null) {
                holder.tvPlaylistName.setText(item.playlist.playlistName);
            } else {
                holder.tvPlaylistName.setText("");
            }
            // The whole name header is hidden with GONE rather than INVISIBLE, so rows that do not
            // show the name take no space for it.
            if (item.showPlaylistNameFlg) {
                holder.layoutPlaylistName.setVisibility(View.VISIBLE);
            } else {
                holder.layoutPlaylistName.setVisibility(View.GONE);
            }
            // This stays null when there is no content or it is not yet released, and the no_image
            // fallback below then fills the gap.
            Bitmap thumbnail = null;
            if (item.content != null) {
                // A missing delivery start date counts as unreleased, so such rows show the
                // reserved label and get no thumbnail.
                if (item.content.deliveryStartDate == null || item.content.deliveryStartDate.after(DateTimeUtil.getCurrentDate())) {
                    // リリース前の場合
                    holder.tvContentName.setText(context.getString(R.string.release_reserved_content));
                } else {
                    // リリース後の場合

                    // 非公開設定の場合
                    if (item.content.hideFlg) {
                        holder.tvContentName.setText(context.getString(R.string.unpublished_content));
                    } else {
                        holder.tvContentName.setText(item.content.contentName);
                    }

                    // サムネイルの作成
                    // TODO 共通化
                    BitmapFactory.Options opt = BitmapUtil.getBitmapDimensions(item.content.thumbnailNormalPath);
                    // The larger of the two ratios is used, so the image covers the square; with a
                    // side of 100 and a 200x100 image, scale = max(0.5, 1.0) = 1.0, which gives
                    // 200x100.
                    float scale = Math.max(((float)thumbnailSize / (float)opt.outWidth), ((float)thumbnailSize / (float)opt.outHeight));
                    // Adding 0.5f before the int cast rounds to the nearest pixel instead of
                    // truncating, e.g. 99.6 becomes 100.
                    final int WIDTH = (int)((float)opt.outWidth * scale + 0.5f);
                    final int HEIGHT = (int)((float)opt.outHeight * scale + 0.5f);
                    thumbnail = BitmapUtil.getResizedBitmap(item.content.thumbnailNormalPath, WIDTH, HEIGHT, Bitmap.Config.RGB_565, false);
                }
                // 契約コンテンツIDを表示
                holder.tvContractContentId.setText(context.getString(R.string.content_num) + item.content.contractContentId);
				// ダウンロード状態表示
				holder.tvDownloadStatus.setText(getDownloadStatusName(context, item.content));
            } else {
                // All three content fields are blanked so a reused row shows nothing stale.
                holder.tvContentName.setText("");
                holder.tvContractContentId.setText("");
                holder.tvDownloadStatus.setText("");
            }
            if (thumbnail == null) {
                thumbnail = BitmapUtil.getResizedBitmapResource(context.getResources(), R.drawable.no_image, thumbnailSize, thumbnailSize, Bitmap.Config.RGB_565, false);
            }

            // サムネイルレイアウトの幅を設定
            ViewGroup.LayoutParams paramsLayout = holder.layoutThumbnail.getLayoutParams();
            // The layout params are changed in place, so both the container and the image view are
            // forced to a thumbnailSize square whatever the bitmap's own size.
            paramsLayout.width = thumbnailSize;
            paramsLayout.height = thumbnailSize;

            holder.ivThumbnail.setImageBitmap(thumbnail);

            ViewGroup.LayoutParams paramsImage = holder.ivThumbnail.getLayoutParams();
            paramsImage.width = thumbnailSize;
            paramsImage.height = thumbnailSize;

            // 滞在時間を設定
            holder.tvStayTime.setText(item.stay + getContext().getString(R.string.schedule_second));

            // アニメーションを設定
            holder.tvAnimation.setText(getAnimationName(item.slide));

            // インタラクティブ情報アイコンの表示・非表示設定
            if (item.interactiveInfoList != null && item.interactiveInfoList.size() != 0) {
                // INVISIBLE keeps the icon's space when there is no interactive information, so
                // the row layout stays the same width either way.
                holder.ivNavigation.setVisibility(View.VISIBLE);
            } else {
                holder.ivNavigation.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
    
    /**
     * downloadingFlg is checked first, so it takes priority over downloadedFlg; while downloading,
     * a paused state wins over initializing.
     */
    static String getDownloadStatusName(Context context, ContentDto content) {
		String name;
		if (content.downloadingFlg) {
			if (content.isDownloadPaused()) {
				name = context.getResources().getString(R.string.pausing);
			} else if (content.isDownloadInitializing()) {
				name = context.getResources().getString(R.string.initializing);
			} else {
				name = context.getResources().getString(R.string.downloading);
			}
		} else if (content.downloadedFlg) {
			name = context.getResources().getString(R.string.downloaded);
		} else {
			name = context.getResources().getString(R.string.not_download);
		}
		return name;
	}

    /**
     * Maps slide codes 1, 2 and 4 to fade, scaling and flip; every other value, 0 and 3 included,
     * gives the no-animation label.
     */
    private String getAnimationName(int slide) {
        String name;
        switch (slide) {
            case 1:
                name = context.getString(R.string.slide_show_animation_fade);
                break;
            case 2:
                name = context.getString(R.string.slide_show_animation_scaling);
                break;
            case 4:
                name = context.getString(R.string.slide_show_animation_flip);
                break;
            default:
                name = context.getString(R.string.slide_show_animation_no);
                break;
        }
        return name;
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row.
     */
    private class ViewHolder
    {
        TextView tvPlaylistName;
        LinearLayout layoutPlaylistName;
        ImageView ivThumbnail;
        RelativeLayout layoutThumbnail;
        TextView tvContentName;
        TextView tvStayTime;
        TextView tvAnimation;
        TextView tvContractContentId;
        TextView tvDownloadStatus;
        ImageView ivNavigation;
    }
}
