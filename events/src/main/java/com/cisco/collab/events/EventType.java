/*
 * Event categories; each event reports one through getEventType, serialized as "type".
 */
package com.cisco.collab.events;

public enum EventType
{
    ProtocolEvents,
    PhoneEvents,
    HardwareEvents,
    DeviceEvents,
    SystemEvents,
    ApplicationEvents,
    ServiceEvents,
    SecurityEvents,
    GenericEvents
}
