package garvino.dailypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void picturesOfTheDayLoadIntoThePager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> PicUtils.pictures.size() == 5);
        TextView heading = activity.findViewById(R.id.picHeading);
        assertEquals("Morning over a fjord, Norway", heading.getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
    }
}
