package com.norberen.messenger.android.database;

import com.novell.chat.MessengerClient;

/**
 * Plain holder for one account's connection details. An id of -1 marks an account without a stored
 * row.
 */
public class AccountInfo {
  private String username;
  private String serverAddress;
  private int state = 0;
  private String displayName;
  private String domain;
  private int port;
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
   * The user DN, domain and port come from the client; the server address is passed in separately.
   */
  public void loadFrom(MessengerClient client, String serverAddress) {
    this.username = client.getUserDn();
    this.serverAddress = serverAddress;
    this.domain = client.getConnectionInfo().getHost();
    this.port = client.getConnectionInfo().getPort();
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public void setState(int state) {
    this.state = state;
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomain() {
    return domain;
  }

  public int getPort() {
    return port;
  }

  /**
   * Resets to the unsaved state. port becomes -1, whereas a new instance starts with 0.
   */
  public void clear() {
    id = -1;
    username = null;
    serverAddress = null;
    displayName = null;
    domain = null;
    port = -1;
    state = 0;
  }
}
