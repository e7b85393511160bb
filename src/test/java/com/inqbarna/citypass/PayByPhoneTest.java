package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.SplashActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkMapActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneExtendActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeDetailActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeListActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketDetailActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketListActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.PayByPhoneSettingsActivity;
import com.inqbarna.citypass.controllers.PayByPhoneController;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.PopUpPBPError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CityService;
import standin.PaymentService;
import standin.StandInServer;

public class PayByPhoneTest extends AppDriver {

	/**
	 * One minute in milliseconds, used to work out ticket ends and reminder trigger times.
	 */
	private static final long MINUTE = 60000L;

	/**
	 * The main menu of the latest start. It is set by settings(), payByPhone() and the no-fix
	 * test, and openPayByPhone() and several asserts read it, so one of those must run first.
	 */
	private MainMenuActivity menu;
	/**
	 * Set by ticket(), so a test can go back to the list to open another row or start a new
	 * ticket.
	 */
	private Activity ticketList;

	/** Each test starts from the payment data as written, and leaves it so. */
	@Before
	@After
	public void freshPayments() throws Exception {
		PaymentService.register(server);
	}

	@Test
	public void theAccountIsCheckedByTheServerBeforeItIsStored() {
		PayByPhoneSettingsActivity settings = settings();
		clickPreference(settings, "active");
		logIn(settings, "06 12 34 56 78", "1234");
		// The number typed with spaces and a leading zero is expected back in the summary as
		// 33612345678.
		waitFor("number stored", () -> "33612345678".equals(settings.findPreference("user_id").getSummary()));
		assertFalse(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing());
		clickPreference(settings, "car_plate");
		// The car plate preference opens a platform AlertDialog with the standard edit field. The
		// positive button stores what was typed.
		android.app.AlertDialog d = (android.app.AlertDialog) latest();
		((EditText) d.findViewById(android.R.id.edit)).setText("GH-789-IJ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the 10-minute reminder is switched on, which the final check of the three alerts
		// relies on.
		clickPreference(settings, "alert_10");
		assertEquals("GH-789-IJ", settings.findPreference("car_plate").getSummary());
		PayByPhoneController account = PayByPhoneController.getInstance();
		assertTrue(account.isActive() && account.alert10() && !account.alert5() && !account.alert15());
		assertEquals("33612345678 GH-789-IJ", account.getUserId() + " " + account.getStringCarPlates());
	}

	@Test
	public void emptyFieldsAndRefusedPinsStoreNoNumberAndANewNumberDropsThePlates() {
		PayByPhoneSettingsActivity settings = settings();
		// Each link's page covers the settings, which then come back.
		for (String[] link : new String[][] { { "register", "register" }, { "forgoten_pass", "retrievepin" },
				{ "terms_and_conditions", "terms" }, { "credit_card_change", "account/change-card" } }) {
			clickPreference(settings, link[0]);
			Intent page = shadowOf(settings).getNextStartedActivity();
			// Each link must open a browser view of the partner page named in the second column,
			// for example account/change-card for credit_card_change.
			assertEquals(Intent.ACTION_VIEW + " https://secure.paybyphone.com/partner/" + link[1], page.getAction() + " " + page.getDataString());
			coveredBy(settings, null, () -> { });
		}
		// Each pair leaves one field empty, first the PIN and then the number. Each must give the
		// fields_empty toast and is cancelled, so the next round opens a fresh prompt.
		for (String[] fields : new String[][] { { "612345678", "" }, { "", "1234" } }) {
			ShadowToast.reset();
			logIn(settings, fields[0], fields[1]);
			assertEquals(settings.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
			latest().findViewById(R.id.cancel).performClick();
		}
		logIn(settings, "612345678", "1234");
		waitFor("number stored", () -> "33612345678".equals(settings.findPreference("user_id").getSummary()));
		((EditTextPreference) settings.findPreference("car_plate")).setText("GH-789-IJ");
		assertEquals("GH-789-IJ", settings.findPreference("car_plate").getSummary());
		ShadowToast.reset();
		// The same number with PIN 9999 is refused. The expectation is that both the stored number
		// and the plate are dropped, so their concatenation is empty.
		logIn(settings, "612345678", "9999");
		waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The PIN does not match this phone number.", ShadowToast.getTextOfLatestToast());
		assertEquals("", settings.findPreference("user_id").getSummary());
		assertEquals("", PayByPhoneController.getInstance().getUserId() + PayByPhoneController.getInstance().getStringCarPlates());
	}

	@Test
	public void payByPhoneOpensTheLiveTicketsFromTheMainMenuOrTheEzParkMap() throws Exception {
		PayByPhoneTicketListActivity list = payByPhone("34600111222", LAT, PayByPhoneTicketListActivity.class);
		String rows = text(list.findViewById(R.id.listTickets));
		// A ticket row shows "plate (place)" on one line and its end on the next, in the format
		// that shown() produces.
		assertEquals("1234 BCD (Market Street 60)\n" + shown(fee("34600111222").getString("EndDate")) + "\n", rows);

		menu.findViewById(R.id.ezParkButton).performClick();
		EzparkMapActivity map = next(menu, EzparkMapActivity.class);
		BaseMapFragment mapFragment = (BaseMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.ezparkmapfragment);
		// The fix is sent again on every poll, so the map gets a position whenever its own
		// location request happens to register.
		waitFor("the map's position", () -> {
			fix(LAT, LNG);
			return mapFragment.myPosition != null;
		});
		map.findViewById(R.id.pay_by_phone).performClick();
		assertEquals(rows, text(next(map, PayByPhoneTicketListActivity.class).findViewById(R.id.listTickets)));
	}

	@Test
	public void withoutTicketsThePlacesOpenWhileAnErrorOrNoAccountGivesAPopUp() {
		PayByPhoneFeeListActivity places = payByPhone("33700000000", LAT, PayByPhoneFeeListActivity.class);
		// An account with no live tickets lands on the places list. The list is headed by the
		// nearest distance band with codes 1002 and 1001.
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith("Parking places within 100 m\n1002\n1001\n"));

		account("33699999999");
		openPayByPhone(LAT);
		waitFor("error", () -> latest() instanceof PopUpPBPError);
		// The server's refusal of this number is shown as a pop-up with the title, the text of
		// error 301 and a Close button.
		assertEquals("Unknown phone\n" + menu.getString(R.string.PBP_ERR_301) + "\nClose\n", text(latest().getWindow().getDecorView()));
		latest().findViewById(R.id.close).performClick();
		// Closing the error pop-up must leave the user on the menu, with no new screen started.
		assertNull(shadowOf(menu).getNextStartedActivity());

		// With the account switched off, the button offers a way to the settings instead of
		// looking anything up.
		prefs().edit().putBoolean("active", false).commit();
		menu.findViewById(R.id.payByPhone).performClick();
		assertEquals(menu.getString(R.string.go_settings), shows(latest(), R.id.text2));
		latest().findViewById(R.id.go_settings).performClick();
		next(menu, PayByPhoneSettingsActivity.class);
	}

	@Test
	public void withNoFixInTimeThePlacesOpenAtTheFixAfterIt() throws Exception {
		account("33700000000");
		menu = startAppConfigured();
		menu.findViewById(R.id.payByPhone).performClick();
		// The location request is awaited before the no-fix timeout is triggered. The fix that
		// follows then has to be the one that opens the places.
		waitFor("a location request", () -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		noFixInTime();
		fix(LAT, LNG);
		next(menu, PayByPhoneFeeListActivity.class);
	}

	@Test
	public void placesArrivingAfterTheUserLeftShowNothingAndAFailedSearchShowsTheServerError() throws Exception {
		// No place nearby, and the user goes back before that answer arrives.
		CountDownLatch held = new CountDownLatch(1);
		// GetPlaces replies with an empty list only once the latch opens, so the user can leave
		// before the answer arrives.
		server.register("GetPlaces", params -> {
			held.await(10, TimeUnit.SECONDS);
			return new JSONArray();
		});
		try {
			PayByPhoneFeeListActivity places = payByPhone("33700000000", LAT, PayByPhoneFeeListActivity.class);
			places.onBackPressed();
			Dialog shown = latest();
			held.countDown();
			// About a second is allowed for the late answer. The latest dialog must still be the
			// same one afterwards, so the answer opened nothing.
			for (int i = 0; i < 20; i++) {
				waitFor("a while", () -> true);
				Thread.sleep(50);
			}
			assertSame(shown, latest());

			// An answer without places.
			server.register("GetPlaces", params -> JSONObject.NULL);
			openPayByPhone(LAT);
			next(menu, PayByPhoneFeeListActivity.class);
			waitFor("server error", () -> latest() instanceof AlertDialog);
			assertEquals(menu.getString(R.string.server_error), shows(latest(), R.id.text));
		} finally {
			CityService.register(server);
		}
	}

	@Test
	public void aTicketShowsItsDetailAndANewTicketStartsAtThePlaces() throws Exception {
		PayByPhoneTicketDetailActivity detail = ticket("34600111222", "1234 BCD (Market Street 60)");
		JSONObject fee = fee("34600111222");
		// The detail screen shows labelled pairs: place, plate, start, rate and end. After them
		// come the texts of the Extend and Stop buttons.
		assertEquals("Parking place\nMarket Street 60\nCar plate\n1234 BCD\nStarted\n" + shown(fee.getString("StartDate"))
				+ "\nRate\nShort stay\nEnds\n" + shown(fee.getString("EndDate")) + "\nExtend\nStop\n", text(detail.findViewById(android.R.id.content)));
		assertTrue(detail.findViewById(R.id.extend_button).isEnabled() && detail.findViewById(R.id.stop_button).isEnabled());

		// The ticket list is still there under the detail screen, and its new-ticket button leads
		// to the places list.
		ticketList.findViewById(R.id.button_new_ticket).performClick();
		PayByPhoneFeeListActivity places = next(ticketList, PayByPhoneFeeListActivity.class);
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith("Parking places within 100 m\n1002\n1001\n"));
	}

	@Test
	public void extendAndStopAreOfferedOnlyWhereTheTicketAllows() {
		// The two rows share the plate 5678 FGH but name different places. One ticket allows only
		// stopping, the other only extending.
		PayByPhoneTicketDetailActivity quick = ticket("34611222333", "5678 FGH (Market Street 30)");
		assertFalse(quick.findViewById(R.id.extend_button).isEnabled());
		assertTrue(quick.findViewById(R.id.stop_button).isEnabled());
		clickItem(ticketList.findViewById(R.id.listTickets), "5678 FGH (Garden Road 10)");
		PayByPhoneTicketDetailActivity longStay = next(ticketList, PayByPhoneTicketDetailActivity.class);
		assertTrue(longStay.findViewById(R.id.extend_button).isEnabled());
		assertFalse(longStay.findViewById(R.id.stop_button).isEnabled());
	}

	@Test
	public void aPlaceNearbyOrATypedCodeOpensItsFees() {
		PayByPhoneFeeListActivity places = payByPhone("33700000000", LAT, PayByPhoneFeeListActivity.class);
		// Places are grouped under distance headers: 1002 and 1001 within 100 m, then 1004, 1005
		// and 1003 within 250 m.
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).startsWith(
				"Parking places within 100 m\n1002\n1001\nParking places within 250 m\n1004\n1005\n1003\n"));
		assertEquals("Short stay\nLong stay\n", items(fees(places, "1004"), R.id.rate_spinner));

