/*
 * Renders each content item of the home screen as a panel row: title with a type icon, thumbnail,
 * download state, badges, delivery period, category, group, size and, when the payment service
 * option is on, open, download or purchase buttons. getView inflates or reuses a row and binds it,
 * and createDownloadView and configurePaymentButton rebuild the parts that change while a download
 * runs. Each bound holder is registered in viewHolderMap under its content id, so
 * updateDownloadView can redraw one row from a download callback without rebinding the whole list.
 * Clicks go back through the listener, and through HomeUIActivity when the context is cast to it.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SubscriptionHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.helper.BillingHelper;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ContentPanelAdapter extends AbstractContentListAdapter {

    /**
     * Log tag used when a purchase flow throws.
     */
    private final String TAG = ContentPanelAdapter.class.getSimpleName();

    private Context context;

    private LayoutInflater inflater;

    /**
     * Pixel gap around a thumbnail, equal to 4dp rounded to the nearest pixel; at density 2.0 this
     * is 4 * 2 + 0.5 = 8.5, truncated to 8.
     */
    private final int padding;

    /**
     * Target bitmap size is the panel dimension minus the padding, and the frame is later set back
     * to bitmap size plus padding.
     */
    private final int thumbnailSizeWidth;

    private final int thumbnailSizeHeight;

    /**
     * Formats partial download amounts with two decimals and grouping, so 1 MB at 50 percent
     * becomes "0.50".
     */
    private DecimalFormat df;

    /**
     * Maps a content id to the holder last bound for it. A recycled row stays under its old id
     * too, so a lookup must check the holder's contentId before using it.
     */
    private ConcurrentHashMap<Long, ViewHolder> viewHolderMap;

    /**
     * Contract-level switches read once in the constructor; later contract changes are not seen by
     * an existing adapter.
     */
    private boolean pdfSendMail;

    private boolean isReaderContentShare;

    private boolean isReader;

    /**
     * Valid subscriptions read once at construction, and only when the payment option is on;
     * otherwise the field stays null.
     */
    private List<SubscriptionHistoryDto> subscribeAllValidList;

    /**
     * Caches display metrics, contract flags and the subscription snapshot, so the adapter should
     * be created again when any of these change.
     */
    public ContentPanelAdapter(final Context context, final List<ContentDto> listItem) {
        this.context = context;
        this.listItem = listItem;

        this.padding = (int) (4f * context.getResources().getDisplayMetrics().density + 0.5f);
        this.thumbnailSizeWidth = context.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_width) - padding;
        this.thumbnailSizeHeight = context.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_height) - padding;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.df = new DecimalFormat("#,##0.00");
        this.viewHolderMap = new ConcurrentHashMap<>();

        ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
        pdfSendMail = contractLogic.getPdfSendMail();
        // Reader content sharing is on only when the contract share type is 2.
        isReaderContentShare = (contractLogic.getContentShareType() == 2) ? true : false;
        isReader = ABVEnvironment.getInstance().isReader;
        // The valid subscriptions are loaded once here.
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            subscribeAllValidList = AbstractDao.getDao(SubscriptionHistoryDao.class).getAllValidList();
        }
    }

    /**
     * Takes the panel listener type, because the favorite and detail callbacks cast the inherited
     * listener to it.
     */
    public void setContenPanelAdapterListener(final ContenPanelAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Builds or reuses a row, then binds every widget from the DTO at the given position. Because
     * rows are recycled, each branch sets visibility and listeners in both directions, so no state
     * from a previous item leaks into the new one.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // New rows are inflated and their children looked up once; the holder is stored as the
        // view tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_content_panel_render, null);

            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.content_thumbnail_layout);
            holder.title = (TextView) convertView.findViewById(R.id.content_title);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.content_thumbnail);
            holder.ribbon = (ImageView) convertView.findViewById(R.id.content_ribbon);
            holder.selected = (ImageView) convertView.findViewById(R.id.content_selected);
            holder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.content_download_progress);
            holder.downloadIcon = (ImageView) convertView.findViewById(R.id.content_download_icon);
            holder.submenuButton = (ImageButton) convertView.findViewById(R.id.content_submenu_button);

            holder.printIcon = (ImageView) convertView.findViewById(R.id.ic_print);
            holder.mailIcon = (ImageView) convertView.findViewById(R.id.ic_mail);
            holder.alertIcon = (ImageView) convertView.findViewById(R.id.ic_alert);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.ic_share);

            holder.deliveryDate = (TextView) convertView.findViewById(R.id.content_delivery_date);
            holder.favoriteButton = (ImageButton) convertView.findViewById(R.id.content_favorite_button);

            holder.contentSizeLayout = (LinearLayout) convertView.findViewById(R.id.content_size_layout);
            holder.contentSize = (TextView) convertView.findViewById(R.id.content_size);

            holder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.category_layout);
            holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);

            holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);

            holder.paymentLayout = (LinearLayout) convertView.findViewById(R.id.payment_layout);
            holder.iappPurchase = (Button) convertView.findViewById(R.id.iappPurchase);
            holder.subscribe = (Button) convertView.findViewById(R.id.subscribe);
            holder.openContent = (Button) convertView.findViewById(R.id.open_content);
            holder.downloadContent = (Button) convertView.findViewById(R.id.download_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position must be valid for the inherited listItem list.
        final ContentDto contentDto = listItem.get(position);

        // タイトル
        holder.title.setText(" " + contentDto.contentName);

        // アイコン
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            // With the payment option on, no type icon is shown and the title is centered;
            // otherwise the icon is chosen from the content type.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.title.setGravity(Gravity.CENTER);
        } else {
            // contentType must not be null. Any type not listed, including "pdf", falls through to
            // the PDF icon.
            int iconResId =
                    contentDto.contentType.equals("image") ? R.drawable.icon_image_file :
                            contentDto.contentType.equals("movie") ? R.drawable.icon_movie_file :
                                    contentDto.contentType.equals("panoMovie") ? R.drawable.icon_pano_movie_file :
                                            contentDto.contentType.equals("panoImage") ? R.drawable.icon_pano_image_file :
                                                    contentDto.contentType.equals("objectvr") ? R.drawable.icon_objectvr_file :
                                                            contentDto.contentType.equals("music") ? R.drawable.icon_music_file :
                                                                    contentDto.contentType.equals("html") ? R.drawable.icon_html_file :
                                                                            contentDto.contentType.equals("other") ? R.drawable.icon_other_file :
                                                                                    contentDto.contentType.equals("none") ? R.drawable.icon_no_file :
                                                                                            contentDto.contentType.equals("url") ? R.drawable.icon_weblink_file :
                                                                                                    contentDto.contentType.equals("enquete") ? R.drawable.icon_enquete_file :
                                                                                                            contentDto.contentType.equals("exam") ? R.drawable.icon_exam_file :
                                                                                                                    R.drawable.icon_pdf_file;
            holder.title.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }

        // サムネイル
        if (holder.thumbnail.getDrawable() != null) {
            ((BitmapDrawable) holder.thumbnail.getDrawable()).getBitmap().recycle();
        }

        // Releases the bitmap of the reused row before a new one is loaded; the drawable is
        // expected to be a BitmapDrawable. Both bitmaps use RGB_565 to halve memory against
        // ARGB_8888.
        Bitmap thumbnail = BitmapUtil.getResizedBitmap(contentDto.thumbnailNormalPath, thumbnailSizeWidth, thumbnailSizeHeight, Bitmap.Config.RGB_565);

        // A thumbnail path that cannot be decoded falls back to the placeholder resource, so
        // thumbnail is non-null below.
        if (thumbnail == null) {
            thumbnail = BitmapUtil.getResizedBitmapResource(context.getResources(), R.drawable.not_exist_thumbnail, thumbnailSizeWidth, thumbnailSizeHeight, Bitmap.Config.RGB_565);
        }

        // Sizes the frame from the decoded bitmap, which may be smaller than the target, plus the
        // padding on top.
        ViewGroup.LayoutParams layoutParams = holder.layout.getLayoutParams();
        layoutParams.width = thumbnail.getWidth() + padding;
        layoutParams.height = thumbnail.getHeight() + padding;

        holder.thumbnail.setImageBitmap(thumbnail);

        // ダウンロード
        holder.downloadIcon.setFocusable(false);
        // Sets the download-dependent parts, including the thumbnail click, before the long-press
        // and submenu handlers are bound.
        createDownloadView(holder, contentDto);
        // Long press on the thumbnail opens the same submenu as the submenu button; both are
        // removed in payment mode.
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            // If the payment service is enabled then the long touch menu is not available.
            holder.thumbnail.setOnLongClickListener(null);
        } else {
            // サブメニュー以外のエリアを長押下
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onOpenContentSubmenu(contentDto);
                    return true;
                }
            });
        }

        // サブメニュー
        holder.submenuButton.setFocusable(false);
        // The submenu button is hidden, not just disabled, in payment mode.
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            holder.submenuButton.setVisibility(View.GONE);
        } else {
            holder.submenuButton.setVisibility(View.VISIBLE);
            holder.submenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    listener.onOpenContentSubmenu(contentDto);
                }
            });
        }

        // お気に入り
        holder.favoriteButton.setFocusable(false);
        // Favorites show only when the option equals 1; otherwise INVISIBLE keeps the button's
        // space in the layout.
        if (Options.getInstance(context).getFilerFavorite() == 1) {
            holder.favoriteButton.setVisibility(View.VISIBLE);
            setFavoriteBackground(holder.favoriteButton, contentDto);
            // The click flips the DTO flag first, redraws the button from it, then reports the
            // content id; the listener decides how to store the change.
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    contentDto.favoriteFlg = !contentDto.favoriteFlg;
                    setFavoriteBackground(arg0, contentDto);
                    ((ContenPanelAdapterListener) ContentPanelAdapter.this.listener).onContentFavorite(contentDto.contentId);
                }
            });
        } else {
            holder.favoriteButton.setVisibility(View.INVISIBLE);
        }

        // アイコン
        if (contentDto.printFlg) {
            holder.printIcon.setVisibility(View.VISIBLE);
        } else {
            holder.printIcon.setVisibility(View.GONE);
        }

        // The mail icon needs all of: not reader mode, the contract PDF mail switch, the item flag
        // and a "pdf" content type.
        if (isReader) {
            holder.mailIcon.setVisibility(View.GONE);
        } else if (pdfSendMail && contentDto.pdfSendMailFlg && contentDto.contentType.equals("pdf")) {
            holder.mailIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mailIcon.setVisibility(View.GONE);
        }

        // Any alert level above zero shows the alert icon.
        if (contentDto.alertMessageLevel > 0) {
            holder.alertIcon.setVisibility(View.VISIBLE);
        } else {
            holder.alertIcon.setVisibility(View.GONE);
        }

        // Readerの場合は短縮URLがあれば共有アイコン表示
        if (isReader) {
            // In reader mode sharing depends only on a short URL being present; otherwise it needs
            // both the contract share type and the item's reader share flag.
            if (contentDto.shortUrl != null) {
                holder.shareIcon.setVisibility(View.VISIBLE);
            } else {
                holder.shareIcon.setVisibility(View.GONE);
            }
        } else {
            if (isReaderContentShare && contentDto.readerShareFlg) {
                holder.shareIcon.setVisibility(View.VISIBLE);
            } else {
                holder.shareIcon.setVisibility(View.GONE);
            }
        }

        // 配信期間
        String deliveryStartDate = DateTimeUtil.toString(contentDto.deliveryStartDate, "yyyy.MM.dd");
        // Either end of the delivery period may be missing; a fullwidth tilde joins the parts,
        // giving "start～end", "start～", "～end" or an empty text.
        String deliveryEndDate = DateTimeUtil.toString(contentDto.deliveryEndDate, "yyyy.MM.dd");
        if (deliveryStartDate != null && deliveryEndDate != null) {
            holder.deliveryDate.setText(deliveryStartDate + "\uff5e" + deliveryEndDate);
        } else if (deliveryStartDate != null) {
            holder.deliveryDate.setText(deliveryStartDate + "\uff5e");
        } else if (deliveryEndDate != null) {
            holder.deliveryDate.setText("\uff5e" + deliveryEndDate);
        } else {
            holder.deliveryDate.setText("");
        }

        // カテゴリ
        if (Options.getInstance(context).getHomeMenuCategory() == 1) {
            // Category and group lines appear only when their home menu option equals 1; groups
            // are also hidden in payment mode.
            holder.categoryLayout.setVisibility(View.VISIBLE);
            holder.categoryName.setText(contentDto.categoryNames);
        } else {
            holder.categoryLayout.setVisibility(View.GONE);
        }

        // グループ
        if (Options.getInstance(context).getHomeMenuGroup() == 1 && !ABVDataCache.getInstance().serviceOption.isPayment()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupName.setText(contentDto.groupNames);
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // コンテンツ容量
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            holder.contentSizeLayout.setVisibility(View.GONE);
        } else {
            holder.contentSizeLayout.setVisibility(View.VISIBLE);
        }

        // Rebuilds the payment buttons after all other bindings; the method resets every button
        // first, so calling it again does no harm.
        configurePaymentButton(holder, contentDto);

        // 登録
        holder.contentId = contentDto.contentId;
        // Registers the holder under this content id for later download updates. The holder's
        // contentId is overwritten on reuse, which lets updateDownloadView reject stale map
        // entries.
        viewHolderMap.put(contentDto.contentId, holder);

        return convertView;
    }

    /**
     * Chooses at most one action button for the row. Every button is hidden first because the
     * holder may come from another item. In edit mode the payment layout shows with no button.
     * Otherwise, in payment mode, the order is: downloaded gives Open, downloading gives Restart,
     * Initializing or Pause, an unpaid paid item gives the price button, and anything else gives
     * Download. It also sets contentDto.downloadable as a side effect.
     */
    public void configurePaymentButton(final ViewHolder holder, final ContentDto contentDto) {
        // Hidden by default.
        holder.paymentLayout.setVisibility(View.GONE);
        holder.openContent.setVisibility(View.GONE);
        holder.downloadContent.setVisibility(View.GONE);
        holder.iappPurchase.setVisibility(View.GONE);
        holder.subscribe.setVisibility(View.GONE);

        // Without the payment option nothing is shown, whether or not edit mode is on.
        if (isEditMode) {
            if (ABVDataCache.getInstance().serviceOption.isPayment()) {
                holder.paymentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (ABVDataCache.getInstance().serviceOption.isPayment()) {
                // Show the layout that contains all the buttons (they will be made visible individually according to the rules).
                holder.paymentLayout.setVisibility(View.VISIBLE);

                // Rules:
                // - If the content is already downloaded.
                if (contentDto.downloadedFlg) {
                    // - Show the 開く (open) button.
                    holder.openContent.setVisibility(View.VISIBLE);

                    // - The 開く button must open the content
                    holder.openContent.setText(context.getString(R.string.open));
                    // Opens the downloaded content by id through the listener.
                    holder.openContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onOpenContentView(contentDto.contentId);
                        }
                    });
                } else {
                    // - If the content is currently being downloaded.
                    if (contentDto.downloadingFlg) {
                        if (contentDto.isDownloadPaused()) {
                            // - Show the (restart) button, and allow the user to start the download again.
                            holder.downloadContent.setVisibility(View.VISIBLE);
                            // A paused download offers Restart; the initializing state shows a
                            // label with its click listener cleared, and an active download offers
                            // Pause.
                            holder.downloadContent.setOnClickListener(new OnDownloadResumeButtonClickListener(contentDto));
                            holder.downloadContent.setText(context.getString(R.string.restart));
                        } else if (contentDto.isDownloadInitializing()) {
                            // - Show the (initializing) button without a click action.
                            holder.downloadContent.setVisibility(View.VISIBLE);
                            holder.downloadContent.setText(context.getString(R.string.initializing));
                            holder.downloadContent.setOnClickListener(null);
                        } else {
                            // - Show the (pause) button, and allow the user to pause the download.
                            holder.downloadContent.setVisibility(View.VISIBLE);
                            holder.downloadContent.setText(context.getString(R.string.pause));
                            holder.downloadContent.setOnClickListener(new OnDownloadPauseButtonClickListener(contentDto));
                        }
                    } else {
                        // - If the content is paid, not covered by a subscription and not purchased.
                        if (contentDto.payFlg && (!AbstractLogic.getLogic(ContentLogic.class).isAllSubscribed(subscribeAllValidList, contentDto)) &&
                                (StringUtil.isNullOrEmpty(contentDto.productId) || (contentDto.purchaseState != 0))) {
                            // - Disallow download.
                            contentDto.downloadable = false;

                            // - Show the 購入 (inapp purchase) button with the price.
                            if (StringUtil.isNullOrEmpty(contentDto.price)) {
                                // With no price text the purchase button is INVISIBLE, so it keeps
                                // its space but cannot be tapped.
                                holder.iappPurchase.setVisibility(View.INVISIBLE);
                            } else {
                                holder.iappPurchase.setVisibility(View.VISIBLE);
                                holder.iappPurchase.setText(contentDto.price);
                                holder.iappPurchase.setFocusable(false);
                                holder.iappPurchase.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Checks the network before starting billing; with no
                                        // connection only a toast is shown.
                                        if (ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                                            try {
                                                // Any exception from the billing flow is logged and
                                                // reported as a purchase failure toast, so it does
                                                // not reach the click handler's caller.
                                                BillingHelper.getInstance().buy(view, contentDto.productId);
                                            } catch (Exception e) {
                                                Logger.e(TAG, "inapp launchPurchaseFlow failed.", e);
                                                Toast.makeText(context, R.string.billing_error_purchase_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            ErrorMessage.showNetworkErrorMessageToast(context);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Allow download.
                            // - Show the ダウンロード (download) button.
                            holder.downloadContent.setVisibility(View.VISIBLE);

                            // - The user clicks on the download button to start the download.
                            holder.downloadContent.setText(context.getString(R.string.download));
                            // The download listener receives the DTO, and the item is marked
                            // downloadable so other code can allow the download.
                            holder.downloadContent.setOnClickListener(new OnDownloadButtonClickListener(contentDto));

                            contentDto.downloadable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws only the download parts of an already bound row. The map entry is used only if its
     * holder still shows this content id, because a recycled row can be registered under several
     * ids.
     */
    @Override
    public void updateDownloadView(ContentDto contentDto) {
        ViewHolder holder = viewHolderMap.get(contentDto.contentId);
        if (holder != null && holder.contentId == contentDto.contentId) {
            // 描画
            createDownloadView(holder, contentDto);

            // 更新対象が先頭に表示されているコンテンツの場合、すべて再描画
            if (listItem.indexOf(contentDto) == 0) {
                // indexOf compares with equals against the inherited list, so the DTO must match
                // an item there for the full refresh to run.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets thumbnail state, progress bar, download icon, size text, selection mark and ribbon from
     * the download flags. The thumbnail click listener may be replaced up to three times in one
     * call: first by download state, then by edit mode, then by payment mode, so the last that
     * applies wins. It ends by rebuilding the payment buttons, which read the same flags.
     */
    private void createDownloadView(final ViewHolder holder, final ContentDto contentDto) {
        // チェックボタンは暗黙的にサムネイルと連動
        final ImageView thumbnail = holder.thumbnail;
        final ImageView selected = holder.selected;
        final ImageView downloadIcon = holder.downloadIcon;
        final ProgressBar downloadProgressBar = holder.downloadProgressBar;
        final TextView contentSize = holder.contentSize;

        if (contentDto.downloadingFlg) {
            // Paused: tapping the thumbnail resumes. Initializing: the thumbnail is disabled and
            // keeps its previous listener. Downloading: tapping the thumbnail pauses.
            if (contentDto.isDownloadPaused()) {
                // 再開待ち
                thumbnail.setEnabled(true);
                thumbnail.setOnClickListener(new OnDownloadResumeButtonClickListener(contentDto));
                // サムネイル内プログレスバー
                downloadProgressBar.setEnabled(false);
            } else if (contentDto.isDownloadInitializing()) {
                // 初期化中
                thumbnail.setEnabled(false);
                // サムネイル内プログレスバー
                downloadProgressBar.setEnabled(true);
            } else {
                // ダウンロード中
                thumbnail.setEnabled(true);
                thumbnail.setOnClickListener(new OnDownloadPauseButtonClickListener(contentDto));
                // サムネイル内プログレスバー
                downloadProgressBar.setEnabled(true);
            }

            // サムネイル内プログレスバー
            downloadProgressBar.setProgress(contentDto.downloadProgress);

            // サムネイル内ダウンロードアイコン
            downloadIcon.setVisibility(View.GONE);

            // コンテンツ容量
            contentSize.setText(makeContentSizeStr(contentDto.contentSize.intValue(), contentDto.downloadProgress, true));
            // While downloading, the size reads as a partial amount over the total, for example
            // 512 KB at 25 percent gives "128.00KB/" then the total.
            downloadProgressBar.setVisibility(View.VISIBLE);
        } else {
            // サムネイル内ダウンロードアイコン
            if (ABVDataCache.getInstance().serviceOption.isPayment()) {
                downloadIcon.setVisibility(View.GONE);
            } else {
                // The context must be a HomeUIActivity; a null icon id means no icon, but
                // INVISIBLE keeps the width so the other items stay aligned.
                Integer icon = ((HomeUIActivity) context).getDownloadIconResId(contentDto);
                if (icon == null) {
                    downloadIcon.setVisibility(View.INVISIBLE); // アイコンを表示しないが、位置調整上、幅を取るように
                } else {
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setBackgroundResource(icon);
                }
            }

            // サムネイル
            thumbnail.setEnabled(true);
            // Outside a download, tapping the thumbnail lets the activity decide whether to open
            // or download the content.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    ((HomeUIActivity) context).contentOpenOrDownload(contentDto);
                }
            });

            // コンテンツ容量
            contentSize.setText(makeContentSizeStr(contentDto.contentSize.intValue(), contentDto.downloadProgress, false));

            // サムネイル内プログレスバー
            downloadProgressBar.setProgress(0);
            // The progress is reset to 0 so a reused row does not show the bar of a previous
            // download.
            downloadProgressBar.setVisibility(View.INVISIBLE);
        }

        // In edit mode tapping the thumbnail toggles selection, except while a download runs, when
        // the mark is hidden and taps are ignored.
        if (isEditMode) {
            if (contentDto.downloadingFlg) {
                // ダウンロード中は選択マークを非表示
                holder.selected.setVisibility(View.INVISIBLE);
            } else {
                // 選択マークを表示
                holder.selected.setVisibility(View.VISIBLE);

                setSelectedBackground(holder.selected, contentDto);

            }

            // Replaces any download listener set above, so edit mode never starts or pauses a
            // download from the thumbnail.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (!contentDto.downloadingFlg) {
                        contentDto.isChecked = !contentDto.isChecked;
                        setSelectedBackground(selected, contentDto);

                        // The listener is told after the flag and mark change, so it can read the
                        // new isChecked state.
                        listener.onContentChecked();
                    }
                }
            });
        } else {
            // 編集モード以外は選択マークを非表示
            holder.selected.setVisibility(View.INVISIBLE);
        }

        // リボン
        setRibbonBackground(holder.ribbon, contentDto);

        // In payment mode this replaces every earlier thumbnail listener, including the edit-mode
        // toggle, with opening the detail view.
        if (ABVDataCache.getInstance().serviceOption.isPayment()) {
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((ContenPanelAdapterListener) ContentPanelAdapter.this.listener).onOpenContentDetail(contentDto.contentId);
                }
            });
        }

        configurePaymentButton(holder, contentDto);
    }

    /**
     * contentSize is in kilobytes. Zero shows "1KB". At 1024 or more it is divided by 1024 with
     * integer division, so 1536 shows as 1 MB. When isDownload is true the downloaded part, size
     * times progress over 100, is prefixed with a slash; 2048 at 50 percent gives "1.00MB/" then
     * the formatted 2 and "MB".
     */
    private String makeContentSizeStr(int contentSize, int progress, boolean isDownload) {
        StringBuffer sb = new StringBuffer();
        if (contentSize == 0) {
            sb.append("1KB");
            // 1MB＜
        } else if (contentSize >= 1024) {
            contentSize = contentSize / 1024;
            if (isDownload) {
                // progress / 100f is float division, so 30 percent gives 0.3, not 0.
                sb.append(df.format((contentSize) * (progress / 100f)));
                sb.append("MB/");
            }
            sb.append(StringUtil.numberDispFormatComma(contentSize));
            sb.append("MB");
            // 1MB>
        } else {
            if (isDownload) {
                sb.append(df.format((contentSize) * (progress / 100f)));
                sb.append("KB/");
            }
            sb.append(StringUtil.numberDispFormatComma(contentSize));
            sb.append("KB");
        }
        return sb.toString();
    }

    /**
     * Picks the on or off favorite image from the DTO flag; it is used both when binding and after
     * a toggle.
     */
    private void setFavoriteBackground(View favoriteButton, ContentDto contentDto) {
        if (contentDto.favoriteFlg) {
            favoriteButton.setBackgroundResource(R.drawable.icon_favorite_add_on);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.icon_favorite_add_off);
        }
    }

    /**
     * A checked DTO shows the check mark, otherwise the empty checkable mark.
     */
    private void setSelectedBackground(ImageView selected, ContentDto contentDto) {
        if (contentDto.isChecked) {
            selected.setImageResource(R.drawable.check_mark);
        } else {
            selected.setImageResource(R.drawable.checkable_mark);
        }
    }

    /**
     * Adds favorite and detail callbacks to the base listener; the adapter casts its listener to
     * this type before calling them.
     */
    public interface ContenPanelAdapterListener extends AbstractContentListAdapterListener {
        @Override
        boolean onContentDownload(long contentId);

        void onContentFavorite(long contentId);

        void onOpenContentDetail(long contentId);
    }

    /**
     * Holds the row's child views so a reused row is rebound without lookups; contentId records
     * which content the row shows now.
     */
    private static class ViewHolder {
        long contentId;
        RelativeLayout layout;
        TextView title;
        ImageView thumbnail;
        ImageView ribbon;
        ImageView selected;
        ProgressBar downloadProgressBar;
        ImageView downloadIcon;
        ImageButton submenuButton;

        ImageView printIcon;
        ImageView mailIcon;
        ImageView alertIcon;
        ImageView shareIcon;

        TextView deliveryDate;
        ImageButton favoriteButton;

        LinearLayout categoryLayout;
        TextView categoryName;

        LinearLayout groupLayout;
        TextView groupName;

        LinearLayout contentSizeLayout;
        TextView contentSize;

        LinearLayout paymentLayout;
        Button iappPurchase;
        Button subscribe;
        Button openContent;
        Button downloadContent;
    }
}
