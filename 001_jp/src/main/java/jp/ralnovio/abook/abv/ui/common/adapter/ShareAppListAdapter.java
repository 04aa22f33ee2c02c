/*
 * Lists installed activities that accept plain-text ACTION_SEND, keeping only those whose package
 * name contains an entry of the avaliable_share_app string array. Tapping a row shares the
 * constructor's text with that app. The constructor fills three parallel lists (package, label,
 * icon), and getView and getItem index them by the same position. The click handler is reached
 * through getItemClickListener and has to be attached to the AdapterView by the caller. On a click
 * it sends the text with the intent limited to the row's package.
 */
package jp.ralnovio.abook.abv.ui.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;

public class ShareAppListAdapter extends BaseAdapter {
    /**
     * Inflater obtained from the context passed to this adapter.
     */
    private LayoutInflater mInflater = null;

    private String mShareContentString = null;
    private Context mContext = null;

    /**
     * mPackageName, mPackageLabel and mPackageIcon are always appended together, so they stay the
     * same length and line up by index.
     */
    private List<String> mPackageName = null;
    private List<String> mPackageLabel = null;

    private List<Drawable> mPackageIcon = null;

    public AdapterView.OnItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    /**
     * This field initializer runs before the constructor, but mContext and mShareContentString are
     * only read when a row is clicked, after both are set.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                Intent mIntent = new Intent();

                mIntent.setAction(android.content.Intent.ACTION_SEND);
                mIntent.setType("text/plain");
                // Limits the intent to activities in the package shown at this position.
                mIntent.setPackage(getItem(position));
                mIntent.putExtra(android.content.Intent.EXTRA_TEXT, mShareContentString);
                mContext.startActivity(mIntent);
            } catch (Exception e) {
                Log.d("", "Error");
            }
        }
    };

    public ShareAppListAdapter(Context context, String text) {
        mShareContentString = text;
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPackageName = new ArrayList<String>();
        mPackageLabel = new ArrayList<String>();
        mPackageIcon = new ArrayList<Drawable>();

        //インテントを生成
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        //インテントにより検索して表示
        PackageManager packageManager = context.getPackageManager();
        // There is one row per resolved activity, so a package offering two matching activities
        // appears twice.
        List<ResolveInfo> list = packageManager.queryIntentActivities(shareIntent, 0);
        for(ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;

            //  対象アプリ以外スキップ
            if(!checkValidApp(packageName))
                continue;

            mPackageName.add(packageName);
            // Labels and icons are loaded up front for every kept entry, so construction time
            // grows with the number of matches.
            mPackageLabel.add(resolveInfo.loadLabel(packageManager).toString());
            mPackageIcon.add(resolveInfo.loadIcon(packageManager));
        }
    }

    @Override
    public int getCount() {
        return mPackageName.size();
    }

    @Override
    public String getItem(int position) {
        return mPackageName.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID only holds for this list's current order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The ViewHolder kept in the tag saves the findViewById lookups when a row is recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image_text, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iconImage);
            holder.title = (TextView) convertView.findViewById(R.id.iconName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageDrawable(mPackageIcon.get(position));

        holder.title.setText(mPackageLabel.get(position));

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * Matches by substring: an entry "mail" accepts "com.example.mail.app". Returns false when the
     * array is empty, and the array is read again for each resolved activity.
     */
    private boolean checkValidApp(String packageName) {
        boolean result = false;

        String[]strings = mContext.getResources().getStringArray(R.array.avaliable_share_app);


        for(int i = 0; i < strings.length; i++) {
            if(packageName.contains(strings[i])) {
                result = true;
                break;
            }
        }

        return result;
    }
}
