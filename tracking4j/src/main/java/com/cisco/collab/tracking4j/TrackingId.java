package com.cisco.collab.tracking4j;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Builder-constructed immutable TrackingId instances.
 */
public final class TrackingId {

  private static final int REQUIRED_TOKENS = 2;
  private static final String DELIMITER = "_";
  private static final String COLON = ":";

  private final String source;
  private final UUID uuid;
  private List<Map.Entry<String, String>> nvpairs;
  private List<Integer> sequences;

  private TrackingId(String source, UUID uuid, List<Map.Entry<String, String>> nvpairs,
                     List<Integer> sequences) {
    this.source = source;
    // A null UUID is replaced with a random one, so build() without uuid() gives a different id on
    // each call.
    this.uuid = uuid != null ? uuid : UUID.randomUUID();
    // The builder's lists are copied, so adding to the same Builder after build() leaves the built
    // instance as it was.
    this.nvpairs = Collections.unmodifiableList(new ArrayList<>(nvpairs));
    this.sequences = Collections.unmodifiableList(new ArrayList<>(sequences));
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getSource() {
    return source;
  }

  public UUID getUuid() {
    return uuid;
  }

  public List<Map.Entry<String, String>> getNvPairs() {
    return nvpairs;
  }

  public List<Integer> getSequences() {
    return sequences;
  }

  public static Builder from(final TrackingId trackingId) {
    return builder()
        .source(trackingId.getSource())
        .uuid(trackingId.getUuid())
        .nvpairs(trackingId.getNvPairs())
        .sequences(trackingId.getSequences());
  }

  /**
   * Constructs a Tracking ID {@link Builder} from the supplied {@code trackingId} string of the
   * form {@code source_uuid[_name:value...][_sequence...]}.
   * @param trackingId the tracking ID string to parse
   * @return a {@link Builder} instance constructed from the {@code trackingId}
   * @throws IllegalArgumentException if the tracking ID is {@code null} or malformed
   */
  public static final Builder from(final String trackingId) {
    if (trackingId == null) {
      throw new IllegalArgumentException("trackingId must not be null");
    }

    // A source, name or value containing "_" splits into extra tokens, so only ids without it in
    // those fields parse back from toString(). Trailing empty tokens are dropped, so "" and "src_"
    // both fall below two tokens.
    String[] tokens = trackingId.split(DELIMITER);
    if (tokens.length < REQUIRED_TOKENS) {
      throw new IllegalArgumentException("Invalid trackingId string: " + trackingId);
    }

    Builder builder = builder();
    builder.source(tokens[0]);

    // Make sure our provided UUID looks roughly like a UUID
    UUID uuid = UUID.fromString(tokens[1]);
    // fromString accepts some non-canonical spellings, so the token must also match the canonical
    // form apart from case. Unparseable input throws IllegalArgumentException from fromString
    // itself.
    if (!tokens[1].equalsIgnoreCase(uuid.toString())) {
      throw new IllegalArgumentException("Invalid trackingId [" + trackingId + "]; " +
          "invalid UUID [" + tokens[1] + "]");
    }
    builder.uuid(uuid);

    // Bug out if that's all the tokens we have...
    if (tokens.length == REQUIRED_TOKENS) {
      return builder;
    }

    // Convert tokens to a Deque to extract nvpairs and sequences
    Deque<String> tokenQueue = new ArrayDeque<>(tokens.length);
    for (int i = REQUIRED_TOKENS; i < tokens.length; i++) {
      tokenQueue.add(tokens[i]);
    }

    // Parse the nvpair tokens
    List<Map.Entry<String, String>> nvpairs = new ArrayList<>(1);
    while (!tokenQueue.isEmpty()) {
      String token = tokenQueue.poll();
      if (!token.contains(COLON)) {
        // Uh-oh, we reached the sequences; stuff the token back into the Deque and break
        tokenQueue.push(token);
        break;
      }
      String[] nvparts = token.split(COLON);
      // split drops trailing empty strings, so "name:" yields one part and is rejected, and
      // "a:b:c" yields three.
      if (nvparts.length != 2) {
        // Not exactly a name and a value for this nvpair; invalid trackingId
        throw new IllegalArgumentException("Invalid trackingId [" + trackingId + "]; " +
            "invalid nvpair [" + token + "]");
      }
      // Stash it
      nvpairs.add(new ImmutableEntry<String, String>(nvparts[0], nvparts[1]));
    }
    builder.nvpairs(nvpairs);

    // Parse the sequences
    List<Integer> sequences = new ArrayList<>(1);
    while (!tokenQueue.isEmpty()) {
      String sequence = tokenQueue.poll();
      try {
        // Stash it
        sequences.add(Integer.valueOf(sequence));
      } catch (NumberFormatException e) {
        // Values outside the int range also fail here.
        throw new IllegalArgumentException("Invalid trackingId [" + trackingId + "]; " +
          "invalid sequence [" + sequence + "]");
      }
    }
    builder.sequences(sequences);

    return builder;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Produces e.g. "src_<uuid>_k:v_3_7", the same layout that from(String) parses.
    sb.append(source)
      .append(DELIMITER)
      .append(uuid);
    if (!nvpairs.isEmpty()) {
      for (Map.Entry<String, String> entry : nvpairs) {
        sb.append(DELIMITER)
          .append(entry.getKey())
          .append(COLON)
          .append(entry.getValue());
      }
    }
    if (!sequences.isEmpty()) {
      for (Integer sequence : sequences) {
        sb.append(DELIMITER)
          .append(sequence);
      }
    }
    return sb.toString();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(getSource())
      .append(getUuid())
      .append(getNvPairs())
      .append(getSequences())
      .toHashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null || !obj.getClass().equals(this.getClass())) {
      return false;
    }

    TrackingId lhs = (TrackingId) obj;
    return new EqualsBuilder()
      .append(lhs.getSource(), this.getSource())
      .append(lhs.getUuid(), this.getUuid())
      .append(lhs.getNvPairs(), this.getNvPairs())
      .append(lhs.getSequences(), this.getSequences())
      .isEquals();
  }

  public static class Builder {
    private String source;
    private UUID uuid;
    private List<Map.Entry<String, String>> nvpairs = new ArrayList<>(1);
    private List<Integer> sequences = new ArrayList<>(1);

    private Builder() {
    }

    public Builder source(String source) {
      this.source = source;
      return this;
    }

    public Builder uuid(UUID uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder nvpairs(List<Map.Entry<String, String>> nvpairs) {
      // Appends rather than replaces, so from(TrackingId) followed by nvpairs() adds to the copied
      // pairs.
      this.nvpairs.addAll(nvpairs);
      return this;
    }

    public Builder sequences(final List<Integer> sequences) {
      this.sequences.addAll(sequences);
      return this;
    }

    public TrackingId build() {
      return new TrackingId(source, uuid, nvpairs, sequences);
    }

  }

  private static final class ImmutableEntry<K,V> implements Map.Entry<K, V> {

    private final K key;
    private final V value;

    ImmutableEntry(final K key, final V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(final V value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(final Object o) {
      if (!(o instanceof Map.Entry)) {
        return false;
      }
      Map.Entry<?,?> that = (Map.Entry<?,?>) o;
      return Objects.equals(that.getKey(), key)
          && Objects.equals(that.getValue(), value);
    }

    @Override
    public int hashCode() {
      // The Map.Entry hash, so an equal entry of another Map.Entry class hashes the same.
      return Objects.hashCode(key) ^ Objects.hashCode(value);
    }

  }

}
