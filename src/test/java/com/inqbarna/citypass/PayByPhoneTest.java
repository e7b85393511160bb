package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeDetailActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeListActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketDetailActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketListActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.PayByPhoneSettingsActivity;
import com.inqbarna.citypass.controllers.PayByPhoneController;
import com.inqbarna.citypass.ui.PopUpPBPError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import standin.PaymentService;
import standin.StandInServer;

public class PayByPhoneTest extends AppDriver {

	/** Each test starts from the payment data as written, and leaves it so. */
	@Before
	@After
	public void freshPayments() throws Exception {
		PaymentService.register(server);
	}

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

	@Test
	public void payByPhoneOpensTheLiveTicketsOnceThePositionIsKnown() throws Exception {
		account("34600111222");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT, LNG);
		PayByPhoneTicketListActivity list = next(menu, PayByPhoneTicketListActivity.class);
		JSONObject fee = userInfo("34600111222").getJSONArray("Fees").getJSONObject(0);
		assertEquals("1234 BCD (Market Street 60)\n" + shown(fee.getString("EndDate")) + "\n", text(list.findViewById(R.id.listTickets)));
	}

	@Test
	public void withoutTicketsThePlacesOpenWhileAnErrorOrNoAccountGivesAPopUp() {
		account("33700000000");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT, LNG);
		PayByPhoneFeeListActivity places = next(menu, PayByPhoneFeeListActivity.class);
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith("Parking places within 100 m\n1002\n1001\n"));

		account("33699999999");
		openPayByPhone(menu, LAT, LNG);
		waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof PopUpPBPError);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals("Unknown phone\n" + menu.getString(R.string.PBP_ERR_301) + "\n" + menu.getString(R.string.close) + "\n", text(error.getWindow().getDecorView()));
		error.findViewById(R.id.close).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("active", false).commit();
		menu.findViewById(R.id.payByPhone).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.go_settings), ((TextView) offer.findViewById(R.id.text2)).getText().toString());
		offer.findViewById(R.id.go_settings).performClick();
		next(menu, PayByPhoneSettingsActivity.class);
	}

	@Test
	public void aTicketShowsItsDetailAndANewTicketStartsAtThePlaces() throws Exception {
		account("34600111222");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT, LNG);
		PayByPhoneTicketListActivity list = next(menu, PayByPhoneTicketListActivity.class);
		clickItem(list.findViewById(R.id.listTickets), "1234 BCD (Market Street 60)");
		PayByPhoneTicketDetailActivity detail = next(list, PayByPhoneTicketDetailActivity.class);
		JSONObject fee = userInfo("34600111222").getJSONArray("Fees").getJSONObject(0);
		assertEquals("Parking place\nMarket Street 60\nCar plate\n1234 BCD\nStarted\n" + shown(fee.getString("StartDate"))
				+ "\nRate\nShort stay\nEnds\n" + shown(fee.getString("EndDate")) + "\nExtend\nStop\n", text(detail.findViewById(android.R.id.content)));
		assertTrue(detail.findViewById(R.id.extend_button).isEnabled() && detail.findViewById(R.id.stop_button).isEnabled());

		list.findViewById(R.id.button_new_ticket).performClick();
		PayByPhoneFeeListActivity places = next(list, PayByPhoneFeeListActivity.class);
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith("Parking places within 100 m\n1002\n1001\n"));
	}

	@Test
	public void extendAndStopAreOfferedOnlyWhereTheTicketAllows() {
		account("34611222333");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT, LNG);
		PayByPhoneTicketListActivity list = next(menu, PayByPhoneTicketListActivity.class);
		clickItem(list.findViewById(R.id.listTickets), "5678 FGH (Market Street 30)");
		PayByPhoneTicketDetailActivity quick = next(list, PayByPhoneTicketDetailActivity.class);
		assertFalse(quick.findViewById(R.id.extend_button).isEnabled());
		assertTrue(quick.findViewById(R.id.stop_button).isEnabled());
		clickItem(list.findViewById(R.id.listTickets), "5678 FGH (Garden Road 10)");
		PayByPhoneTicketDetailActivity longStay = next(list, PayByPhoneTicketDetailActivity.class);
		assertTrue(longStay.findViewById(R.id.extend_button).isEnabled());
		assertFalse(longStay.findViewById(R.id.stop_button).isEnabled());
	}

	@Test
	public void aPlaceNearbyOrATypedCodeOpensItsFees() {
		account("33700000000");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT, LNG);
		PayByPhoneFeeListActivity places = next(menu, PayByPhoneFeeListActivity.class);
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith(
				"Parking places within 100 m\n1002\n1001\nParking places within 250 m\n1004\n1005\n1003\n"));
		clickItem(places.findViewById(android.R.id.list), "1004");
		PayByPhoneFeeDetailActivity fees = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("fees", () -> "1004".equals(((TextView) fees.findViewById(R.id.place_txt)).getText().toString()));
		assertEquals("Short stay\nLong stay\n", text(((Spinner) fees.findViewById(R.id.rate_spinner)).getAdapter()));

		places.findViewById(R.id.other).performClick();
		Dialog code = ShadowDialog.getLatestDialog();
		((EditText) code.findViewById(R.id.number)).setText("1003");
		code.findViewById(R.id.close).performClick();
		PayByPhoneFeeDetailActivity typed = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("fees", () -> "1003".equals(((TextView) typed.findViewById(R.id.place_txt)).getText().toString()));
		assertEquals("Short stay\nLong stay\nQuick stop\n", text(((Spinner) typed.findViewById(R.id.rate_spinner)).getAdapter()));
	}

	@Test
	public void farFromEveryPlaceTheCodeIsAskedForAndAnUnknownCodeIsRefused() {
		account("33700000000");
		MainMenuActivity menu = startAppConfigured();
		openPayByPhone(menu, LAT + 0.1, LNG);
		PayByPhoneFeeListActivity places = next(menu, PayByPhoneFeeListActivity.class);
		waitFor("the code prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.description) != null);
		Dialog code = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.introduce_parking_place_txt), ((TextView) code.findViewById(R.id.description)).getText().toString());
		((EditText) code.findViewById(R.id.number)).setText("9999");
		code.findViewById(R.id.close).performClick();
		PayByPhoneFeeDetailActivity fees = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("error", () -> ShadowDialog.getLatestDialog() instanceof PopUpPBPError);
		assertEquals("Unknown parking place", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
		assertTrue(fees.isFinishing());
	}

	/** Sets up an active pay-by-phone account for that phone number. */
	private static void account(String phone) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("active", true).putString("user_id", phone).commit();
	}

	/** Taps the main menu's pay by phone button and gives a fix there once the app asks for one. */
	private static void openPayByPhone(MainMenuActivity menu, double lat, double lng) {
		fix(lat, lng);
		LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		menu.findViewById(R.id.payByPhone).performClick();
		waitFor("a location request", () -> shadowOf(lm).getLocationUpdateListeners().size() > listening);
		fix(lat, lng);
	}

	/** What the payment server keeps for the phone (GetUserInfo). */
	private static JSONObject userInfo(String phone) throws Exception {
		try (InputStream in = new URL(server.url("/Payment/JSON/1/GetUserInfo?Phone=" + phone)).openStream()) {
			return new JSONObject(new String(StandInServer.read(in), "UTF-8")).getJSONObject("GetUserInfoResult");
		}
	}

	/** A payment date (yyyyMMdd-HHmm) as the screens show it. */
	private static String shown(String date) throws ParseException {
		return new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm").format(new SimpleDateFormat("yyyyMMdd-HHmm").parse(date));
	}

	/** Clicks the shown row of the list whose texts are that one. */
	private static void clickItem(View list, String text) {
		AbsListView rows = (AbsListView) list;
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i)).startsWith(text + "\n")) {
				int position = rows.getFirstVisiblePosition() + i;
				rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
				return;
			}
		}
		fail("No row " + text + " in " + text(list));
	}

	/** The texts of an adapter's items. */
	private static String text(Adapter adapter) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.append(text(adapter.getView(i, null, null)));
		}
		return texts.toString();
	}

	/** The texts that a view and its children show, one a line. */
	static String text(View view) {
		if (view instanceof ViewGroup) {
			StringBuilder texts = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(text(((ViewGroup) view).getChildAt(i)));
			}
			return texts.toString();
		}
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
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
