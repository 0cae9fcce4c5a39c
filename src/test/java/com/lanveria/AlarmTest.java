/*
 * Checks the two reminder alarms that Lua schedules with setBankruptAllowanceAlarm and
 * setMatchStartAlarm. Each test calls the game through GameTestHelper, picks the alarm aimed at
 * AlarmBroadcastReceiver out of Robolectric's shadow AlarmManager, fires it, and inspects the
 * notification, alert dialog or started activity that follows. setUp gives every test a fresh
 * helper and the application's alarm and notification services, which alarm(), fire() and the
 * assertions share. Launch statistics come from the call log in StandInPlugin.told: a test clears
 * it just before the part it counts, then pauses the game before reading it with counted().
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanveria.alarm.AlarmBroadcastReceiver;
import com.lanveria.alarm.AlarmConstants;
import com.lanveria.engineddz.Game;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.standin.godsdk.StandInPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reminder alarms, their notification and dialog, and the launch statistics. */
@RunWith(AppTestRunner.class)
public class AlarmTest {
	/**
	 * A bankrupt-allowance payload with a one-minute delay and no alarmId. The first test expects
	 * it to set an ELAPSED_REALTIME alarm at now + 60000 ms and, when fired, to post notification
	 * 1 carrying its three texts.
	 */
	private static final String BANKRUPT = "{\"tips\":\"破产补助到了\",\"title\":\"破产补助\",\"content\":\"快回来领取\",\"delayMillis\":60000}";
	/**
	 * A match payload whose alarmId 7 becomes the request code of the alarm's PendingIntent, as
	 * the second test checks.
	 */
	private static final String MATCH = "{\"tips\":\"比赛\",\"title\":\"比赛提醒\",\"content\":\"比赛马上开始\",\"delayMillis\":5000,\"alarmId\":7}";

	private GameTestHelper helper;
	private Application app;
	private AlarmManager alarms;
	private NotificationManager shade;