		// The other button asks for a code instead. Typing 1003 opens that place's fees, which
		// offer a third rate.
		places.findViewById(R.id.other).performClick();
		type(latest(), "1003");
		PayByPhoneFeeDetailActivity typed = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("fees", () -> "1003".equals(shows(typed, R.id.place_txt)));
		assertEquals("Short stay\nLong stay\nQuick stop\n", items(typed, R.id.rate_spinner));
	}

	@Test
	public void aTariffReplyWithoutItsErrorCodeIsAServerErrorThatClosesTheFees() {
		PayByPhoneFeeListActivity places = payByPhone("33700000000", LAT, PayByPhoneFeeListActivity.class);
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).contains("\n1002\n"));
		// A tariff reply that is an empty object carries no error code. The fee screen is expected
		// to show server_error and finish once OK is pressed.
		server.register("GetParkingTarif", params -> new JSONObject());
		clickItem(places.findViewById(android.R.id.list), "1002");
		PayByPhoneFeeDetailActivity fees = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("server error", () -> latest() instanceof AlertDialog);
		assertEquals(menu.getString(R.string.server_error), shows(latest(), R.id.text));
		latest().findViewById(R.id.ok).performClick();
		idle();
		assertTrue(fees.isFinishing());
	}

	@Test
	public void farFromEveryPlaceTheCodeIsAskedForAndAnUnknownCodeIsRefused() {
		// Moving 0.1 degrees north, roughly 11 km, leaves no place in range, so the screen asks
		// for a code. The unknown code 9999 gives an error pop-up that closes the fee screen.
		PayByPhoneFeeListActivity places = payByPhone("33700000000", LAT + 0.1, PayByPhoneFeeListActivity.class);
		waitFor("the code prompt", () -> latest() != null && latest().findViewById(R.id.description) != null);
		assertEquals(menu.getString(R.string.introduce_parking_place_txt), shows(latest(), R.id.description));
		type(latest(), "9999");
		PayByPhoneFeeDetailActivity fees = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("error", () -> latest() instanceof PopUpPBPError);
		assertEquals("Unknown parking place", shows(latest(), R.id.title));
		latest().findViewById(R.id.close).performClick();
		assertTrue(fees.isFinishing());
	}

	@Test
	public void aNewTicketIsPaidWithThePinAndItsRemindersAreSet() throws Exception {
		// The 5- and 15-minute reminders are on and the 10-minute one is off, so exactly two
		// alarms are expected after paying.
		prefs().edit().putBoolean("alert_5", true).putBoolean("alert_15", true).commit();
		PayByPhoneFeeDetailActivity fees = fees(payByPhone("33612345678", LAT, PayByPhoneFeeListActivity.class), "1002");
		// The account's plates are listed first, and the entry for adding a plate comes last.
		assertEquals("AB-123-CD\nEF-456-GH\nAdd a car plate…\n", items(fees, R.id.car_plate_spinner));
		// The second duration is 30 minutes on this rate, with an amount of 0.8.
		select(fees, R.id.duration_spinner, 1);
		assertEquals("0.8", shows(fees, R.id.quantity_txt));
		long now = System.currentTimeMillis();
		// The screen rounds the end to the minute, and the minute may turn between the screen's
		// clock and now. For example, a screen read at 12:00:59.9 shows 12:30, while now taken at
		// 12:01:00.1 gives 12:31. So one minute earlier is accepted too.
		assertTrue(Arrays.asList(at(now - MINUTE + 30 * MINUTE), at(now + 30 * MINUTE)).contains(shows(fees, R.id.end_txt)));
		Dialog done = pay(fees, "1234");

		JSONObject fee = fee("33612345678");
		long ends = time(fee.getString("EndDate"));
		assertEquals("Market Street 30 AB-123-CD Short stay", fee.getString("PlaceName") + " " + fee.getString("CarPlate") + " " + fee.getString("FeeTypeName"));
		// The stored ticket must run exactly 30 minutes from its start to its end.
		assertEquals(30 * MINUTE, ends - time(fee.getString("StartDate")));
		assertEquals("1002: ends " + shown(fee.getString("EndDate")) + ". Amount paid: 0.80€", shows(done, R.id.text2));
		done.findViewById(R.id.skip).performClick();
		next(fees, MainMenuActivity.class);
		// With reminders at 15 and 5 minutes, alarms fire at end-15 min and end-5 min, listed in
		// that order. The controller keeps both.
		assertEquals((ends - 15 * MINUTE) + " " + (ends - 5 * MINUTE), alarms());
		assertEquals(2, new JSONArray(PayByPhoneController.getInstance().getAlarms()).length());
	}

	@Test
	public void eachRateOffersItsOwnDurationsAndANewPlateOrAWrongPinAreHandled() throws Exception {
		// A plate stored in the preferences joins the account's plates. That moves the add-a-plate
		// entry to position 3, which is selected next.
		prefs().edit().putString("car_plate", "ZZ-999").commit();
		PayByPhoneFeeDetailActivity fees = fees(payByPhone("33612345678", LAT, PayByPhoneFeeListActivity.class), "1002");
		assertEquals("AB-123-CD\nEF-456-GH\nZZ-999\nAdd a car plate…\n", items(fees, R.id.car_plate_spinner));
		select(fees, R.id.car_plate_spinner, 3);
		type(latest(), "NEW-1");
		idle();
		assertEquals("NEW-1", ((Spinner) fees.findViewById(R.id.car_plate_spinner)).getSelectedItem());

		// The second rate caps parking at 45 minutes in 15-minute steps. Its second step, 30 min,
		// costs 0.5.
		select(fees, R.id.rate_spinner, 1);
		assertEquals("45 min", shows(fees, R.id.max_time_txt));
		assertEquals("15 min\n30 min\n45 min\n", items(fees, R.id.duration_spinner));
		select(fees, R.id.duration_spinner, 1);
		assertEquals("0.5", shows(fees, R.id.quantity_txt));

		// The wrong PIN 4321 gives a Wrong PIN pop-up that offers to recover the PIN. Paying again
		// with 1234 succeeds.
		Dialog refused = pay(fees, "4321");
		assertEquals("Wrong PIN", shows(refused, R.id.title));
		assertEquals(View.VISIBLE, refused.findViewById(R.id.remember_pass).getVisibility());
		refused.findViewById(R.id.close).performClick();
		pay(fees, "1234").findViewById(R.id.skip).performClick();
		JSONObject info = userInfo("33612345678");
		JSONObject fee = info.getJSONArray("Fees").getJSONObject(0);
		// The new ticket must carry the plate added on the screen and the Quick stop rate. The
		// plate must also have been added to the account on the server.
		assertEquals("NEW-1 Quick stop", fee.getString("CarPlate") + " " + fee.getString("FeeTypeName"));
		assertTrue(info.getJSONArray("CarPlates").toString().contains("NEW-1"));
	}

	@Test
	public void extendingATicketMovesItsEndAndItsReminders() throws Exception {
		prefs().edit().putBoolean("alert_10", true).commit();
		PayByPhoneTicketDetailActivity detail = ticket("34600111222", "1234 BCD (Market Street 60)");
		long end = time(fee("34600111222").getString("EndDate"));
		detail.findViewById(R.id.extend_button).performClick();
		PayByPhoneExtendActivity extend = next(detail, PayByPhoneExtendActivity.class);
		// Extension allows up to 120 minutes. The second ending, 30 min, costs 1.2.
		assertEquals("120", shows(extend, R.id.max_duration_txt));
		assertEquals("15 min\n30 min\n45 min\n1 h\n", items(extend, R.id.ending_spinner));
		select(extend, R.id.ending_spinner, 1);
		assertEquals("1.2", shows(extend, R.id.amount_txt));
		extend.findViewById(R.id.ok_button).performClick();
		Dialog done = dialogShowing(R.string.parking_ticket_extended);

		String newEnd = fee("34600111222").getString("EndDate");
		// Extending by 30 minutes moves the stored end by exactly that much.
		assertEquals(end + 30 * MINUTE, time(newEnd));
		assertEquals("Market Street 60: ends " + shown(newEnd) + ". Amount paid: 1.20€", shows(done, R.id.text2));
		done.findViewById(R.id.skip).performClick();
		next(extend, MainMenuActivity.class);
		// Only the 10-minute reminder is on, so a single alarm is expected at the new end minus 10
		// min, that is end + 30 − 10 = end + 20 minutes.
		assertEquals(String.valueOf(end + 20 * MINUTE), alarms());
	}

	@Test
	public void aServerErrorWhenAskingForExtensionsIsShownAndClosesTheTicket() {
		PayByPhoneTicketDetailActivity detail = ticket("34600111222", "1234 BCD (Market Street 60)");
		// Any request for extension rates now fails on the server. The detail screen must show
		// server_error and finish after OK.
		server.register("ExtendTarif", params -> {
			throw new IllegalStateException("down");
		});
		detail.findViewById(R.id.extend_button).performClick();
		waitFor("server error", () -> latest() instanceof AlertDialog);
		assertEquals(menu.getString(R.string.server_error), shows(latest(), R.id.text));
		latest().findViewById(R.id.ok).performClick();
		idle();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void stoppingATicketShowsTheAmountForTheTimeUsedAndCancelsItsReminders() throws Exception {
		PayByPhoneTicketDetailActivity detail = ticket("34600111222", "1234 BCD (Market Street 60)");
		long end = time(fee("34600111222").getString("EndDate"));
		// Two reminders of the ticket, 15 and 5 minutes before its end, are stored and then
		// scheduled by the boot broadcast. Stopping must cancel both.
		boot(end - 15 * MINUTE, "15", end - 5 * MINUTE, "5");
		assertEquals((end - 15 * MINUTE) + " " + (end - 5 * MINUTE), alarms());

		detail.findViewById(R.id.stop_button).performClick();
		((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog done = dialogShowing(R.string.parking_ticket_stopped);
		// Stopping early charges only for the time used, shown here as 0.8, and the ticket leaves
		// the server's list.
		assertEquals("Amount paid: 0.8", shows(done, R.id.text2));
		assertEquals(0, userInfo("34600111222").getJSONArray("Fees").length());
		assertEquals("", alarms());
		assertEquals("[]", PayByPhoneController.getInstance().getAlarms());
		done.findViewById(R.id.skip).performClick();
		next(detail, MainMenuActivity.class);
	}

	@Test
	public void aPageThatIsNotJsonInReplyToExtendingOrStoppingShowsTheServerErrorAndKeepsTheTicket() throws Exception {
		PayByPhoneTicketDetailActivity detail = ticket("34600111222", "1234 BCD (Market Street 60)");
		String end = fee("34600111222").getString("EndDate");
		String[] paths = { "/Payment/JSON/1/ExtendGET", "/Payment/JSON/1/StopGET" };
		for (String path : paths) {
			// As a network's sign-in page answers in the service's place.
			server.handle(path, exchange -> StandInServer.send(exchange, 200, "text/html",
					"<html><body>Sign in to the network</body></html>".getBytes("UTF-8")));
		}
		try {
			detail.findViewById(R.id.extend_button).performClick();
			PayByPhoneExtendActivity extend = next(detail, PayByPhoneExtendActivity.class);
			select(extend, R.id.ending_spinner, 1);
			extend.findViewById(R.id.ok_button).performClick();
			waitFor("server error", () -> latest() instanceof AlertDialog);
			assertEquals(menu.getString(R.string.server_error), shows(latest(), R.id.text));
			latest().findViewById(R.id.ok).performClick();
			idle();
			assertTrue(extend.isFinishing());

			detail.findViewById(R.id.stop_button).performClick();
			((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The earlier server_error dialog may still be the latest one, though dismissed, so
			// the wait also requires the new one to be showing.
			waitFor("server error", () -> latest() instanceof AlertDialog && latest().isShowing());
			assertEquals(menu.getString(R.string.server_error), shows(latest(), R.id.text));
		} finally {
			for (String path : paths) {
				// The HTML handlers are removed even when an assertion fails, so the last check
				// and later tests reach the payment service again.
				server.unhandle(path);
			}
		}
		// Neither failed request may have changed the ticket's end on the server.
		assertEquals(end, fee("34600111222").getString("EndDate"));
	}

	@Test
	public void aReminderThatIsDueNotifiesAndOpensTheAppAndBootSetsThemAgain() throws Exception {
		long now = System.currentTimeMillis();
		// One reminder is already a minute overdue and the other is 10 minutes away. Boot
		// schedules both at their stored times.
		boot(now - MINUTE, "15", now + 10 * MINUTE, "5");
		assertEquals((now - MINUTE) + " " + (now + 10 * MINUTE), alarms());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// Every scheduled alarm is fired, including the one not yet due. The test expects just one
		// notification, the 15-minute one, which opens the splash screen, and an emptied list of
		// kept reminders.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		idle();
		List<Notification> notes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals("Your parking ticket ends in 15 minutes", shadowOf(notes.get(0)).getContentText());
		Intent open = shadowOf(notes.get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("[]", PayByPhoneController.getInstance().getAlarms());
	}

	private static SharedPreferences prefs() {
		// The app's default preferences hold the keys the settings screens use: active, user_id,
		// car_plate and the alert switches.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Sets up an active pay-by-phone account for that phone number. */
	private static void account(String phone) {
		// commit() writes synchronously, so the app sees the account as soon as it reads the
		// preferences.
		prefs().edit().putBoolean("active", true).putString("user_id", phone).commit();
	}

	/** Stores reminders of ticket 7001 as the app keeps them (time, minutes, ...) and restarts the device. */
	private static void boot(Object... timesAndMinutes) throws Exception {
		JSONArray alarms = new JSONArray();
		// The arguments are taken in pairs. For example, boot(t1, "15", t2, "5") stores [{date:t1,
		// minutesLeft:"15", ticketID:7001}, {date:t2, minutesLeft:"5", ticketID:7001}].
		for (int i = 0; i < timesAndMinutes.length; i += 2) {
			alarms.put(new JSONObject().put("date", timesAndMinutes[i]).put("minutesLeft", timesAndMinutes[i + 1]).put("ticketID", 7001));
		}
		PayByPhoneController.getInstance().setAlarms(alarms.toString());
		// Idling the main looper after the broadcast lets the boot receiver run before the caller
		// checks the alarms.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	/** The times of the scheduled alarms. */
	private static String alarms() {
		StringBuilder times = new StringBuilder();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Trigger times are joined by single spaces in the order the shadow lists them. With
			// no alarms the result is "", which the tests compare against.
			times.append(times.length() > 0 ? " " : "").append(alarm.getTriggerAtMs());
		}
		return times.toString();
	}

	/** Opens the pay-by-phone settings from the main menu's settings. */
	private PayByPhoneSettingsActivity settings() {
		// This also sets menu, which callers use afterwards.
		menu = startAppConfigured();
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		MainSettingsActivity main = next(menu, MainSettingsActivity.class);
		clickPreference(main, menu.getString(R.string.pay_by_phone));
		return next(main, PayByPhoneSettingsActivity.class);
	}

	/** Opens the phone number preference and sends the number and PIN. */
	private static void logIn(PayByPhoneSettingsActivity settings, String number, String pin) {
		clickPreference(settings, "user_id");
		((EditText) latest().findViewById(R.id.number)).setText(number);
		((EditText) latest().findViewById(R.id.pin)).setText(pin);
		latest().findViewById(R.id.ok).performClick();
	}

	/** Clicks the preference with that key or title in the activity's list. */
	private static void clickPreference(PreferenceActivity activity, String keyOrTitle) {
		// Pending main-looper work runs first, so the list reflects the latest preference changes.
		// The first row whose key or title matches is clicked through a freshly built row view,
		// and any match fails the test only when none is found.
		idle();
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				idle();
				return;
			}
		}
		fail("No preference " + keyOrTitle);
	}

	/** Starts the app with that account, opens pay by phone with a fix at lat and returns the screen it leads to. */
	private <T extends Activity> T payByPhone(String phone, double lat, Class<T> screen) {
		account(phone);
		menu = startAppConfigured();
		openPayByPhone(lat);
		return next(menu, screen);
	}

	/** Taps the main menu's pay by phone button and gives a fix at lat once the app asks for one. */
	private void openPayByPhone(double lat) {
		fix(lat, LNG);
		LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
		// Listeners left by earlier openings would satisfy a check for "any listener". Counting
		// them first makes the wait need a new request from this tap, which the second fix then
		// answers.
		int before = shadowOf(lm).getLocationUpdateListeners().size();
		menu.findViewById(R.id.payByPhone).performClick();
		waitFor("a location request", () -> shadowOf(lm).getLocationUpdateListeners().size() > before);
		fix(lat, LNG);
	}

	/** Opens the account's ticket list and the ticket of that row. */
	private PayByPhoneTicketDetailActivity ticket(String phone, String row) {
		// Stored in ticketList so the test can return to the list later.
		ticketList = payByPhone(phone, LAT, PayByPhoneTicketListActivity.class);
		clickItem(ticketList.findViewById(R.id.listTickets), row);
		return next(ticketList, PayByPhoneTicketDetailActivity.class);
	}

	/** Opens the fees of a place in the list once they are loaded. */
	private static PayByPhoneFeeDetailActivity fees(PayByPhoneFeeListActivity places, String code) {
		// Codes are matched as whole lines, so code 100 would not match inside 1002. The fee
		// screen is awaited until it shows that code.
		waitFor("places", () -> text(places.findViewById(android.R.id.list)).contains("\n" + code + "\n"));
		clickItem(places.findViewById(android.R.id.list), code);
		PayByPhoneFeeDetailActivity fees = next(places, PayByPhoneFeeDetailActivity.class);
		waitFor("fees", () -> code.equals(shows(fees, R.id.place_txt)));
		return fees;
	}

	/** Taps pay, gives the PIN and returns the dialog of the answer. */
	private static Dialog pay(PayByPhoneFeeDetailActivity fees, String pin) {
		fees.findViewById(R.id.button_ok).performClick();
		Dialog prompt = latest();
		type(prompt, pin);
		// The wait ends when a dialog other than the PIN prompt, with a title, becomes the latest.
		// That dialog is either the result or an error.
		waitFor("the answer", () -> latest() != prompt && latest().findViewById(R.id.title) != null);
		return latest();
	}

	private static Dialog dialogShowing(int title) {
		String text = RuntimeEnvironment.getApplication().getString(title);
		// Waits until the latest dialog has a title view holding that string resource's text.
		waitFor(text, () -> latest().findViewById(R.id.title) != null && text.equals(shows(latest(), R.id.title)));
		return latest();
	}

	/** Types into a prompt (pop_up_write_number) and accepts it. */
	private static void type(Dialog prompt, String text) {
		((EditText) prompt.findViewById(R.id.number)).setText(text);
		// In this prompt the button with id close is the one that accepts the typed text.
		prompt.findViewById(R.id.close).performClick();
	}

	private static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Idling after the selection lets the spinner's listener update the dependent fields
		// before they are read.
		idle();
	}

	/** What the payment server keeps for the phone (GetUserInfo). */
	private static JSONObject userInfo(String phone) throws Exception {
		// The server is read directly over HTTP, so the checks do not depend on what the app
		// shows.
		try (InputStream in = new URL(server.url("/Payment/JSON/1/GetUserInfo?Phone=" + phone)).openStream()) {
			return new JSONObject(new String(StandInServer.read(in), "UTF-8")).getJSONObject("GetUserInfoResult");
		}
	}

	/** The phone's live ticket that ends first. */
	private static JSONObject fee(String phone) throws Exception {
		return userInfo(phone).getJSONArray("Fees").getJSONObject(0);
	}

	private static long time(String date) throws ParseException {
		// Parsed in the default time zone, the same one at() formats in, so shown() turns the
		// service's yyyyMMdd-HHmm into the screens' dd/MM/yyyy 'at' HH:mm.
		return new SimpleDateFormat("yyyyMMdd-HHmm").parse(date).getTime();
	}

	/** A payment date (yyyyMMdd-HHmm) as the screens show it. */
	private static String shown(String date) throws ParseException {
		return at(time(date));
	}

	private static String at(long time) {
		return new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm").format(time);
	}

	/** Clicks the shown row of the list whose texts start with that one. */
	private static void clickItem(View list, String text) {
		AbsListView rows = (AbsListView) list;
		// Only rows that are currently laid out are searched. The first visible position is added
		// to turn a child index into the adapter position the click needs.
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Appending "\n" makes the row's first line match the text exactly, not merely start
			// with it.
			if (text(rows.getChildAt(i)).startsWith(text + "\n")) {
				rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		fail("No row " + text + " in " + text(list));
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		// Runs every task queued on the main looper, so clicks and posted callbacks take effect
		// before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the view with that id in an activity or a dialog. */
	private static String shows(Object screen, int id) {
		// Anything that is not an Activity is cast to Dialog, and the view found must be a
		// TextView.
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The texts that a view and its children show, one a line. */
	private static String text(View view) {
		// Children are visited in order and recursively. Only TextViews that are visible
		// themselves add their text and a "\n"; the visibility of their parents is not checked.
		if (view instanceof ViewGroup) {
			StringBuilder texts = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(text(((ViewGroup) view).getChildAt(i)));
			}
			return texts.toString();
		}
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
	}

	/** The texts of a spinner's items. */
	private static String items(Activity activity, int spinner) {
		Adapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item view is built by the adapter with no view to reuse and no parent, then
			// flattened like any other view.
			texts.append(text(adapter.getView(i, null, null)));
		}
		return texts.toString();
	}
}
