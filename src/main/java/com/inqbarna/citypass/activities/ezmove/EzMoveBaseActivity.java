/*
 * Hosts the EzMove map screen for one POI type, whose id comes from the "POITypeId" extra and
 * whose name becomes the action bar title. A Flurry session is opened in onStart and closed in
 * onStop, so it spans the time the activity is visible. The reload menu item forwards to the
 * EzMoveMapFragment in the layout.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveMapFragment;

public class EzMoveBaseActivity extends SherlockFragmentActivity {

    private int POITypeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {           
            setContentView(R.layout.ezmove_map);
            // A missing extra gives -1, which is passed on to getPOITypeById unchanged.
            POITypeId = getIntent().getIntExtra("POITypeId", -1);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(ModelController.getInstance().getPOITypeById(POITypeId).getName());
            actionBar.setIcon(R.drawable.logo2);
            
        } catch (ModelController.MyException e) {
            //TODO: la lista de tipos no esta inicializada
            Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            // Type list not ready: go back to MainMenuActivity, clearing the activities stacked
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this,CityPassApplication.FLURRY_KEY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    public int getPOITypeId() {
        return POITypeId;
    }

     /**
      * The reload item is titled with R.string.reload; returning true makes the menu show.
      */
     public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu
                .add(0, R.id.reload, 1, R.string.reload)
                .setIcon(R.drawable.reload_icon);
        
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /**
     * Only the reload id triggers a refresh of the fragment found by ezmovekmapfragment; every
     * item, reload included, is still passed to the superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            EzMoveMapFragment fragment = (EzMoveMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.ezmovekmapfragment);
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
