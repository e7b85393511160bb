package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.RentalCarSettingsActivity;
import com.inqbarna.citypass.controllers.GetUrlsController;
import com.inqbarna.citypass.controllers.ModelController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CityService;
import standin.StandInServer;

public class MainMenuTest extends AppDriver {

	@Test
	public void theLauncherOpensTheMainMenuWhoseButtonsAndSettingsWorkOnceConfigured() {
		MainMenuActivity menu = startAppConfigured();
		assertTrue(menu.findViewById(R.id.ezMoveButton).isEnabled());
		assertTrue(menu.findViewById(R.id.payByPhone).isEnabled());

		// With the configuration in place, the settings menu item is expected to open the main
		// settings screen.
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		next(menu, MainSettingsActivity.class);
	}

	@Test
	public void withTheManagerUnreachableTheButtonsStayDisabledAndSettingsDoNothing() throws Exception {
		// Binding to port 0 takes a free port, and closing it straight away leaves an address
		// where nothing listens. Every request to the manager is then refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("citypass.manager.url", "http://127.0.0.1:" + closed.getLocalPort() + "/ProjectManager/JSON/1/GetProjectInfo");
		MainMenuActivity menu = startApp();
		// Twenty rounds of a waitFor whose condition is always true, each followed by a 50 ms
		// sleep, give the failed request about a second to come back before the buttons are
		// checked.
		for (int i = 0; i < 20; i++) {
			waitFor("a while", () -> true);
			Thread.sleep(50);
		}
		assertFalse(menu.findViewById(R.id.ezParkButton).isEnabled());
		assertFalse(menu.findViewById(R.id.ezMoveButton).isEnabled());
		assertFalse(menu.findViewById(R.id.payByPhone).isEnabled());
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		// While the manager is unreachable, the settings item must start no activity at all.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void aMenuLeftBeforeItsConfigurationArrivesIsLeftAlone() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		// The handler fetches the real project info for the same query. It then holds its reply
		// until the latch opens or 10 seconds pass, so the answer can be released after the menu
		// is gone.
		server.handle("/held/", exchange -> {
			try (InputStream in = new URL(server.url("/ProjectManager/JSON/1/GetProjectInfo?" + exchange.getRequestURI().getRawQuery())).openStream()) {
				held.await(10, TimeUnit.SECONDS);
				StandInServer.send(exchange, 200, "application/json", StandInServer.read(in));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		System.setProperty(StandInServer.MANAGER_PROPERTY, server.url("/held/GetProjectInfo"));
		// The menu is created and taken through pause, stop and destroy before any answer has been
		// sent.
		build(MainMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)).pause().stop().destroy();
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler kept = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that no handler catches on any thread are collected here instead of ending
		// the run. The kept handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			held.countDown();
			// Releasing the latch lets the held answer through. The test then waits until the URLs
			// are saved, plus about half a second more, before expecting an empty crash list.
			waitFor("the configuration", () -> GetUrlsController.getInstance().areURLsSaved());
			for (int i = 0; i < 10; i++) {
				waitFor("a while", () -> true);
				Thread.sleep(50);
			}
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(kept);
		}
	}

	@Test
	public void settingsTurnedWhileLoadingCloseTheirLoadingAndLoadInTheNewScreen() throws Exception {
		MainMenuActivity menu = startAppConfigured();
		// As on the first visit after a start: the parking types are not there yet.
		ModelController.initInstance().setParkingTypesNull();
		Object types;
		try (InputStream in = new URL(server.url("/CityService/JSON/2/GetParkingTypes?FullEDI=true&Lng=" + Locale.getDefault().getLanguage())).openStream()) {
			types = new JSONObject(new String(StandInServer.read(in), "UTF-8")).get("GetParkingTypesResult");
		}
		CountDownLatch held = new CountDownLatch(1);
		// GetParkingTypes now answers only after the latch opens. This keeps the settings screen's
		// loading dialog up while the screen is recreated.
		server.register("GetParkingTypes", params -> {
			held.await(10, TimeUnit.SECONDS);
			return types;
		});
		try {
			shadowOf(menu).clickMenuItem(R.id.settings_menu);
			ActivityController<MainSettingsActivity> settings = build(MainSettingsActivity.class, shadowOf(menu).getNextStartedActivity());
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Recreating the screen must dismiss the first loading dialog and show a new one for
			// the new instance. That new dialog must close once the held answer arrives and the
			// types are filled.
			settings.recreate();
			assertFalse(loading.isShowing());
			Dialog loadingAgain = ShadowDialog.getLatestDialog();
			assertTrue(loading != loadingAgain && loadingAgain.isShowing());
			held.countDown();
			waitFor("the loading", () -> !loadingAgain.isShowing());
			assertFalse(ModelController.initInstance().getParkingTypes().isEmpty());
		} finally {
			// The city service is registered again on the server once this test is done with the
			// held GetParkingTypes handler.
			CityService.register(server);
		}
	}

	@Test
	public void rentalSettingsBroughtBackBeforeTheAppHasStartedGoToTheMainMenu() throws Exception {
		// A new process: the system brings back the rental settings before anything has started.
		Field instance = ModelController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object kept = instance.get(null);
		instance.set(null, null);
		try {
			ActivityController<RentalCarSettingsActivity> rental = build(RentalCarSettingsActivity.class,
					RentalCarSettingsActivity.getCallingIntent(RuntimeEnvironment.getApplication(), true, 7));
			// The rental screen is expected to start the main menu rather than show itself.
			assertEquals(MainMenuActivity.class.getName(), shadowOf(rental.get()).getNextStartedActivity().getComponent().getClassName());
			rental.pause().stop();
		} finally {
			instance.set(null, kept);
		}
	}
}
