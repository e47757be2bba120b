/*
 * Holds one messenger account's login details (DN, user id, password, host, port and a
 * save-password flag) plus the id of its stored row. The fields are filled either from a live
 * MessengerClient through loadFrom or one by one through the setters. clear resets all of them.
 */
package com.norberen.messenger.android.database;

import com.novell.chat.MessengerClient;

public class AccountInfo {
  private String userDn;
  private String userId;
  private int savePassword = 0;
  private String password;
  private String host;
  private int port;
  /**
   * -1 until setId is called, and again after clear.
   */
  private long id = -1;

  public long getId() {
    return id;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * The user DN, host and port come from the client; the user id is passed in separately.
   */
  public void loadFrom(MessengerClient client, String userId) {
    // Only identity and connection fields are taken, so password, savePassword and id keep
    // whatever they already held.
    this.userDn = client.getUserDn();
    this.userId = userId;
    this.host = client.getConnectionInfo().getHost();
    this.port = client.getConnectionInfo().getPort();
  }

  public void setUserDn(String userDn) {
    this.userDn = userDn;
  }

  public String getUserDn() {
    return userDn;
  }

  public void setSavePassword(int savePassword) {
    this.savePassword = savePassword;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void clear() {
    // Unlike a new instance, which starts with port 0, a cleared one ends with port -1.
    id = -1;
    userDn = null;
    userId = null;
    password = null;
    host = null;
    port = -1;
    savePassword = 0;
  }
}
