package com.cisco.collab.tracking4j;

/**
 * REQUEST_HEADER_NAME and MDC_KEY have the same value, so the header name also serves as the MDC
 * key.
 */
public class TrackingIdConstants {

  /** Name of the REST request header used to transport TrackingId tokens [TrackingID] */
  public static final String REQUEST_HEADER_NAME = "TrackingID";

  /** Name of the MDC key used to transport TrackingId tokens [TrackingID] */
  public static final String MDC_KEY = "TrackingID";

  /** Invalid tracking ID token */
  public static final String INVALID_TRACKING_ID = "INVALID";

  /** String representation for the missing Sender Type token */
  public static final String NA_SENDER_TYPE = "NA";

}
