package garvino.dailypic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The activity that is responsible for showing the filter fragment.
 */
public class FilterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No fragment is added here; everything shown comes from the activity_filter layout.
        setContentView(R.layout.activity_filter);
    }
}
