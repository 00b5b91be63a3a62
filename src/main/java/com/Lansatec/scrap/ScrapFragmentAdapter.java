/*
 * Binds each row's subject and file_url picture into item_scrap views, with square pictures of the
 * given width. Two flags drive select mode: checkBoxVisible shows the checkboxes, and checkBoxDis
 * makes a tap toggle the row's position in checkItemList instead of calling clickDetailInfo. The
 * checked positions live in the adapter, are read back through getCheckItemList, and are dropped
 * when the boxes are hidden.
 */
package com.Lansatec.scrap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Lansatec.R;
import com.Lansatec.lib.util.AutoCastMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows scrapped rows as picture and subject. In select mode each row shows a checkbox, and a tap
 * toggles it instead of opening the row's detail.
 */
public class ScrapFragmentAdapter extends RecyclerView.Adapter<ScrapFragmentAdapter.ViewHolder> {

    /** Receives the taps that open a row's detail. */
    public interface ClickCallBack {
        void clickDetailInfo(AutoCastMap map);
    }

    private final Context context;
    /**
     * Held by reference, so the owner's changes to this list show once RecyclerView is notified.
     */
    private final ArrayList<AutoCastMap> dataList;
    private final ImageLoader imageLoader;
    private final ClickCallBack clickCallBack;
    private final int imageWidth;

    private boolean checkBoxDis = false;
    private boolean checkBoxVisible = false;
    /**
     * Adapter positions, not uids, each held at most once. They refer to dataList as it stood when
     * the row was tapped.
     */
    private final ArrayList<Integer> checkItemList = new ArrayList<Integer>();

    public ScrapFragmentAdapter(Context context, ArrayList<AutoCastMap> dataList, ImageLoader imageLoader,
                                ClickCallBack clickCallBack, int imageWidth) {
        this.context = context;
        this.dataList = dataList;
        this.imageLoader = imageLoader;
        this.clickCallBack = clickCallBack;
        this.imageWidth = imageWidth;
    }

    /** Select mode: a tap toggles the row's checkbox instead of opening its detail. */
    public void setCheckBoxDis(boolean checkBoxDis) {
        // Set independently of setCheckBoxVisible. Neither setter notifies the adapter, so rows
        // already bound change only when rebound.
        this.checkBoxDis = checkBoxDis;
    }

    /** Shows or hides the checkboxes; hiding them forgets what was checked. */
    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
        if (!checkBoxVisible) {
            checkItemList.clear();
        }
    }

    /** The positions of the checked rows. */
    public ArrayList<Integer> getCheckItemList() {
        // Returns the live list, so changes made through it change the adapter's state.
        return checkItemList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_scrap, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AutoCastMap map = dataList.get(position);
        holder.tv_subject.setText(map.getString("subject"));
        imageLoader.displayImage(map.getString("file_url"), holder.iv_img);
        holder.cb_check.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        // A recycled view is reset from checkItemList, so the box shows this row's state and not
        // that of the row the view held before.
        holder.cb_check.setChecked(checkItemList.contains(position));

        // A new listener on each bind captures this row's map, so a tap on a recycled view acts on
        // the row bound now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBoxDis) {
                    clickCallBack.clickDetailInfo(map);
                    return;
                }
                // Read at tap time rather than from the bound position, which can be stale. It is
                // kept as an Integer so the call resolves to remove(Object) and drops the value;
                // an int would call remove(int) and delete by index.
                Integer checkedPosition = holder.getAdapterPosition();
                // remove returns false when the position was not checked, and the position is then
                // added, which toggles it. For example, two taps on row 2 give [2] and then [].
                if (!checkItemList.remove(checkedPosition)) {
                    checkItemList.add(checkedPosition);
                }
                holder.cb_check.setChecked(checkItemList.contains(checkedPosition));
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox cb_check;
        final ImageView iv_img;
        final TextView tv_subject;

        ViewHolder(View view) {
            super(view);
            cb_check = (CheckBox) view.findViewById(R.id.cb_scrap);
            iv_img = (ImageView) view.findViewById(R.id.iv_scrap_img);
            tv_subject = (TextView) view.findViewById(R.id.tv_scrap_subject);
            // Every picture is imageWidth by imageWidth pixels, set once per holder.
            iv_img.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
        }
    }
}
