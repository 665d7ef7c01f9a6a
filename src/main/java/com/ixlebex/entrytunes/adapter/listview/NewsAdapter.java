/*
 * Binds news items to rows showing a date, a title and an image whose height is set from the
 * screen width, and passes a tapped item to the fragment listener through onSwitchToNextFragment.
 * Rows are recycled through a holder kept in the view tag, and sizing and image loading are redone
 * on every bind.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.INewsFragmentListener;
import com.ixlebex.entrytunes.model.NewsModel;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;
    private List<NewsModel> data;
    /**
     * Receives the tapped news item; it is called without a null check, so it must be supplied.
     */
    INewsFragmentListener newsFragmentListener;

    public NewsAdapter(FragmentActivity activity, List<NewsModel> dataModels, INewsFragmentListener newsFragmentListener) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.newsFragmentListener = newsFragmentListener;
        this.data = dataModels;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_news_lv, null);
            holder.rootLL = (LinearLayout) convertView.findViewById(R.id.root_ll);
            holder.dateTv = (RobotoTextView) convertView.findViewById(R.id.date_tv);
            holder.newsTitleTv = (RobotoTextView) convertView.findViewById(R.id.news_title_tv);
            holder.newsIV = (ImageView) convertView.findViewById(R.id.news_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves the recycled row unchanged.
        final NewsModel p = data.get(position);
        if (p != null) {
            if (holder.dateTv != null) {
                holder.dateTv.setText(p.getDateNews());
            }
            if (holder.newsTitleTv != null) {
                holder.newsTitleTv.setText(p.getTitleNews());
            }
            // The 16:9 height is applied on every bind, before the image is requested.
            setHeightByRatio(holder.newsIV, 16, 9);
            try {
                Glide.with(activity).load(p.getImageUrl()).into(holder.newsIV);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("singleProduct", p);
                    newsFragmentListener.onSwitchToNextFragment(p);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int location) {
        return data.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

    /**
     * Sets a view's height from a width taken as the screen width divided by 2.2, scaled by
     * ratioHeight/ratioWidth and rounded to pixels. For a 1080 px wide screen at density 3 with
     * 16:9: 1080/2.2 is about 490.9 px, or 163.6 dp; times 9/16 gives 92.0 dp; and 92.0*3+0.5
     * truncates to 276 px. Apart from float rounding, the dp round trip cancels, so the result is
     * the pixel width times the ratio, rounded to nearest. A view without layout params is left
     * unchanged.
     */
    private void setHeightByRatio(View view, int ratioWidth, int ratioHeight) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = activity.getResources().getDisplayMetrics().density;
        float widthTarget = (float) (outMetrics.widthPixels/2.2);
        float dpWidth = widthTarget/density;
        float dpTargetHeight = (dpWidth*ratioHeight)/ratioWidth;
        int pixelHeight = (int) (dpTargetHeight * density + 0.5f);
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().height = pixelHeight;
            view.requestLayout();
        }
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView dateTv;
        RobotoTextView newsTitleTv;
        ImageView newsIV;
    }
}
