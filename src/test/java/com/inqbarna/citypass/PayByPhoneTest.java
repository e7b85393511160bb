package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.PayByPhoneSettingsActivity;
import com.inqbarna.citypass.controllers.PayByPhoneController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayByPhoneTest extends AppDriver {

	@Test
	public void theAccountIsCheckedByTheServerBeforeItIsStored() {
		MainMenuActivity menu = startAppConfigured();
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		MainSettingsActivity main = next(menu, MainSettingsActivity.class);
		clickPreference(main, menu.getString(R.string.pay_by_phone));
		PayByPhoneSettingsActivity settings = next(main, PayByPhoneSettingsActivity.class);

		clickPreference(settings, "active");
		logIn(settings, "06 12 34 56 78", "1234");
		waitFor("number stored", () -> "33612345678".equals(settings.findPreference("user_id").getSummary()));
		assertFalse(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing());
		clickPreference(settings, "car_plate");
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText("GH-789-IJ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickPreference(settings, "alert_10");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GH-789-IJ", settings.findPreference("car_plate").getSummary());
		PayByPhoneController account = PayByPhoneController.getInstance();
		assertTrue(account.isActive());
		assertEquals("33612345678", account.getUserId());
		assertEquals("GH-789-IJ", account.getStringCarPlates());
		assertTrue(account.alert10());
		assertFalse(account.alert5() || account.alert15());
	}

	@Test
	public void emptyFieldsAndRefusedPinsStoreNoNumberAndANewNumberDropsThePlates() {
		MainMenuActivity menu = startAppConfigured();
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		MainSettingsActivity main = next(menu, MainSettingsActivity.class);
		clickPreference(main, menu.getString(R.string.pay_by_phone));
		PayByPhoneSettingsActivity settings = next(main, PayByPhoneSettingsActivity.class);
		String empty = settings.getString(R.string.fields_empty);

		logIn(settings, "612345678", "");
		assertEquals(empty, ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		ShadowToast.reset();
		logIn(settings, "", "1234");
		assertEquals(empty, ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

		logIn(settings, "612345678", "1234");
		waitFor("number stored", () -> "33612345678".equals(settings.findPreference("user_id").getSummary()));
		((EditTextPreference) settings.findPreference("car_plate")).setText("GH-789-IJ");
		ShadowToast.reset();
		logIn(settings, "612345678", "9999");
		waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The PIN does not match this phone number.", ShadowToast.getTextOfLatestToast());
		assertEquals("", settings.findPreference("user_id").getSummary());
		assertEquals("", PayByPhoneController.getInstance().getUserId());
		assertEquals("", PayByPhoneController.getInstance().getStringCarPlates());

		for (String[] link : new String[][] { { "register", "register" }, { "forgoten_pass", "retrievepin" },
				{ "terms_and_conditions", "terms" }, { "credit_card_change", "account/change-card" } }) {
			clickPreference(settings, link[0]);
			Intent page = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("https://secure.paybyphone.com/partner/" + link[1], page.getDataString());
		}
	}

	/** Opens the phone number preference and sends the number and PIN. */
	private static void logIn(PayByPhoneSettingsActivity settings, String number, String pin) {
		clickPreference(settings, "user_id");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.number)).setText(number);
		((EditText) d.findViewById(R.id.pin)).setText(pin);
		d.findViewById(R.id.ok).performClick();
	}

	/** Clicks the preference with that key or title in the activity's list. */
	static void clickPreference(PreferenceActivity activity, String keyOrTitle) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("No preference " + keyOrTitle);
	}
}
