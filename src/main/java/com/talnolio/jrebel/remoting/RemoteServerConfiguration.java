/*
 * Holds one remote server's settings and converts them between forms. makeCopy duplicates them,
 * settingsEqual compares everything except the id, and toJson/fromJson and the storage-string pair
 * map them to a flat JSON object under fixed keys. fromJson is lenient: absent flags fall back to
 * defaults, and only a missing or malformed URL rejects the whole record. isValid separately
 * checks that the URL can be used for HTTP.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Settings of one remote server: where it is and how to authenticate to it.
 */
public class RemoteServerConfiguration {

  /**
   * These keys define the stored format; renaming one makes fromJson miss that field in strings
   * saved earlier.
   */
  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_URL = "url";
  private static final String JSON_KEY_SYNC_ENABLED = "syncEnabled";
  private static final String JSON_KEY_DELETE_FILES = "deleteFilesOnServer";
  private static final String JSON_KEY_USE_HTTP_AUTH = "useHttpBasicAuthentication";
  private static final String JSON_KEY_HTTP_AUTH_USER = "httpBasicAuthenticationUser";
  private static final String JSON_KEY_HTTP_AUTH_PASSWORD = "httpBasicAuthenticationPassword";
  private static final String JSON_KEY_USE_SERVER_AUTH = "useServerAuthentication";
  private static final String JSON_KEY_SERVER_AUTH_PASSWORD = "serverAuthenticationPassword";

  /**
   * Boxed so that a configuration not yet given an id holds null; toJson writes null and fromJson
   * restores null.
   */
  private Integer id;
  private String name;
  private URI url;
  /**
   * Sync defaults to on, and fromJson keeps this default unless the stored value is exactly false.
   */
  private boolean syncEnabled = true;
  private boolean deleteFilesOnServer;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;

  public RemoteServerConfiguration() {
  }

