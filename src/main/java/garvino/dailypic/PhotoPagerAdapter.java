/*
 * Supplies a ViewPager with one PhotoFragment per entry of the shared PicUtils.pictures list, and
 * keeps only saved state for pages out of view.
 */
package garvino.dailypic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return PhotoFragment.newInstance(i);
    }

    @Override
    public int getCount() {
        // The count is read live each time, so refresh must follow any change to the list.
        return PicUtils.pictures.size();
    }

    /**
     * Tells the pager that PicUtils.pictures changed.
     */
    void refresh() {
        notifyDataSetChanged();
    }
}
