package garvino.dailypic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.e.a.b_2;

class PhotoPagerAdapter extends b_2 {

    PhotoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment a(int i) {
        return PhotoFragment.newInstance(i);
    }

    @Override
    public int b() {
        return PicUtils.pictures.size();
    }
}
