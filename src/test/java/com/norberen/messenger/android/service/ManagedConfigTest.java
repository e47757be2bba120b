package com.norberen.messenger.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.norberen.messenger.android.AppState;
import com.norberen.messenger.android.MdmConfig;
import com.norberen.messenger.android.SessionHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() throws Exception {
    AppState.reset();
  }

  /** Runs the config service that the app started, as the platform would. */
  private void runStartedConfigService() {
    Intent started = shadowOf(app).getNextStartedService();
    assertNotNull(started);
    ResolveInfo service = app.getPackageManager().resolveService(started, 0);
    assertEquals(MDMConfigService.class.getName(), service.serviceInfo.name);
    Robolectric.buildIntentService(MDMConfigService.class, started).create().handleIntent();
  }

  @Test
  public void managedConfigurationFillsTheSessionAtStartAndOnChange() {
    runStartedConfigService();
    assertNull(SessionHolder.getInstance().getSession());

    Bundle restrictions = new Bundle();
    restrictions.putString("server", "chat.example.org");
    restrictions.putString("port", "8300");
    restrictions.putString("user", "alice");
    restrictions.putString("password", "secret");
    RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
    shadowOf(manager).setApplicationRestrictions(restrictions);
    app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    runStartedConfigService();

    MdmConfig config = SessionHolder.getInstance().getSession();
    assertEquals("chat.example.org", config.getServer());
    assertEquals("8300", config.getPort());
    assertEquals("alice", config.getUserName());
    assertEquals("secret", config.decryptPassword());
    assertTrue(config.isEnabled());
  }
}
