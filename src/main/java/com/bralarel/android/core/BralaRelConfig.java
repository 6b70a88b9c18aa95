/*
 * Holds the settings of a mobile overlay-network client and renders them as two JSON option
 * strings. Builder gathers raw values seeded with defaults, and build hands them to the private
 * constructor, which trims, checks and normalizes each one and throws IllegalArgumentException at
 * the first bad value, so no instance exists with an invalid field. toBuilder turns an instance
 * back into editable raw values. joinOptionsJson and runtimeOptionsJson write JSON by hand through
 * field, array and quoted, which do the string escaping; the listen port and the three limit
 * values come from constants rather than from the builder.
 */
package com.bralarel.android.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Validated mobile configuration. */
public final class BralaRelConfig {
  /**
   * These defaults seed Builder. The listen port and the three limits below are not settable at
   * all; runtimeOptionsJson writes them directly.
   */
  public static final String DEFAULT_SERVER_URL = "https://api.overlay-net.example:2053";
  public static final String DEFAULT_NETWORK_NAME = "home";
  public static final String DEFAULT_DISCOVERY_SERVERS = "relay.overlay-net.example:3478";
  public static final String DEFAULT_ROUTE = "10.253.0.0/16";
  public static final String DEFAULT_DEVICE_NAME = "android-device";
  public static final int DEFAULT_LISTEN_PORT = 42004;
  public static final int DEFAULT_MTU = 1280;
  /**
   * Zero means no clamp and is the one value outside 536..8960 that requireMssClamp accepts.
   */
  public static final int DEFAULT_MSS_CLAMP = 0;
  public static final int DEFAULT_EAGER_MESH_LIMIT = 8;
  public static final int DEFAULT_HYBRID_MESH_LIMIT = 64;
  public static final int DEFAULT_ACTIVE_PEER_LIMIT = 8;

  private final String serverUrl;
  private final String controlPlaneSpkiPinsCsv;
  private final String networkName;
  private final String networkId;
  private final String deviceName;
  private final String discoveryServersCsv;
  private final String broadcastUdpPortsCsv;
  private final String allowInboundTcpCsv;
  private final String allowInboundUdpCsv;
  private final String allowOutboundTcpCsv;
  private final String allowOutboundUdpCsv;
  private final Ipv4Prefix route;
  private final int mtu;
  private final int mssClamp;

  /**
   * Checks run in field order, so the first invalid field decides the error message; for example,
   * an empty server URL is reported even when the MTU is also out of range. The CSV fields are
   * only trimmed here, never parsed or checked.
   */
  private BralaRelConfig(Builder builder) {
    this.serverUrl = requireServerUrl(builder.serverUrl);
    this.controlPlaneSpkiPinsCsv = trim(builder.controlPlaneSpkiPinsCsv);
    this.networkName = requireNetworkName(builder.networkName);
    this.networkId = optionalToken(builder.networkId, "network id");
    this.deviceName = requireName(builder.deviceName, "device name");
    this.discoveryServersCsv = trim(builder.discoveryServersCsv);
    this.broadcastUdpPortsCsv = trim(builder.broadcastUdpPortsCsv);
    this.allowInboundTcpCsv = trim(builder.allowInboundTcpCsv);
    this.allowInboundUdpCsv = trim(builder.allowInboundUdpCsv);
    this.allowOutboundTcpCsv = trim(builder.allowOutboundTcpCsv);
    this.allowOutboundUdpCsv = trim(builder.allowOutboundUdpCsv);
    // The route text goes to Ipv4Prefix.parse; toBuilder and runtimeOptionsJson later rebuild it
    // as address "/" prefixLength.
    this.route = Ipv4Prefix.parse(builder.route);
    this.mtu = requireMtu(builder.mtu);
    this.mssClamp = requireMssClamp(builder.mssClamp);
  }

  public String serverUrl() {
    return serverUrl;
  }

  public String controlPlaneSpkiPinsCsv() {
    return controlPlaneSpkiPinsCsv;
  }

  public String networkName() {
    return networkName;
  }

  public String networkId() {
    return networkId;
  }

  public String deviceName() {
    return deviceName;
  }

  public String discoveryServersCsv() {
    return discoveryServersCsv;
  }

  public String broadcastUdpPortsCsv() {
    return broadcastUdpPortsCsv;
  }

  public String allowInboundTcpCsv() {
    return allowInboundTcpCsv;
  }

