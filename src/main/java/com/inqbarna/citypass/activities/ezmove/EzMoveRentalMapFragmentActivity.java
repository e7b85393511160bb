/*
 * Hosts the EzMove rental map for one POI type, taken from the "POITypeId" extra, and titles the
 * action bar with that type's name. Its reload menu item refreshes the EzMoveRentalMapFragment in
 * the layout.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveRentalMapFragment;

public class EzMoveRentalMapFragmentActivity extends SherlockFragmentActivity {

    private int POITypeId;
    private ModelController modelController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the try so the layout and its fragment exist even when the type lookup fails.
        setContentView(R.layout.ezmove_rental_map);

        try {
            this.modelController = ModelController.getInstance();
            // -1 when the extra is absent; it is passed on to getPOITypeById as is.
            POITypeId = getIntent().getIntExtra("POITypeId", -1);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(modelController.getPOITypeById(POITypeId).getName());
            actionBar.setIcon(R.drawable.logo2);

        } catch (ModelController.MyException e) {
            //TODO: la lista de tipos no esta inicializada
            Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            // Type list not ready: return to MainMenuActivity, clearing the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            e.printStackTrace();
        }
    }

    /**
     * Returning true makes the menu show; the reload item appears in the action bar when there is
     * room.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu
                .add(0, R.id.reload, 1, R.string.reload)
                .setIcon(R.drawable.reload_icon);
        
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only reload refreshes the fragment found by ezmoverentalmapfragment; every item still
        // goes to the superclass.
        if (item.getItemId() == R.id.reload) {
            EzMoveRentalMapFragment fragment = (EzMoveRentalMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.ezmoverentalmapfragment);
            fragment.refresh();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
