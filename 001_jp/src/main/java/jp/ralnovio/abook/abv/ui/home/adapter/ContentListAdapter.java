/*
 * Shows content items as rows with a type icon, title, content number, download state and an
 * edit-mode selection marker. Each row's child views sit in a ViewHolder stored as the view's tag,
 * so reused rows skip the lookups. Each bind also records the holder under its content id, which
 * lets updateDownloadView redraw just the download part of a visible row. listItem, listener and
 * isEditMode are inherited fields that getView and createDownloadView read.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * Contentの一覧のListViewに渡すAdaptor
 *
 */
public class ContentListAdapter extends AbstractContentListAdapter
{

    /**
     * 呼び出し元のContext
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Maps a content id to the last holder bound for it. When a view is reused for other content,
     * the old id still maps to that holder, which is why the holder keeps its own contentId.
     */
    private ConcurrentHashMap<Long, ViewHolder> viewHolderMap;

    /**
     * @param context 呼び出し元のActivityContext
     * @param l 一覧に表示するContentDto
     */
    public ContentListAdapter(Context context, List<ContentDto> l)
    {
        this.context = context;
        listItem = l;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewHolderMap = new ConcurrentHashMap<Long, ContentListAdapter.ViewHolder>();
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int index, View view, ViewGroup viewGroup)
    {
        final ViewHolder holder;
        if (view == null) {
            // Inflated without a parent. The ViewHolder is built once per new view and attached as
            // its tag for later reuse.
            view = inflater.inflate(R.layout.item_content_list_render, null);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.content_title);
            holder.tvContentId = (TextView) view.findViewById(R.id.content_id);
            holder.thumbnail = (ImageView)view.findViewById(R.id.content_thumbnail);
            holder.selected = (ImageView)view.findViewById(R.id.content_selected);
            holder.downloadProgressBar = (ProgressBar)view.findViewById(R.id.content_download_progress);
            holder.downloadIcon = (ImageView)view.findViewById(R.id.content_download_icon);
            holder.submenuButton = (ImageButton)view.findViewById(R.id.content_submenu_button);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // DtoからtitleやコンテンツのImageViewにデータの反映
        final ContentDto contentDto = listItem.get(index);

        holder.title.setText(contentDto.contentName);
        // Reader mode hides the number label; otherwise it shows "No." and contractContentId, for
        // example "No.42".
        if (ABVEnvironment.getInstance().isReader)
        {
            holder.tvContentId.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.tvContentId.setText("No." + contentDto.contractContentId);
        }

        // contentType must be non-null. The string picks the type icon, and any value not listed
        // here, including unknown ones, gets the PDF icon.
        if(contentDto.contentType.equals("image")){
            holder.thumbnail.setImageResource(R.drawable.icon_image_file);
        }
        else if(contentDto.contentType.equals("movie")){
            holder.thumbnail.setImageResource(R.drawable.icon_movie_file);
        }
        else if(contentDto.contentType.equals("panoMovie")){
            holder.thumbnail.setImageResource(R.drawable.icon_pano_movie_file);
        }
        else if(contentDto.contentType.equals("panoImage")){
            holder.thumbnail.setImageResource(R.drawable.icon_pano_image_file);
        }
        else if(contentDto.contentType.equals("objectvr")){
            holder.thumbnail.setImageResource(R.drawable.icon_objectvr_file);
        }
        else if(contentDto.contentType.equals("music")){
            holder.thumbnail.setImageResource(R.drawable.icon_music_file);
        }
        else if(contentDto.contentType.equals("html")){
            holder.thumbnail.setImageResource(R.drawable.icon_html_file);
        }
        else if(contentDto.contentType.equals("other")){
            holder.thumbnail.setImageResource(R.drawable.icon_other_file);
        }
        else if(contentDto.contentType.equals("none")){
            holder.thumbnail.setImageResource(R.drawable.icon_no_file);
        }
        else if(contentDto.contentType.equals("url")){
            holder.thumbnail.setImageResource(R.drawable.icon_weblink_file);
        }
        else if(contentDto.contentType.equals("enquete")){
            holder.thumbnail.setImageResource(R.drawable.icon_enquete_file);

        }
        else if(contentDto.contentType.equals("exam")){
            holder.thumbnail.setImageResource(R.drawable.icon_exam_file);
        }
        else{
            holder.thumbnail.setImageResource(R.drawable.icon_pdf_file);
        }

        createDownloadView(holder, contentDto);

        // Keeping the submenu button from taking focus lets the ListView row still take item
        // clicks.
        holder.submenuButton.setFocusable(false);
        holder.submenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOpenContentSubmenu(contentDto);
            }
        });

        // The id is stored on the holder and in the map after binding, so the latest binding
        // replaces any stale entry for this id.
        holder.contentId = contentDto.contentId;
        viewHolderMap.put(contentDto.contentId, holder);

        return view;
    }

    @Override
    public void updateDownloadView(ContentDto contentDto)
    {
        // Example: a holder bound for id 5, then reused for id 9, stays in the map under 5 with
        // contentId 9, so an update for 5 is skipped rather than drawn on id 9's row.
        ViewHolder holder = viewHolderMap.get(contentDto.contentId);
        if(holder != null && holder.contentId == contentDto.contentId)
        {
            createDownloadView(holder, contentDto);

            // Only an update to the item at index 0, found by equals, also redraws the whole list.
            if(listItem.indexOf(contentDto) == 0)
            {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A downloading item shows its progress bar, with a resume icon and a disabled bar when
     * paused, no icon while initializing, and a pause icon otherwise. Other items get an icon from
     * the activity, or none when it returns null, and their progress bar is reset and removed.
     */
    private void createDownloadView(ViewHolder holder, ContentDto contentDto)
    {
        ImageView downloadIcon = holder.downloadIcon;
        ProgressBar downloadProgressBar = holder.downloadProgressBar;

        if(contentDto.downloadingFlg)
        {
            if (contentDto.isDownloadPaused()) {
                downloadIcon.setBackgroundResource(R.drawable.ic_download_resume);
                downloadIcon.setVisibility(View.VISIBLE);
                downloadProgressBar.setEnabled(false);
            } else if (contentDto.isDownloadInitializing()) {
                downloadIcon.setVisibility(View.INVISIBLE);
                downloadProgressBar.setEnabled(true);
            } else {
            downloadIcon.setBackgroundResource(R.drawable.ic_download_pause);
            downloadIcon.setVisibility(View.VISIBLE);
                downloadProgressBar.setEnabled(true);
            }
            downloadProgressBar.setProgress(contentDto.downloadProgress);
            downloadProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            // This cast requires the adapter's context to be a HomeUIActivity.
            Integer resId = ((HomeUIActivity)context).getDownloadIconResId(contentDto);
            if(resId == null)
            {
                downloadIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setBackgroundResource(resId);
            }

            downloadProgressBar.setProgress(0);
            downloadProgressBar.setVisibility(View.GONE);
        }

        // In edit mode, items being downloaded hide the selection marker and cannot show a checked
        // state; outside edit mode the marker takes no space.
        if(isEditMode)
        {
            if(contentDto.downloadingFlg)
            {
                holder.selected.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.selected.setVisibility(View.VISIBLE);
                setSelectedBackground(holder.selected, contentDto);
            }
        }
        else
        {
            holder.selected.setVisibility(View.GONE);
        }
    }

    /**
     * コンテンツが選択されているかされていないかによってImageViewの画像を指定
     * @param selected 選択するの画像設定するImageViewクラス
     * @param contentDto 選択されているかされていないかを判断するためのContentDto
     */
    private void setSelectedBackground(ImageView selected, ContentDto contentDto)
    {
        // The check image follows isChecked each time the row is bound or updated.
        if(contentDto.isChecked)
        {
            selected.setImageResource(R.drawable.icon_content_detail_check_selected);
        }
        else
        {
            selected.setImageResource(R.drawable.icon_content_detail_check_deselected);
        }
    }

    private static class ViewHolder
    {
        TextView title;
        TextView tvContentId;
        ImageView thumbnail;

        ImageView selected;
        ProgressBar downloadProgressBar;
        ImageView downloadIcon;
        ImageButton submenuButton;

        /**
         * Id of the content this holder is currently bound to, compared in updateDownloadView to
         * spot holders reused for other content.
         */
        long contentId;
    }
}
