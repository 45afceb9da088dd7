package com.cisco.collab.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Defines the source of the event.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EventSource
{
    /**
     * With NON_EMPTY on the class, null or empty fields are left out of the JSON.
     */
    private String serviceId;
    private String serviceInstanceId;
    private String customerId;
    private String serviceVersionId;
    private String applicationName;
    private String hostname;

    /**
     * Constructor for EventSource to specify serviceName
     */
    @JsonCreator
    public EventSource( @JsonProperty("serviceID") String serviceId ) {
        this.serviceId = serviceId;
    }

    /**
     * @return User defined service name
     */
    @JsonProperty("serviceID")
    public String getServiceId() {
        return this.serviceId;
    }

    /**
     * @param serviceId User defined service name
     */
    @JsonProperty("serviceID")
    public void setServiceId( String serviceId ) {
        this.serviceId = serviceId;
    }

    /**
     * @return user defined version ID
     */
    @JsonProperty("serviceVersionID")
    public String getServiceVersionId() {
        return serviceVersionId;
    }

    /**
     * @param serviceVersionId User defined service version ID
     */
    @JsonProperty("serviceVersionID")
    public void setServiceVersionId( String serviceVersionId ) {
        this.serviceVersionId = serviceVersionId;
    }

    /**
     * @return identifier assigned for particular instance of a service
     */
    @JsonProperty("serviceInstanceID")
    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    /**
     * @param serviceInstanceId unique identifier for service instance
     */
    @JsonProperty("serviceInstanceID")
    public void setServiceInstanceId( String serviceInstanceId ) {
        this.serviceInstanceId = serviceInstanceId;
    }

    /**
     * @return Hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * @param hostname Hostname
     */
    public void setHostname( String hostname ) {
        this.hostname = hostname;
    }

    /**
     * @return Customer ID
     */
    @JsonProperty("customerID")
    public String getCustomerId() {
        return customerId;
    }

    /**
     * @param customerId Customer ID
     */
    @JsonProperty("customerID")
    public void setCustomerId( String customerId ) {
        this.customerId = customerId;
    }

    /**
     * @return Application Name
     */
    @JsonProperty("applicationName")
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @param applicationName The name of the application this event originates from.
     */
    @JsonProperty("applicationName")
    public void setApplicationName( String applicationName ) {
        this.applicationName = applicationName;
    }

    @Override
    public boolean equals(Object obj) {
        // Classes must match exactly, so a subclass instance never equals a plain EventSource.
        // Null gives false.
        if (obj != null && getClass().equals(obj.getClass())) {
            final EventSource eventSource = ( EventSource ) obj;
            return Objects.equals( getServiceId(), eventSource.getServiceId() ) &&
                    Objects.equals( getServiceVersionId(), eventSource.getServiceVersionId() ) &&
                    Objects.equals( getServiceInstanceId(), eventSource.getServiceInstanceId() ) &&
                    Objects.equals( getHostname(), eventSource.getHostname() ) &&
                    Objects.equals( getApplicationName(), eventSource.getApplicationName() ) &&
                    Objects.equals( getCustomerId(), eventSource.getCustomerId() );

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Must cover the same six fields as equals, so the two stay consistent.
        return Objects.hash(
                getServiceId(),
                getServiceVersionId(),
                getServiceInstanceId(),
                getHostname(),
                getApplicationName(),
                getCustomerId()
        );
    }
}
