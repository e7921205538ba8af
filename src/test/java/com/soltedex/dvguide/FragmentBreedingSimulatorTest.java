/*
 * Drives the whole app under Robolectric: it builds MainActivity from the launch intent, then
 * clicks views, idles the main looper and reads texts, shared preferences and toasts. The
 * preferences are the same file the app reads, so tests preset uses, countdown start, server
 * address, user id or purchase flag before start. Breeding goes over HTTP to a local HttpServer,
 * either BreedingServer over the app's data file or one that only records the query. Time is moved
 * on with idleFor, which runs the app's countdown without real waiting.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltedex.dvguide.model.Dragon;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.BreedingServer;
import signin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class FragmentBreedingSimulatorTest {
	/**
	 * Mode 0 is MODE_PRIVATE, so this opens the same file the app opens.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.soltedex.dvguide", 0);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The breeding task runs at once; no server listens on port 9 unless a test starts one.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs.edit().putString("server_url", "http://127.0.0.1:9").apply();
	}

	private void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.soltedex.dvguide");
		// setup() takes the activity through create, start and resume, so the simulator is on
		// screen when start returns.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
	}

	private void show(FragmentBreedingSimulator fragment) {
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Runs what the new fragment posted to the main looper before the test reads its views.
		idle(Duration.ZERO);
	}

	private void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(Duration.ZERO);
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	private int selectedId(int spinner) {
		return ((Dragon) spinner(spinner).getSelectedItem()).getId();
	}

	private String row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.results_list);
		// Asks the adapter for a fresh row with no recycled view, so the check does not depend on
		// which rows the list has laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.name)).getText() + " | " + ((TextView) row.findViewById(R.id.elements)).getText()
				+ " | " + ((TextView) row.findViewById(R.id.incubation_time)).getText();
	}

	@Test
	public void startsOnTheSimulatorScreen() {
		start();
		assertEquals("Breeding Simulator", activity.getTitle());
		assertEquals("5/5", text(R.id.uses_left));
		assertEquals(12, spinner(R.id.spinner1).getCount());
		assertEquals(12, spinner(R.id.spinner2).getCount());
		// Both spinners preselect the dragon with id 1 when no parents are given.
		assertEquals(1, selectedId(R.id.spinner1));
		assertEquals(1, selectedId(R.id.spinner2));
		assertEquals("Breed Get More Uses Upgraded time My dragons", text(R.id.breed) + " " + text(R.id.get_uses) + " "
				+ text(R.id.toggle_upgraded_time) + " " + text(R.id.toggle_my_dragons));
	}

	@Test
	public void myDragonsNarrowsBothSpinnersToTheOwnedOnes() {
		start();
		((DragonBreedApplication) activity.getApplication()).getMyDatabaseManager().getWritableDatabase()
				.execSQL("UPDATE dragons SET owned = 1 WHERE id IN (3, 7)");
		click(R.id.toggle_my_dragons);
		assertEquals(2, spinner(R.id.spinner1).getCount());
		// The owned ids 3 and 7 come back in id order, so 7 sits at position 1.
		assertEquals(7, ((Dragon) spinner(R.id.spinner2).getItemAtPosition(1)).getId());
		assertEquals(true, prefs.getBoolean("my_dragons", false));
		click(R.id.toggle_my_dragons);
		assertEquals(12, spinner(R.id.spinner2).getCount());
	}

	@Test
	public void breedListsTheOffspringOfTheGivenPairAndOpensOne() throws Exception {
		HttpServer server = BreedingServer.start(0, "src/main/res/raw/dragons.txt");
		prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
		start();
		show(FragmentBreedingSimulator.newInstance(1, 2));
		assertEquals(2, selectedId(R.id.spinner2));
		click(R.id.breed);
		assertEquals("4/5", text(R.id.uses_left));
		// One breed takes the uses from 5 to 4 and starts a five-minute countdown.
		assertEquals("5m 0s", text(R.id.time_left));
		ListView list = (ListView) activity.findViewById(R.id.results_list);
		assertEquals(3, list.getCount());
		// Magmaback's 7200 seconds show as 2h 0m 0s; with upgraded time on, 7200 * 4 / 5 = 5760 s,
		// which is 1h 36m 0s.
		assertEquals("Magmaback | Ember, Stone | 2h 0m 0s", row(2));
		click(R.id.toggle_upgraded_time);
		assertEquals("Magmaback | Ember, Stone | 1h 36m 0s", row(2));

		// Clicking position 2 opens that dragon's screen, titled with its name; back returns to
		// the simulator, which sets its own title again.
		list.performItemClick(null, 2, 2);
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Magmaback", activity.getTitle());
		activity.onBackPressed();
		assertEquals("Breeding Simulator", activity.getTitle());

		show(FragmentBreedingSimulator.newInstance(3, 4));
		click(R.id.breed);
		// Upgraded time is still on from the earlier click, so this row also shows the upgraded
		// time.
		assertEquals("Mistveil | Tide, Gale | 1h 36m 0s", row(2));
		server.stop(0);
		click(R.id.breed);
		// With the server stopped the breed fails: the list empties and a toast shows, yet the use
		// is still spent, giving 2/5 after three breeds.
		assertEquals(0, ((ListView) activity.findViewById(R.id.results_list)).getCount());
		assertEquals("The breeding results could not be loaded. Please, try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("2/5", text(R.id.uses_left));
	}

	@Test
	public void aSignedInBreedCarriesTheUser() throws Exception {
		final String[] query = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			query[0] = exchange.getRequestURI().getQuery();
			// Replies 200 with no body (length -1); only the query is kept.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).putString("user_id", "u7").apply();
		SignIn.signIn("token9", "fb3");
		start();
		click(R.id.breed);
		// The session is static, so it is cleared before the next test runs.
		SignIn.signIn(null, null);
		server.stop(0);
		assertTrue(query[0], query[0].startsWith("parent1=1&parent2=1&user_id=u7&facebook_id=fb3&access_token=token9&os=Android&vendor_id="));
	}

	@Test
	public void usesRefillAfterTheCountdownAndStopAtZero() {
		start();
		click(R.id.breed);
		assertEquals("4/5", text(R.id.uses_left));
		// Five minutes earn back one use, and at the maximum the countdown reads 0m 0s.
		idle(Duration.ofMinutes(5));
		assertEquals("5/5", text(R.id.uses_left));
		assertEquals("0m 0s", text(R.id.time_left));

		prefs.edit().putInt("uses", 0).apply();
		click(R.id.breed);
		assertEquals("Please, wait to get more uses or watch an ad.", ShadowToast.getTextOfLatestToast());
		// Breeding at zero uses spends nothing and leaves the count at 0.
		assertEquals(0, prefs.getInt("uses", 5));
	}

	@Test
	public void anAdRefillsTheUsesOnlyBelowTheMaximum() {
		start();
		click(R.id.get_uses);
		assertEquals("You have max uses.", ShadowToast.getTextOfLatestToast());
		click(R.id.breed);
		click(R.id.breed);
		click(R.id.get_uses);
		// From 3/5 the ad refills to the maximum at once; after that no countdown runs, so ten
		// minutes change nothing and time_left is empty.
		assertEquals("5/5", text(R.id.uses_left));
		idle(Duration.ofMinutes(10));
		assertEquals("5/5", text(R.id.uses_left));
		assertEquals("", text(R.id.time_left));
	}

	@Test
	public void theCountdownGivesOnlyEarnedUsesAcrossPauses() {
		// Two uses left, the countdown started 7 minutes ago, less 5 seconds for the start to run.
		prefs.edit().putInt("uses", 2).putLong("countdown_start", System.currentTimeMillis() - 415000).apply();
		start();
		// The 415 s since the countdown began earn one use (300 s), so 2 becomes 3 with about 185
		// s to the next; a pause and resume must not grant it again, while 186 s more do.
		assertEquals("3/5", text(R.id.uses_left));
		assertTrue(text(R.id.time_left), text(R.id.time_left).startsWith("3m "));
		controller.pause().resume();
		assertEquals("3/5", text(R.id.uses_left));
		idle(Duration.ofSeconds(186));
		assertEquals("4/5", text(R.id.uses_left));
	}

	@Test
	public void theRemoveAdsPurchaseHidesTheMeterAndSpendsNoUse() {
		prefs.edit().putBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, true).apply();
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.uses_container).getVisibility());
		click(R.id.breed);
		// The count still reads 5 afterwards, so no use was spent.
		assertEquals(5, prefs.getInt("uses", 5));
	}
}