  public String allowInboundUdpCsv() {
    return allowInboundUdpCsv;
  }

  public String allowOutboundTcpCsv() {
    return allowOutboundTcpCsv;
  }

  public String allowOutboundUdpCsv() {
    return allowOutboundUdpCsv;
  }

  public Ipv4Prefix route() {
    return route;
  }

  public int mtu() {
    return mtu;
  }

  public int mssClamp() {
    return mssClamp;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies the already normalized values back as raw input, so a later build runs every check
   * again; the lowercased network name and the server URL with its trailing slash removed both
   * pass those checks unchanged.
   */
  public Builder toBuilder() {
    return builder()
        .serverUrl(serverUrl)
        .controlPlaneSpkiPinsCsv(controlPlaneSpkiPinsCsv)
        .networkName(networkName)
        .networkId(networkId)
        .deviceName(deviceName)
        .discoveryServersCsv(discoveryServersCsv)
        .broadcastUdpPortsCsv(broadcastUdpPortsCsv)
        .allowInboundTcpCsv(allowInboundTcpCsv)
        .allowInboundUdpCsv(allowInboundUdpCsv)
        .allowOutboundTcpCsv(allowOutboundTcpCsv)
        .allowOutboundUdpCsv(allowOutboundUdpCsv)
        .route(route.address() + "/" + route.prefixLength())
        .mtu(mtu)
        .mssClamp(mssClamp);
  }

  /**
   * Only the pins CSV becomes a JSON array; the other values are strings. For example, pins "a,
   * b;;c" are written as ["a","b","c"].
   */
  public String joinOptionsJson(String configPath) {
    StringBuilder json = new StringBuilder();
    json.append('{');
    field(json, "configPath", configPath);
    json.append(',');
    field(json, "serverUrl", serverUrl);
    json.append(',');
    array(json, "controlPlaneSpkiPins", controlPlaneSpkiPinsCsv);
    json.append(',');
    field(json, "networkName", networkName);
    json.append(',');
    field(json, "deviceName", deviceName);
    json.append('}');
    return json.toString();
  }

  /**
   * Same output as the two-argument form with no advertised addresses, so advertiseAddrsCsv is
   * written as "".
   */
  public String runtimeOptionsJson(String configPath) {
    return runtimeOptionsJson(configPath, "");
  }

  public String runtimeOptionsJson(String configPath, String advertiseAddrsCsv) {
    StringBuilder json = new StringBuilder();
    json.append('{');
    field(json, "configPath", configPath);
    json.append(',');
    field(json, "networkName", networkName);
    json.append(',');
    field(json, "networkId", networkId);
    json.append(',');
    field(json, "listenAddr", "0.0.0.0:" + DEFAULT_LISTEN_PORT);
    json.append(',');
    field(json, "advertiseAddrsCsv", trim(advertiseAddrsCsv));
    json.append(',');
    field(json, "discoveryServersCsv", discoveryServersCsv);
    json.append(',');
    field(json, "broadcastUdpPortsCsv", broadcastUdpPortsCsv);
    json.append(',');
    field(json, "allowInboundTcpCsv", allowInboundTcpCsv);
    json.append(',');
    field(json, "allowInboundUdpCsv", allowInboundUdpCsv);
    json.append(',');
    field(json, "allowOutboundTcpCsv", allowOutboundTcpCsv);
    json.append(',');
    field(json, "allowOutboundUdpCsv", allowOutboundUdpCsv);
    json.append(',');
    field(json, "route", route.address() + "/" + route.prefixLength());
    json.append(',');
    json.append("\"mtu\":").append(mtu);
    json.append(',');
    json.append("\"mssClamp\":").append(mssClamp);
    json.append(',');
    json
        .append("\"eagerMeshLimit\":")
        .append(DEFAULT_EAGER_MESH_LIMIT)
        .append(',')
        .append("\"hybridMeshLimit\":")
        .append(DEFAULT_HYBRID_MESH_LIMIT)
        .append(',')
        .append("\"activePeerLimit\":")
        .append(DEFAULT_ACTIVE_PEER_LIMIT);
    json.append('}');
    return json.toString();
  }

  private static String requireServerUrl(String value) {
    String trimmed = trim(value);
    if (trimmed.isEmpty()) {
      throw new IllegalArgumentException("server URL is required");
    }
    try {
      URI uri = new URI(trimmed);
      if (!"https".equalsIgnoreCase(uri.getScheme())) {
        throw new IllegalArgumentException("server URL must use HTTPS");
      }
      if (uri.getHost() == null || uri.getHost().isEmpty()) {
        throw new IllegalArgumentException("server URL host is required");
      }
      if (uri.getRawUserInfo() != null
          || uri.getRawQuery() != null
          || uri.getRawFragment() != null) {
        throw new IllegalArgumentException("server URL is invalid");
      }
      String path = uri.getRawPath();
      if (path != null && !path.isEmpty() && !"/".equals(path)) {
        throw new IllegalArgumentException("server URL path is not supported");
      }
      // Because the path is empty or "/" at this point, at most one trailing slash is removed.
      return trimTrailingSlash(trimmed);
    } catch (URISyntaxException exception) {
      throw new IllegalArgumentException("server URL is invalid", exception);
    }
  }

  /**
   * Requires 1 to 64 UTF-16 chars after trimming and no ISO control characters. Inner spaces and
   * non-ASCII letters are allowed.
   */
  private static String requireName(String value, String label) {
    String trimmed = trim(value);
    if (trimmed.isEmpty() || trimmed.length() > 64) {
      throw new IllegalArgumentException(label + " is invalid");
    }
    for (int index = 0; index < trimmed.length(); index++) {
      char character = trimmed.charAt(index);
      if (Character.isISOControl(character)) {
        throw new IllegalArgumentException(label + " is invalid");
      }
    }
    return trimmed;
  }

  /**
   * Lowercases with Locale.ROOT before checking, so the result does not depend on the device
   * locale. Letters and digits are tested with Character, so non-ASCII letters pass. The only
   * other characters allowed are '-', '_' and '.'. The 64-char limit is measured after
   * lowercasing.
   */
  private static String requireNetworkName(String value) {
    String normalized = trim(value).toLowerCase(Locale.ROOT);
    if (normalized.isEmpty() || normalized.length() > 64) {
      throw new IllegalArgumentException("network name is invalid");
    }
    for (int index = 0; index < normalized.length(); index++) {
      char character = normalized.charAt(index);
      if (!Character.isLetterOrDigit(character)
          && character != '-'
          && character != '_'
          && character != '.') {
        throw new IllegalArgumentException("network name is invalid");
      }
    }
    return normalized;
  }

  /**
   * Blank or null input is allowed and gives ""; anything else must be at most 128 chars with no
   * control characters.
   */
  private static String optionalToken(String value, String label) {
    String trimmed = trim(value);
    if (trimmed.isEmpty()) {
      return "";
    }
    if (trimmed.length() > 128) {
      throw new IllegalArgumentException(label + " is invalid");
    }
    for (int index = 0; index < trimmed.length(); index++) {
      if (Character.isISOControl(trimmed.charAt(index))) {
        throw new IllegalArgumentException(label + " is invalid");
      }
    }
    return trimmed;
  }

  /**
   * Inclusive range; the default of 1280 lies inside it.
   */
  private static int requireMtu(int mtu) {
    if (mtu < 576 || mtu > 1500) {
      throw new IllegalArgumentException("MTU is invalid");
    }
    return mtu;
  }

  private static int requireMssClamp(int mssClamp) {
    // Accepts 0 or an inclusive value from 536 to 8960; 535 and 8961 both throw.
    if (mssClamp != 0 && (mssClamp < 536 || mssClamp > 8960)) {
      throw new IllegalArgumentException("MSS clamp is invalid");
    }
    return mssClamp;
  }

  /**
   * Maps null to "", so validators and the JSON writers never see null from the builder.
   */
  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }

