/*
 * Shows the about screen: inflates its layout, then fills the content frame with an AboutFragment.
 */
package garvino.dailypic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that shows information about the application.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Runs after setContentView so that content_frame exists.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new AboutFragment()).commit();
    }
}
