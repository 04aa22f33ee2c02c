/*
 * Builds one row per ProjectDto with four action buttons: panorama edit, information update, work,
 * and related documents. Each is enabled or disabled from the project's type, its report type, its
 * content state, and the member's auth level. The auth level is read from the cached member info
 * once, in the constructor. The content DAO and project logic are queried during getView for each
 * displayed row. Button clicks are passed to the ProjectAdapterListener given through
 * setAdapterListener, which must be set before any button is pressed. Rows themselves are not
 * selectable.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * プロジェクトリストアダプター
 */
public class ProjectListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "ProjectListAdapter";

    /**
     * Looked up per row to see whether a project's content exists and has been downloaded.
     */
    private ContentDao mContentDao;

    /**
     * Replaced wholesale by the constructor and setItem; getCount, getItem and getItemId read it
     * directly.
     */
    private List<ProjectDto> mListItem = new ArrayList<ProjectDto>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * When true, inspection dates are put on a new line after the label.
     */
    private boolean mNormalSizeFlg;

    /**
     * Snapshot taken at construction: 2 shows the work-instruction label, and 1 hides the panorama
     * edit area.
     */
    private int mProjectAuthLevel;
    private ProjectLogic mProjectLogic;

    private List<CategoryContentDto> mProjectContentList;

    /**
     * Called directly from the click handlers with no null check, so it must be set before the
     * user can press a button.
     */
    private ProjectAdapterListener listener;

    public List<ProjectDto> getData()
    {
        return mListItem;
    }

    public ProjectListAdapter(Context context, List<ProjectDto> listItem, boolean normalSizeFlg)
    {
        super();
        mContentDao = AbstractDao.getDao(ContentDao.class);
        // Read only here, so a later change to the member's auth level is not seen by an adapter
        // that already exists.
        mProjectAuthLevel = ABVDataCache.getInstance().getMemberInfo().projectAuthLevel;
        mProjectLogic = AbstractLogic.getLogic(ProjectLogic.class);
        mContext = context;
        mListItem = listItem;
        mNormalSizeFlg = normalSizeFlg;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ボタンを押したときの処理を実装
     */
    public interface ProjectAdapterListener
    {
        /**
         * パノラマ編集ボタン
         * @param project
         */
        void onPanoEdit(ProjectDto project);
        /**
         * 情報更新ボタン
         * @param project
         */
        void onSyncProject(ProjectDto project);
        /**
         * パノラマコンテンツの作成ダイアログを表示する
         * @param project
         */
        void onShowEntryPanoContentDialog(ProjectDto project);

        /**
         * 動線画面か報告画面を表示する
         * @param project
         */
        void onOpenDirectionsOrReportView(ProjectDto project);

        /**
         * 関連資料リストを開く
         * @param project
         */
        void onOpenRelatedContentList(ProjectDto project);
    }

    @Override
    public int getCount()
    {
        return mListItem.size();
    }

    @Override
    public ProjectDto getItem(int position)
    {
        return mListItem.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The project ID serves as the row's stable ID.
        return mListItem.get(position).projectId;
    }

    public void setItem(List<ProjectDto> data)
    {
        // The adapter keeps the given list itself, and the notify call makes the list view redraw
        // from it.
        mListItem = data;
        notifyDataSetChanged();
    }

    public void setAdapterListener(ProjectAdapterListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Returning false makes every row unclickable as a whole; only the buttons inside a row
        // react to touches.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_project_list, parent, false);
            holder = new ViewHolder();
            // findViewById
            holder.tvProjectName = (TextView)convertView.findViewById(R.id.project_name);
            holder.tvDate = (TextView)convertView.findViewById(R.id.project_date);
            holder.tvDescription = (TextView)convertView.findViewById(R.id.description);
            holder.lyPanoEditLayout = (LinearLayout)convertView.findViewById(R.id.layout_pano_edit);
            holder.ivPanoEdit = (ImageView)convertView.findViewById(R.id.btn_pano_edit);
            holder.tvPanoEditText = (TextView)convertView.findViewById(R.id.txt_pano_edit);
            holder.ivInformationUpdate = (ImageView)convertView.findViewById(R.id.btn_information_update);
            holder.tvInformationUpdateText = (TextView)convertView.findViewById(R.id.txt_information_update);
            holder.ivWork = (ImageView)convertView.findViewById(R.id.btn_work);
            holder.tvWorkText = (TextView)convertView.findViewById(R.id.txt_work);
            holder.ivDocumentReference = (ImageView)convertView.findViewById(R.id.btn_document_reference);
            holder.tvDocumentReferenceText = (TextView)convertView.findViewById(R.id.txt_document_reference);

            // タグ保存
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final ProjectDto projectDto = getItem(position);
        if (projectDto != null) {

            // Set only for inspection projects (report type 1) with no reports yet, and read only
            // in the non-panorama branch below.
            boolean disableReport = false;

            // 点検プロジェクトかつ報告書未作成の場合は作業ボタンを非活性にする
            if (1 == projectDto.projectReportType
                    && projectDto.reportCount == 0) {
                disableReport = true;
            }

            // UIへの表示
            holder.tvProjectName.setText(projectDto.projectName);
            if (1 == projectDto.projectReportType) {
                // 点検プロジェクト
                // 点検日時
                if (StringUtil.isNullOrEmpty(projectDto.reportPeriod)) {
                    // An inspection project with no report period shows a no-data message in place
                    // of a date.
                    holder.tvDate.setText(mContext.getString(R.string.date_label_inspect) + " : "
                            + mContext.getString(R.string.msg_no_report_data));
                } else {
                    // The newline is added only when the normal-size flag is set, putting the
                    // period on its own line under the label.
                    holder.tvDate.setText(mContext.getString(R.string.date_label_inspect) + " : "
                            + (mNormalSizeFlg ? "\n" : "") + projectDto.reportPeriod);
                }
            } else {
                // 点検プロジェクト以外
                // 作成日時
                holder.tvDate.setText(mContext.getString(R.string.date_label) + " : "
                        + DateTimeUtil.toString(projectDto.projectStartDate, "yyyy/MM/dd")
                        + " ~ "
                        + DateTimeUtil.toString(projectDto.projectEndDate, "yyyy/MM/dd"));
            }
            holder.tvDescription.setText(projectDto.projectDescriptions);
            // Auth level 2 labels the work button as instruction; any other level labels it as
            // report.
            if (mProjectAuthLevel == 2) {
                holder.tvWorkText.setText(mContext.getString(R.string.work_instruction));
            } else {
                holder.tvWorkText.setText(mContext.getString(R.string.work_report));
            }

            // 初期状態でプロジェクトコンテンツが登録されていないとき
            if (projectDto.contentId == null || projectDto.contentId == 0) {
                // 情報更新ボタン非活性
                setButtonEnabled(holder, 1, false);
                // 同期準備中の場合
            } else if (projectDto.needSyncFlg) {
                // 情報更新のみ活性化
                setButtonEnabled(holder, 1, true);
                // 点検プロジェクトの場合
            } else if (1 == projectDto.projectReportType) {
                // The preference key embeds the project ID, e.g. syncedProjectId_42, and holds the
                // last sync day as yyyyMMdd.
                String syncDate = PreferenceUtil.getUserPref(mContext,
                        String.format("syncedProjectId_%d", projectDto.projectId), "");
                // 点検日が未登録かつ本日未同期の場合、情報更新ボタンを活性にする
                if (StringUtil.isNullOrEmpty(projectDto.reportPeriod)
                        && !syncDate.equals(DateTimeUtil.toString(DateTimeUtil.getCurrentSqlDate(), "yyyyMMdd"))) {
                    setButtonEnabled(holder, 1, true);
                } else {
                    // 非活性化
                    setButtonEnabled(holder, 1, false);
                }
            } else {
                // 点検プロジェクトでない場合は、情報更新ボタンを非活性化
                setButtonEnabled(holder, 1, false);
            }

            // パノラマプロジェクトの場合
            if (projectDto.projectType == 2) {
                holder.lyPanoEditLayout.setVisibility(View.VISIBLE);
                // パノラマコンテンツを作成中の場合は編集・同期・作業ボタンを非活性化にする
                if (projectDto.contentCreatingFlg == true) {
                    // パノラマ編集の非活性
                    setButtonEnabled(holder, 0, false);
                    // 同期
                    setButtonEnabled(holder, 1, false);
                    // 作業ボタン
                    setButtonEnabled(holder, 2, false);
                } else {
                    // パノラマ編集ボタン活性
                    setButtonEnabled(holder, 0, true);
                    // コンテンツ未作成の場合は作業ボタンからパノラマコンテンツ作成ダイアログを開く
                    if (projectDto.contentId == null || projectDto.contentId == 0) {
                        // 作業ボタン活性
                        setButtonEnabled(holder, 2, true);
                        // パノラマ編集ボタン非活性
                        setButtonEnabled(holder, 0, false);
                    } else {
                        // A content ID with no DAO record is treated like content that is not
                        // downloaded.
                        ContentDto content = mContentDao.getContent(projectDto.contentId);
                        if (content != null && content.downloadedFlg) {
                            // 作業ボタン活性
                            setButtonEnabled(holder, 2, true);
                        } else {
                            // 作業ボタン非活性
                            setButtonEnabled(holder, 2, false);
                        }
                    }
                }
            } else {
                // INVISIBLE hides the panorama controls but keeps their space for other project
                // types.
                holder.lyPanoEditLayout.setVisibility(View.INVISIBLE);
                // プロジェクトに紐づくコンテンツが未登録の場合
                if (projectDto.contentId == null || projectDto.contentId == 0) {
                    // 作業報告ボタン非活性
                    setButtonEnabled(holder, 2, false);
                } else {
                    // ContentDtoを取得して、そのコンテンツがダウンロード済みかどうか
                    ContentDto contentDto = mContentDao.getContent(projectDto.contentId);
                    if (contentDto != null) {
                        // Work requires downloaded content and must not be blocked by an
                        // inspection project that has no reports.
                        if (contentDto.downloadedFlg == true && disableReport == false) {
                            // 作業報告ボタン活性
                            setButtonEnabled(holder, 2, true);
                        } else {
                            setButtonEnabled(holder, 2, false);
                        }
                    } else {
                        setButtonEnabled(holder, 2, false);
                    }
                }
            }
            // This runs after the type-based visibility so that auth level 1 always hides the
            // panorama area, with GONE removing its space.
            if (mProjectAuthLevel == 1) {
                holder.lyPanoEditLayout.setVisibility(View.GONE);
            }
            // Click handlers are bound again on every getView because rows are recycled; each
            // captures the final projectDto of its current position.
            holder.ivPanoEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onPanoEdit(projectDto);
                }
            });
            holder.ivInformationUpdate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onSyncProject(projectDto);
                }
            });
            holder.ivWork.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The same rule as the enabling logic: a missing or zero content ID opens the
                    // panorama content entry dialog, and any other ID opens the directions or
                    // report view.
                    if (projectDto.contentId == null || projectDto.contentId == 0) {
                        listener.onShowEntryPanoContentDialog(projectDto);
                    } else {
                        listener.onOpenDirectionsOrReportView(projectDto);
                    }
                }
            });
            holder.ivDocumentReference.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onOpenRelatedContentList(projectDto);
                }
            });
            // Related documents are checked last, with one logic query per row each time it is
            // drawn.
            checkRelatedContent(holder, projectDto.projectId);
        }
        return convertView;
    }

    /**
     * 項目別に、ボタンの活性/非活性
     * index=0:パノラマ編集
     * index=1:同期
     * index=2:作業報告・作業指示
     * index=3:関連資料
     * @param holder
     * @param index
     * @param flg
     */
    private void setButtonEnabled(ViewHolder holder, int index, boolean flg)
    {
        switch (index) {
            case 0: // パノラマコンテンツ編集
                holder.ivPanoEdit.setEnabled(flg);
                holder.tvPanoEditText.setTextColor(mContext.getResources().getColor(
                        flg ? R.color.project_color : R.color.project_disable_color));
                break;
            case 1: // 同期
                holder.ivInformationUpdate.setEnabled(flg);
                holder.tvInformationUpdateText.setTextColor(mContext.getResources().getColor(
                        flg ? R.color.project_color : R.color.project_disable_color));
                break;
            case 2: // 作業報告・作業指示
                holder.ivWork.setEnabled(flg);
                holder.tvWorkText.setTextColor(mContext.getResources().getColor(
                        flg ? R.color.project_color : R.color.project_disable_color));
                break;
            case 3: // 関連資料
                holder.ivDocumentReference.setEnabled(flg);
                holder.tvDocumentReferenceText.setTextColor(mContext.getResources().getColor(
                        flg ? R.color.project_color : R.color.project_disable_color));
                break;
            default:
                break;
        }
    }

    /**
     * プロジェクトに関連資料があるかで関連資料ボタンの活性/非活性を設定する
     *
     * @param holder
     * @param longValue
     */
    private void checkRelatedContent(ViewHolder holder, long longValue)
    {
        // The project ID passed as longValue is checked through ProjectLogic for related content,
        // and the related-documents button (index 3) follows the result.
        if (mProjectLogic.isExistProjectRelatedContent(longValue)) {
            setButtonEnabled(holder, 3, true);
        } else {
            setButtonEnabled(holder, 3, false);
        }
    }

    /**
     * Caches the row's child views so they are looked up only when a row is first inflated.
     */
    private static class ViewHolder
    {
        TextView tvProjectName;
        TextView tvDate;
        TextView tvDescription;
        LinearLayout lyPanoEditLayout;
        ImageView ivPanoEdit;
        TextView tvPanoEditText;
        ImageView ivInformationUpdate;
        TextView tvInformationUpdateText;
        ImageView ivWork;
        TextView tvWorkText;
        ImageView ivDocumentReference;
        TextView tvDocumentReferenceText;
    }
}
