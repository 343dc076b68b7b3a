package yo.radar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;

/**
 * The radar screen: hosts RadarFragment, which reads its settings from this activity's intent
 * (extra_base_url, extra_lat, extra_long, extra_resolved_location_id, extra_loc_cat, extra_api,
 * extra_network_id, extra_content_provider_id) and finds its views in this activity's layout.
 */
public class RadarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new RadarFragment(), "radar").commit();
        }
    }
}