  /**
   * Leaves the id null, sync enabled, file deletion off and both authentication modes off.
   */
  public RemoteServerConfiguration(String name, URI url) {
    this.name = name;
    this.url = url;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public URI getUrl() {
    return url;
  }

  public void setUrl(URI url) {
    this.url = url;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public boolean isDeleteFilesOnServer() {
    return deleteFilesOnServer;
  }

  public void setDeleteFilesOnServer(boolean deleteFilesOnServer) {
    this.deleteFilesOnServer = deleteFilesOnServer;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  /**
   * Sets the flag, user and password together; the user and password are kept even when use is
   * false.
   */
  public void setHttpBasicAuthentication(boolean use, String user, String password) {
    this.useHttpBasicAuthentication = use;
    this.httpBasicAuthenticationUser = user;
    this.httpBasicAuthenticationPassword = password;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  /**
   * Like the HTTP variant, the password is stored even when use is false.
   */
  public void setServerAuthentication(boolean use, String password) {
    this.useServerAuthentication = use;
    this.serverAuthenticationPassword = password;
  }

  /**
   * A server can be synchronized to when it has a http or https URL with a host.
   */
  public boolean isValid() {
    return url != null && ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) && url.getHost() != null;
  }

  @NotNull
  public String getNameOrUrl() {
    // A blank name such as "" or "  " falls back to the URL, and a null URL gives the text "null".
    return StringUtils.isNotBlank(name) ? name : String.valueOf(url);
  }

  @NotNull
  public RemoteServerConfiguration makeCopy() {
    // Copies every field, the id included, so the copy matches the original under settingsEqual
    // and also shares its id.
    RemoteServerConfiguration copy = new RemoteServerConfiguration(name, url);
    copy.id = id;
    copy.syncEnabled = syncEnabled;
    copy.deleteFilesOnServer = deleteFilesOnServer;
    copy.setHttpBasicAuthentication(useHttpBasicAuthentication, httpBasicAuthenticationUser, httpBasicAuthenticationPassword);
    copy.setServerAuthentication(useServerAuthentication, serverAuthenticationPassword);
    return copy;
  }

  /**
   * Compares all settings but the id.
   */
  public boolean settingsEqual(@Nullable RemoteServerConfiguration other) {
    if (other == null) {
      return false;
    }
    // EqualsBuilder treats two nulls as equal, so a user left unset on both sides still matches.
    return new EqualsBuilder()
        .append(name, other.name)
        .append(url, other.url)
        .append(syncEnabled, other.syncEnabled)
        .append(deleteFilesOnServer, other.deleteFilesOnServer)
        .append(useHttpBasicAuthentication, other.useHttpBasicAuthentication)
        .append(httpBasicAuthenticationUser, other.httpBasicAuthenticationUser)
        .append(httpBasicAuthenticationPassword, other.httpBasicAuthenticationPassword)
        .append(useServerAuthentication, other.useServerAuthentication)
        .append(serverAuthenticationPassword, other.serverAuthenticationPassword)
        .isEquals();
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put(JSON_KEY_ID, id);
    json.put(JSON_KEY_NAME, name);
    // The URL is stored as its string form; fromJson parses it back into a URI.
    json.put(JSON_KEY_URL, url == null ? null : url.toString());
    json.put(JSON_KEY_SYNC_ENABLED, syncEnabled);
    json.put(JSON_KEY_DELETE_FILES, deleteFilesOnServer);
    json.put(JSON_KEY_USE_HTTP_AUTH, useHttpBasicAuthentication);
    json.put(JSON_KEY_HTTP_AUTH_USER, httpBasicAuthenticationUser);
    json.put(JSON_KEY_HTTP_AUTH_PASSWORD, httpBasicAuthenticationPassword);
    json.put(JSON_KEY_USE_SERVER_AUTH, useServerAuthentication);
    json.put(JSON_KEY_SERVER_AUTH_PASSWORD, serverAuthenticationPassword);
    return json;
  }

  /**
   * @return null when the URL is missing or malformed
   */
  @Nullable
  public static RemoteServerConfiguration fromJson(@NotNull JSONObject json) {
    // A stored url that is not a string, such as a number, fails this cast with ClassCastException
    // rather than returning null.
    String urlString = (String) json.get(JSON_KEY_URL);
    if (urlString == null) {
      return null;
    }
    URI url;
    try {
      url = new URI(urlString);
    } catch (URISyntaxException e) {
      return null;
    }
    RemoteServerConfiguration server = new RemoteServerConfiguration((String) json.get(JSON_KEY_NAME), url);
    // Read through Number because json-simple parses JSON integers as Long; intValue narrows it
    // back to the field's Integer.
    Number id = (Number) json.get(JSON_KEY_ID);
    server.id = id == null ? null : id.intValue();
    // Only an explicit false turns sync off, so a missing key keeps it on; the three flags below
    // work the other way and need an explicit true.
    server.syncEnabled = !Boolean.FALSE.equals(json.get(JSON_KEY_SYNC_ENABLED));
    server.deleteFilesOnServer = Boolean.TRUE.equals(json.get(JSON_KEY_DELETE_FILES));
    server.setHttpBasicAuthentication(Boolean.TRUE.equals(json.get(JSON_KEY_USE_HTTP_AUTH)),
        (String) json.get(JSON_KEY_HTTP_AUTH_USER), (String) json.get(JSON_KEY_HTTP_AUTH_PASSWORD));
    server.setServerAuthentication(Boolean.TRUE.equals(json.get(JSON_KEY_USE_SERVER_AUTH)),
        (String) json.get(JSON_KEY_SERVER_AUTH_PASSWORD));
    return server;
  }

  @NotNull
  public String toStorageString() {
    return toJson().toJSONString();
  }

  /**
   * @return null for a null or empty string, or when it holds no valid configuration
   */
  @Nullable
  public static RemoteServerConfiguration fromStorageString(@Nullable String value) {
    if (value == null || value.isEmpty()) {
      return null;
    }
    // Text that does not parse to a JSON object, for example an array, yields null instead of a
    // configuration.
    Object json = JSONValue.parse(value);
    return json instanceof JSONObject ? fromJson((JSONObject) json) : null;
  }

  @Override
  public String toString() {
    // Prints only id, name and url, so passwords and flags never reach logs through toString.
    return "RemoteServerConfiguration{id=" + id + ", name=" + name + ", url=" + url + "}";
  }
}
