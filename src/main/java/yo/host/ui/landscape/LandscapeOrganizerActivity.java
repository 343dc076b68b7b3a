package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.landscape.builtin.NativeLandscapeId;
import landscape.url.LandscapeUrls;
import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.Location2;

/**
 * The landscapes a location can show: the built-in ones (premium ones only with the full version) and those made for the location. In
 * selection mode a tap finishes with the chosen id as "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {

    /**
     * Holds the ids in the list's row order, so a row's position is its index here; names is built
     * in the same order.
     */
    private final List<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean free = Host.geti().getModel().getLicenseManager().isFree();
        for (String id : NativeLandscapeId.getAll()) {
            // Only ids the collection knows are listed; the rest are skipped.
            LandscapeInfo known = LandscapeInfoCollection.get(id);
            // The app's built-in landscapes; a free user unlocks a premium one through its card, not here.
            if (known != null && !(free && known.isPremium())) ids.add(id);
        }
        String resolvedId = intent.getStringExtra("resolvedLocationId");
        // Without a "resolvedLocationId" extra, or with one not found, only the built-in
        // landscapes are listed.
        LocationInfo info = resolvedId == null ? null : Location2.get(resolvedId);
        List<ServerLandscapeInfo> landscapes = info == null ? null : info.getServerInfo().getLandscapes();
        if (landscapes != null) {
            for (ServerLandscapeInfo landscape : landscapes) {
                // The location's landscapes are listed by their URL, so that URL is the id a tap
                // returns.
                ids.add(LandscapeUrls.getLandscapeUrl(landscape.getLandscapeId()));
            }
        }
        List<String> names = new ArrayList<>();
        for (String id : ids) names.add(formatName(id));

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // The row whose id equals the extra starts checked.
        list.setItemChecked(ids.indexOf(intent.getStringExtra("selectedLandscapeId")), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Outside selection mode a tap does nothing, and the activity stays open with no
            // result set.
            if (!intent.getBooleanExtra("extra_landscape_selection_mode", false)) return;
            setResult(RESULT_OK, new Intent().putExtra("selectedLandscapeId", ids.get(position)));
            finish();
        });
        setContentView(list);
    }

    /** The manifest's name when the landscape is known, else the last part of its id. */
    private static String formatName(String id) {
        // Also called for URL ids, which fall back to their last part when not in the collection.
        LandscapeInfo info = LandscapeInfoCollection.get(id);
        if (info != null && info.hasManifest() && !info.getManifest().getName().isEmpty()) {
            return info.getManifest().getName();
        }
        // Cuts after the later of the last '/' and the last '.': "landscape/river" gives "river",
        // "native.village" gives "village". An id with neither is returned whole.
        return id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('.')) + 1);
    }
}
