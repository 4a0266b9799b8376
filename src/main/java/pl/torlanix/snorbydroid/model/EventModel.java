/*
 * Holds one intrusion event as plain fields: its ids, source and destination addresses as text,
 * the signature number and name, priority, classification id, timestamp, an event count, and the
 * event_sid/event_cid pair. The two full constructors differ only in created_at. The
 * eleven-argument one stamps the current local time through getDateTime, while the twelve-argument
 * one keeps a value the caller supplies. Nothing is validated, so the fields hold exactly what the
 * constructors or setters receive.
 */
package pl.torlanix.snorbydroid.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventModel {

    /**
     * With the empty constructor every int starts at 0 and every String at null until a setter
     * runs.
     */
    private int event_id, signature, priority, classification_id, number_of_events, event_cid, event_sid;
    private String ip_src, ip_dst, signature_name, timestamp, created_at;


    public EventModel() {

    }

    /**
     * created_at is not a parameter here and is filled with the time of this call. event_sid comes
     * before event_cid, the reverse of their order in the field list.
     */
    public EventModel(int event_id, String ip_src, String ip_dst, int signature, String signature_name, int priority, int classification_id, String timestamp, int number_of_events, int event_sid, int event_cid) {
        this.event_id = event_id;
        this.ip_src = ip_src;
        this.ip_dst = ip_dst;
        this.signature = signature;
        this.signature_name = signature_name;
        this.priority = priority;
        this.classification_id = classification_id;
        this.timestamp = timestamp;
        this.number_of_events = number_of_events;
        this.event_sid = event_sid;
        this.event_cid = event_cid;
        this.created_at = getDateTime();
    }

    /**
     * For events that already carry a creation time. created_at sits tenth, between
     * number_of_events and event_sid, so moving an argument can silently swap two values of the
     * same type.
     */
    public EventModel(int event_id, String ip_src, String ip_dst, int signature, String signature_name, int priority, int classification_id, String timestamp, int number_of_events, String created_at, int event_sid, int event_cid) {
        this.event_id = event_id;
        this.ip_src = ip_src;
        this.ip_dst = ip_dst;
        this.signature = signature;
        this.signature_name = signature_name;
        this.priority = priority;
        this.classification_id = classification_id;
        this.timestamp = timestamp;
        this.number_of_events = number_of_events;
        this.created_at = created_at;
        this.event_sid = event_sid;
        this.event_cid = event_cid;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null' and looks the
        // same as the literal text null.
        return "EventModel{" +
                "event_id=" + event_id +
                ", ip_src='" + ip_src + '\'' +
                ", ip_dst='" + ip_dst + '\'' +
                ", signature=" + signature +
                ", signature_name='" + signature_name + '\'' +
                ", priority=" + priority +
                ", classification_id=" + classification_id +
                ", timestamp='" + timestamp + '\'' +
                ", number_of_events=" + number_of_events +
                ", created_at='" + created_at + '\'' +
                ", event_sid=" + event_sid +
                ", event_cid=" + event_cid +
                '}';
    }

    public int getEvent_id() {
        return event_id;
    }

    public void setEvent_id(int event_id) {
        this.event_id = event_id;
    }

    public String getIp_src() {
        return ip_src;
    }

    public void setIp_src(String ip_src) {
        this.ip_src = ip_src;
    }

    public String getIp_dst() {
        return ip_dst;
    }

    public void setIp_dst(String ip_dst) {
        this.ip_dst = ip_dst;
    }

    public int getSignature() {
        return signature;
    }

    public void setSignature(int signature) {
        this.signature = signature;
    }

    public String getSignature_name() {
        return signature_name;
    }

    public void setSignature_name(String signature_name) {
        this.signature_name = signature_name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getClassification_id() {
        return classification_id;
    }

    public void setClassification_id(int classification_id) {
        this.classification_id = classification_id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getNumber_of_events() {
        return number_of_events;
    }

    public void setNumber_of_events(int number_of_events) {
        this.number_of_events = number_of_events;
    }

    /**
     * Holds either the construction-time stamp, the value passed to the twelve-argument
     * constructor, or whatever setCreated_at stored. The setter does not check the format.
     */
    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    /**
     * A new SimpleDateFormat is made on each call, since instances are not thread-safe. The
     * zero-padded 24-hour pattern always gives 19 characters (4+1+2+1+2+1+2+1+2+1+2). The text
     * uses the device's default time zone, and Locale.US keeps the digits ASCII in any locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public int getEvent_cid() {
        return event_cid;
    }

    public void setEvent_cid(int event_cid) {
        this.event_cid = event_cid;
    }

    public int getEvent_sid() {
        return event_sid;
    }

    public void setEvent_sid(int event_sid) {
        this.event_sid = event_sid;
    }


}
