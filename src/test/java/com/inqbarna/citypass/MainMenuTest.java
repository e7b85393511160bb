package com.inqbarna.citypass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;

import org.junit.Test;

import java.net.ServerSocket;

public class MainMenuTest extends AppDriver {

	@Test
	public void theLauncherOpensTheMainMenuWhoseButtonsAndSettingsWorkOnceConfigured() {
		MainMenuActivity menu = startAppConfigured();
		assertTrue(menu.findViewById(R.id.ezMoveButton).isEnabled());
		assertTrue(menu.findViewById(R.id.payByPhone).isEnabled());

		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		next(menu, MainSettingsActivity.class);
	}

	@Test
	public void withTheManagerUnreachableTheButtonsStayDisabledAndSettingsDoNothing() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("citypass.manager.url", "http://127.0.0.1:" + closed.getLocalPort() + "/ProjectManager/JSON/1/GetProjectInfo");
		MainMenuActivity menu = startApp();
		for (int i = 0; i < 20; i++) {
			waitFor("a while", () -> true);
			Thread.sleep(50);
		}
		assertFalse(menu.findViewById(R.id.ezParkButton).isEnabled());
		assertFalse(menu.findViewById(R.id.ezMoveButton).isEnabled());
		assertFalse(menu.findViewById(R.id.payByPhone).isEnabled());
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
