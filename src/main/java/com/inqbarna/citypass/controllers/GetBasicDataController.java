/*
 * Loads basic data as a chain of three requests: parking types, then POI types, then cities. Each
 * callback starts the next request and the outcome goes to one GetBasicData listener. The
 * singleton keeps the latest request's ticket, so cancelRequest can stop it. The stopped flag
 * keeps a callback that arrives after cancelling from starting the next step. A failure on POI
 * types or cities shows an error dialog, and dismissing it finishes the current Activity.
 */
package com.inqbarna.citypass.controllers;

import android.app.Activity;
import android.content.DialogInterface;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.datasource.DataSource;

import java.util.List;

public class GetBasicDataController implements ModelController.OnCitiesReceived, ModelController.OnGetParkingTypesReceived, ModelController.OnPOITypesReceived {

    private static GetBasicDataController instance = null;

    private GetBasicData mBasicDataListener;
    private Activity context;
    /**
     * Replaced by each step, so it always refers to the request currently in flight.
     */
    private Object ticket;
    private ModelController modelController;
    /**
     * Reset to false only when requestBasicData starts a new chain.
     */
    private boolean stopped = false;

    /**
     * The Activity of the latest call is kept; dialogs are shown on, and finish, that one.
     */
    public static synchronized GetBasicDataController getInstance(Activity activity) {

        if (instance == null) {
            instance = new GetBasicDataController(activity);
        }
        instance.context = activity;
        return instance;
    }

    private GetBasicDataController (Activity activity) {

        this.context = activity;
        modelController = ModelController.initInstance();
    }

    public void cancelRequest() {

        // Set before stopping the ticket, so a late success callback does not start another
        // request.
        stopped = true;
        if (ticket != null) {
            DataSource.getInstance().forceStop(ticket);
        }
        // Also clears the model's parking types, so a later request starts from empty parking
        // data.
        ModelController.initInstance().setParkingTypesNull();
    }

    /**
     * Returns true when a chain was started. Returns false when the model already holds basic
     * data; in that case no listener call follows.
     */
    public boolean requestBasicData() {

        boolean res = true;
        if (!modelController.isBasicDataReceived()) {
            stopped = false;
            ticket = ModelController.initInstance().getParkingType(this, true);

        } else {
            // No need to make net calls
            res = false;
        }
        return res;
    }

    public void setBasicDataListener (GetBasicData listener) {

        this.mBasicDataListener = listener;
    }

    @Override
    public void onCitiesReceived(boolean error) {

        // Reaching this callback without error means all three steps succeeded.
        if (!error) {
            if (mBasicDataListener != null) {
                mBasicDataListener.onBasicDataReceived(false);
                // Basic data is marked received only when a listener is set, and only after it has
                // been notified.
                ModelController.initInstance().setBasicDataReceived(true);
            }
        } else {
            // Dialogs must be built on the UI thread, so the dialog and the listener call are
            // posted to it.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog alert = new AlertDialog(context, R.string.server_error);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            context.finish();
                        }
                    });
                    alert.show();
                    if (mBasicDataListener != null) {
                        mBasicDataListener.onBasicDataReceived(true);
                    }
                }
            });
        }
    }

    @Override
    public void onGetParkingTypeReceived(boolean error) {

        if (!error) {
            // A parking-type failure only notifies the listener; unlike the later steps, it shows
            // no dialog.
            if (!stopped) ticket = ModelController.initInstance().getPOITypes(this, true);

        } else {
            if (mBasicDataListener != null) {
                mBasicDataListener.onBasicDataReceived(true);
            }
        }
    }

    @Override
    public void onPOITypeReceived(boolean error) {

        if (!error) {
            if (!stopped) {
                POIType alerts = new POIType(context);
                List<POIType> types = ModelController.initInstance().getPOITypes();
                // A POIType built from the context is appended to the model's list and stored back
                // before the cities are requested.
                types.add(alerts);
                ModelController.initInstance().setPOITypes(types);
                // Last step; its outcome arrives in onCitiesReceived.
                ticket = ModelController.initInstance().getCities(this);
            }
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog alert = new AlertDialog(context, R.string.server_error);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            context.finish();
                        }
                    });
                    alert.show();
                    if (mBasicDataListener != null) {
                        mBasicDataListener.onBasicDataReceived(true);
                    }
                }
            });
        }
    }

    /**
     * error is true when a step failed. After the cities step succeeds, it is called once with
     * false.
     */
    public interface GetBasicData {

        void onBasicDataReceived(boolean error);
    }
}
