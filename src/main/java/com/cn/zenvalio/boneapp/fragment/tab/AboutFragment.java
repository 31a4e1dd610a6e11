/*
 * Holds three fixed pages (help, privacy, about) in a pager with swiping turned off, so the three
 * header buttons are the only way to switch. A click goes through onClick to setTab, which moves
 * the pager without animation and repaints the header. The chosen title turns white and shows its
 * underline, and the other two go back to the normal color with their lines hidden. The page views
 * are built once in the constructor, and the adapter re-attaches those same instances whenever the
 * pager asks for a position.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends QMUIWindowInsetLayout implements View.OnClickListener{
    public HomeFragment fragment;
    private QMUIViewPager pager;
    private TextView title1, title2, title3;
    /**
     * Page views in tab order, indexes 0 to 2. They are filled in the constructor before
     * setAdapter, so the pager sees all three when it first populates.
     */
    private List<QMUIWindowInsetLayout> mPages = new ArrayList<>();
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        // Page count recorded at the last notifyDataSetChanged. It stays 0 until that method is
        // called.
        private int mChildCount = 0;

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so instantiateItem returns the page view as its
            // key object.
            return view == object;
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Reuses the prebuilt view instead of inflating a new one. The view must have no
            // parent at this point, which destroyItem ensures by detaching it before the pager
            // asks for it again.
            QMUIWindowInsetLayout view = mPages.get(position);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // While the recorded count is zero, every page is reported as POSITION_NONE, so the
            // pager destroys and re-creates it. Otherwise the default answer leaves pages in
            // place.
            if (mChildCount == 0) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Recorded before super notifies the pager, because the pager calls getItemPosition
            // during that notification.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }
    };
    public AboutFragment(Context context) {
        super(context);
        mPages.add(new Help(context));
        mPages.add(new Privacy(context));
        mPages.add(new About(context));

        LayoutInflater.from(context).inflate(R.layout.about, this);
        pager = findViewById(R.id.pager);

        //禁止Viewpager页面滚动
        pager.setSwipeable(false);
        pager.setAdapter(mPagerAdapter);

        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);

        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);
        title3 = findViewById(R.id.title3);
        SpannableString spannableString = new SpannableString("帮助\nHelp");
        RelativeSizeSpan sizeSpan2 = new RelativeSizeSpan(0.4F);
        // The span starts at index 2, the line break after the two-character first line, and runs
        // to the end, so the English line renders at 40% size. For "帮助\nHelp" (length 7) that is 2
        // to 7. A first line of any other length would need a different start index.
        spannableString.setSpan(sizeSpan2, 2, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title1.setText(spannableString);
        SpannableString spannableString2 = new SpannableString("合规\nPrivacy");
        RelativeSizeSpan sizeSpan3 = new RelativeSizeSpan(0.4F);
        spannableString2.setSpan(sizeSpan3, 2, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title2.setText(spannableString2);
        SpannableString spannableString3 = new SpannableString("关于\nAbout");
        RelativeSizeSpan sizeSpan4 = new RelativeSizeSpan(0.4F);
        spannableString3.setSpan(sizeSpan4, 2, spannableString3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3.setText(spannableString3);
        setTab(0);
    }

    private void setTab(int index){
        // Passing false jumps straight to the page without a scroll animation.
        pager.setCurrentItem(index, false);
        // Indexes 0 and 1 are matched exactly, and any other value gets the third tab's styling,
        // while setCurrentItem receives the raw index.
        if (index==0){
            title1.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_white));
            title2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));
            title3.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));

            findViewById(R.id.line1).setVisibility(VISIBLE);
            findViewById(R.id.line2).setVisibility(GONE);
            findViewById(R.id.line3).setVisibility(GONE);
        }else if (index == 1){
            title1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));
            title2.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_white));
            title3.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));

            findViewById(R.id.line1).setVisibility(GONE);
            findViewById(R.id.line2).setVisibility(VISIBLE);
            findViewById(R.id.line3).setVisibility(GONE);
        }else{
            title1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));
            title2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));
            title3.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_white));

            findViewById(R.id.line1).setVisibility(GONE);
            findViewById(R.id.line2).setVisibility(GONE);
            findViewById(R.id.line3).setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each header button maps to its tab index, and clicks from any other view are ignored.
        switch(v.getId()){
            case R.id.button1:{
                setTab(0);
                break;
            }
            case R.id.button2:{
                setTab(1);
                break;
            }
            case R.id.button3:{
                setTab(2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Page 1 of the pager, showing the privacy layout.
     */
    private class Privacy extends QMUIWindowInsetLayout{

        public Privacy(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.privacy, this);
        }
    }

    /**
     * Page 0, showing the help layout.
     */
    private class Help extends QMUIWindowInsetLayout{

        public Help(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.help, this);
        }
    }

    /**
     * Page 2, showing the about_info layout.
     */
    private class About extends QMUIWindowInsetLayout{

        public About(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.about_info, this);
        }
    }
}