  private static String trimTrailingSlash(String value) {
    String trimmed = value;
    while (trimmed.endsWith("/")) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed;
  }

  private static void field(StringBuilder json, String name, String value) {
    quoted(json, name);
    json.append(':');
    quoted(json, value);
  }

  /**
   * Splits the CSV on commas, semicolons and any whitespace, and skips empty tokens, so runs of
   * delimiters add nothing and an empty CSV gives [].
   */
  private static void array(StringBuilder json, String name, String csv) {
    quoted(json, name);
    json.append(':').append('[');
    StringBuilder token = new StringBuilder();
    boolean first = true;
    for (int index = 0; index < csv.length(); index++) {
      char value = csv.charAt(index);
      if (isListDelimiter(value)) {
        // The returned flag stays true until a non-empty token is written, which prevents a
        // leading comma.
        first = appendArrayToken(json, token, first);
        continue;
      }
      token.append(value);
    }
    // Flushes the final token, because the loop writes a token only when it meets a delimiter.
    appendArrayToken(json, token, first);
    json.append(']');
  }

  private static void quoted(StringBuilder json, String value) {
    String input = value == null ? "" : value;
    json.append('"');
    for (int index = 0; index < input.length(); index++) {
      char character = input.charAt(index);
      switch (character) {
        case '"':
          json.append("\\\"");
          break;
        case '\\':
          json.append("\\\\");
          break;
        case '\b':
          json.append("\\b");
          break;
        case '\f':
          json.append("\\f");
          break;
        case '\n':
          json.append("\\n");
          break;
        case '\r':
          json.append("\\r");
          break;
        case '\t':
          json.append("\\t");
          break;
        default:
          if (character < 0x20) {
            appendUnicodeEscape(json, character);
          } else {
            json.append(character);
          }
      }
    }
    json.append('"');
  }