	@Before
	public void setUp() throws Exception {
		// Starts the game; its controller is what the tests pause, stop and resume to move the
		// game between foreground and background.
		helper = GameTestHelper.start();
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The reminder alarm that the alarm clock holds, or null. */
	private ScheduledAlarm alarm() {
		// Scans every scheduled alarm and keeps only one whose saved intent targets
		// AlarmBroadcastReceiver, so other alarms are ignored. A null result is how the tests
		// prove that no alarm was set or that one was cancelled.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (AlarmBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** The alarm clock's part: the time is up. */
	private void fire(ScheduledAlarm alarm) {
		// fireAlarm delivers the PendingIntent; idling afterwards runs the receiver's queued work,
		// so the notification or dialog exists before anything is asserted.
		shadowOf(alarms).fireAlarm(alarm);
		helper.idle();
	}

	/** The analytics events counted since the last clear (queued ones are sent on pause). */
	private static List<String> counted() {
		List<String> events = new ArrayList<String>();
		// Keeps only the analytics event calls and strips their prefix, leaving the bare event
		// names.
		for (String call : StandInPlugin.told) {
			if (call.startsWith("Umeng onEvent ")) {
				events.add(call.substring("Umeng onEvent ".length()));
			}
		}
		// Sorting makes the comparison independent of the order the events were sent in. In String
		// order, capitalised names come before names starting with a lower-case letter.
		Collections.sort(events);
		return events;
	}

	@Test
	public void bankruptAlarmPostsTheNotificationThatOpensTheGameAndResumeClearsIt() throws Exception {
		helper.call("setBankruptAllowanceAlarm", BANKRUPT);
		ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// Exact equality holds because the test clock does not move between scheduling and this
		// check.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
		fire(alarm);

		Notification n = shadowOf(shade).getNotification(1);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("破产补助到了", n.tickerText.toString());
		assertEquals("破产补助", shadowOf(n).getContentTitle().toString());
		assertEquals("快回来领取", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Game.class.getName(), open.getComponent().getClassName());
		// from 2 marks a launch from this notification; the launch-statistics test counts it as
		// OpenGameByAlarmNotifi.
		assertEquals(2, open.getIntExtra("from", 0));

		// A second alarm is set so that resuming can be seen to cancel it.
		helper.call("setBankruptAllowanceAlarm", BANKRUPT);
		assertNotNull(alarm());
		// Resuming the game is expected to cancel the pending alarm and clear the shade, including
		// the notification posted above.
		helper.controller.pause().resume();
		assertNull(alarm());
		assertEquals(0, shadowOf(shade).size());
	}

	@Test
	public void matchAlarmShowsItsDialogOnlyInTheBackgroundAndStartOpensTheGame() throws Exception {
		helper.call("setMatchStartAlarm", MATCH);
		ScheduledAlarm alarm = alarm();
		assertEquals(7, shadowOf(alarm.operation).getRequestCode());
		fire(alarm);
		// With the game in the foreground, the fired match alarm shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Stopping puts the game in the background, and clearing the call log limits counted() to
		// what the dialog causes. The alarm is set again because the first one has already fired.
		helper.controller.pause().stop();
		StandInPlugin.told.clear();
		helper.call("setMatchStartAlarm", MATCH);
		fire(alarm());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("比赛提醒", shadowOf(dialog).getTitle().toString());
		assertEquals("比赛马上开始", shadowOf(dialog).getMessage().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("开始游戏", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		helper.idle();

		assertFalse(dialog.isShowing());
		// The game is started through the application context, which Android only allows with
		// FLAG_ACTIVITY_NEW_TASK; from 3 marks a launch from the match dialog.
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(Game.class.getName(), start.getComponent().getClassName());
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(3, start.getIntExtra("from", 0));
		// The started intent never reaches the controller's activity, so the only event expected
		// is the dialog's own. The lifecycle ends with pause so that queued events are sent.
		helper.controller.restart().start().resume().pause();
		assertEquals(Arrays.asList("alarm_showMatchNotify"), counted());
	}

	@Test
	public void aGameOpenedFromAPushOrAlarmCountsItsLaunch() throws Exception {
		// Pausing first sends the events queued so far, so clearing the log afterwards leaves only
		// the launches below.
		helper.controller.pause();
		StandInPlugin.told.clear();
		// A second Game built with from 1 counts a launch from its own start, and its pause sends
		// that event.
		Robolectric.buildActivity(Game.class, new Intent(app, Game.class).putExtra("from", 1)).setup().pause();
		helper.controller.resume();
		// Each intent reaches the running game as a new intent. from 2 and from 3 each add one
		// event, while from 0 and a missing extra add none, so three events are counted in all.
		helper.controller.newIntent(new Intent(app, Game.class).putExtra("from", 2));
		helper.controller.newIntent(new Intent(app, Game.class).putExtra("from", 3));
		helper.controller.newIntent(new Intent(app, Game.class).putExtra("from", 0));
		helper.controller.newIntent(new Intent(app, Game.class));
		helper.controller.pause();
		assertEquals(Arrays.asList("OpenGameByAlarmNotifi", "OpenGameByPush", "alarm_openGameByMatchNotify"),
				counted());
	}

	@Test
	public void missingValuesSetNoAlarmAndEmptyTextsShowNothing() throws Exception {
		// None of these four calls sets an alarm: no delayMillis, a match payload without alarmId,
		// text that is not JSON, and no argument at all.
		helper.call("setBankruptAllowanceAlarm", "{\"tips\":\"a\",\"title\":\"b\",\"content\":\"c\"}");
		helper.call("setMatchStartAlarm", "{\"tips\":\"a\",\"title\":\"b\",\"content\":\"c\",\"delayMillis\":1}");
		helper.call("setBankruptAllowanceAlarm", "not json");
		helper.call("setBankruptAllowanceAlarm");
		assertNull(alarm());

		// An empty tips text still schedules the alarm, but firing it posts no notification.
		helper.call("setBankruptAllowanceAlarm", "{\"tips\":\"\",\"title\":\"b\",\"content\":\"c\",\"delayMillis\":1}");
		fire(alarm());
		assertEquals(0, shadowOf(shade).size());

		helper.controller.pause().stop();
		// In the background, a match alarm with empty content fires without showing a dialog.
		helper.call("setMatchStartAlarm", "{\"tips\":\"a\",\"title\":\"b\",\"content\":\"\",\"delayMillis\":1,\"alarmId\":3}");
		fire(alarm());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a broadcast of another type shows nothing either
		app.sendBroadcast(new Intent(app, AlarmBroadcastReceiver.class).setAction(AlarmConstants.LANVERIA_ACTION_ALARM)
				.putExtra(AlarmConstants.INTENT_TYPE, AlarmConstants.TYPE_GETUI_PAYLOAD_STRING)
				.putExtra(AlarmConstants.BUNDLE_KEY_TIPS, "a").putExtra(AlarmConstants.BUNDLE_KEY_TITLE, "b")
				.putExtra(AlarmConstants.BUNDLE_KEY_CONTENT, "c"));
		// Lets the receiver handle the broadcast before the checks.
		helper.idle();
		assertEquals(0, shadowOf(shade).size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
