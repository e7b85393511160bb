/*
 * Screen that hosts an EzMoveItineraryFragment for the CPPOI passed by getCallingIntent, under an
 * EzMove action bar title.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.fragments.ezmove.EzMoveItineraryFragment;
import com.inqbarna.citypass.model.CPPOI;

public class EzMoveItineraryActivity extends SherlockFragmentActivity {

    public static Intent getCallingIntent(Context context, CPPOI poi){
        Intent i = new Intent(context, EzMoveItineraryActivity.class);
        
        // Stored as a serializable extra, which onCreate reads back with getSerializable under the
        // same "POI" key.
        i.putExtra("POI", poi);
        
        return i;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final ActionBar actionBar = getSupportActionBar();
        
        actionBar.setTitle(R.string.ezMove);
        actionBar.setIcon(R.drawable.logo2);
        
        // Only on first creation: after a recreation the fragment manager restores the earlier
        // fragment, so adding again would stack a second one.
        if (savedInstanceState == null) {
            CPPOI poi = (CPPOI) getIntent().getExtras().getSerializable("POI");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, EzMoveItineraryFragment.newInstance(poi)).commit();
        }
    }

}
