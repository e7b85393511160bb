/*
 * Screen that hosts an EzMoveListFragment under an EzMove action bar title.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.fragments.ezmove.EzMoveListFragment;
import com.inqbarna.citypass.model.CPPOI;

public class EzMoveListActivity extends SherlockFragmentActivity {

    /**
     * The poi argument is not put into the intent, so the list fragment gets no POI from here.
     */
    public static Intent getCallingIntent(Context context, CPPOI poi){
        return new Intent(context, EzMoveListActivity.class);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        
        actionBar.setTitle(R.string.ezMove);
        actionBar.setIcon(R.drawable.logo2);
        
        // Adding only when there is no saved state keeps a recreated activity from holding two
        // list fragments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, EzMoveListFragment.newInstance()).commit();
        }
    }

}
