package com.norberen.messenger.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norberen.messenger.android.AppState;
import com.norberen.messenger.android.database.ConversationType;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.database.MessagesContract;
import com.norberen.messenger.android.database.MessengerDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HistoryRetentionTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() throws Exception {
    AppState.reset();
  }

  private static int conversationWithMessageAt(MessengerDatabase database, String text, long time) {
    int id = database.insertConversation(null, ConversationType.ConversationTypeTwoWay.ordinal(), true, true, -1);
    database.insertMessage(new Message(id, 1, text, time, MessageType.Normal), false, MessageType.Normal);
    return id;
  }

  @Test
  public void dailyAlarmRemovesHistoryOlderThanTheRetentionPeriod() throws Exception {
    NMService service = Robolectric.buildService(NMService.class).create().get();
    MessengerDatabase database = MessengerDatabase.getInstance(app);
    long now = System.currentTimeMillis();
    int old = conversationWithMessageAt(database, "two days old", now - 2 * AlarmManager.INTERVAL_DAY);
    int recent = conversationWithMessageAt(database, "an hour old", now - AlarmManager.INTERVAL_HOUR);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_list_event_history", "1").commit();

    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm deleteHistory = null;
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if ("com.novell.messenger.android.DELETE_HISTORY".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        deleteHistory = alarm;
      }
    }
    assertNotNull(deleteHistory);
    assertEquals(AlarmManager.INTERVAL_DAY, deleteHistory.getIntervalMs());
    deleteHistory.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    Cursor messages = app.getContentResolver().query(MessagesContract.Messages.contentUri, null, null, null, null);
    assertEquals(1, messages.getCount());
    messages.moveToFirst();
    assertEquals("an hour old", messages.getString(messages.getColumnIndex("message_text")));
    messages.close();
    assertEquals(recent, database.getConversation(recent).getId());
    assertEquals(null, database.getConversation(old));
    service.onDestroy();
  }
}