  private static void appendUnicodeEscape(StringBuilder json, char value) {
    json.append("\\u");
    String hex = Integer.toHexString(value);
    for (int missing = hex.length(); missing < 4; missing++) {
      json.append('0');
    }
    json.append(hex);
  }

  /**
   * Trims the buffered token and clears the buffer for reuse. It returns the updated "first" flag,
   * which is unchanged when the token was empty and false once a value has been written.
   */
  private static boolean appendArrayToken(
      StringBuilder json, StringBuilder token, boolean first) {
    String value = token.toString().trim();
    token.setLength(0);
    if (value.isEmpty()) {
      return first;
    }
    if (!first) {
      json.append(',');
    }
    quoted(json, value);
    return false;
  }

  /**
   * Character.isWhitespace counts spaces, tabs and line breaks.
   */
  private static boolean isListDelimiter(char value) {
    return value == ',' || value == ';' || Character.isWhitespace(value);
  }

  /**
   * Mutable and unchecked until build. Setters accept null, which the constructor trims to "", so
   * null in a required field fails validation and null in an optional field becomes empty.
   */
  public static final class Builder {
    private String serverUrl = DEFAULT_SERVER_URL;
    private String controlPlaneSpkiPinsCsv = "";
    private String networkName = DEFAULT_NETWORK_NAME;
    private String networkId = "";
    private String deviceName = DEFAULT_DEVICE_NAME;
    private String discoveryServersCsv = DEFAULT_DISCOVERY_SERVERS;
    private String broadcastUdpPortsCsv = "";
    private String allowInboundTcpCsv = "";
    private String allowInboundUdpCsv = "";
    private String allowOutboundTcpCsv = "";
    private String allowOutboundUdpCsv = "";
    private String route = DEFAULT_ROUTE;
    private int mtu = DEFAULT_MTU;
    private int mssClamp = DEFAULT_MSS_CLAMP;

    public Builder serverUrl(String value) {
      serverUrl = value;
      return this;
    }

    public Builder controlPlaneSpkiPinsCsv(String value) {
      controlPlaneSpkiPinsCsv = value;
      return this;
    }

    public Builder networkName(String value) {
      networkName = value;
      return this;
    }

    public Builder networkId(String value) {
      networkId = value;
      return this;
    }

    public Builder deviceName(String value) {
      deviceName = value;
      return this;
    }

    public Builder discoveryServersCsv(String value) {
      discoveryServersCsv = value;
      return this;
    }

    public Builder broadcastUdpPortsCsv(String value) {
      broadcastUdpPortsCsv = value;
      return this;
    }

    public Builder allowInboundTcpCsv(String value) {
      allowInboundTcpCsv = value;
      return this;
    }

    public Builder allowInboundUdpCsv(String value) {
      allowInboundUdpCsv = value;
      return this;
    }

    public Builder allowOutboundTcpCsv(String value) {
      allowOutboundTcpCsv = value;
      return this;
    }

    public Builder allowOutboundUdpCsv(String value) {
      allowOutboundUdpCsv = value;
      return this;
    }

    public Builder route(String value) {
      route = value;
      return this;
    }

    public Builder mtu(int value) {
      mtu = value;
      return this;
    }

    public Builder mssClamp(int value) {
      mssClamp = value;
      return this;
    }

    /**
     * Each call validates the current values again and returns a new instance, or throws
     * IllegalArgumentException.
     */
    public BralaRelConfig build() {
      return new BralaRelConfig(this);
    }
  }
}
