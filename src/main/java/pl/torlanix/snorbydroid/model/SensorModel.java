/*
 * Plain holder for one sensor: its sid, name, hostname, event count and a created_at text. The
 * four-argument constructor stamps created_at with the current local time through getDateTime. The
 * five-argument one keeps the given value, and the empty one leaves it null.
 */
package pl.torlanix.snorbydroid.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SensorModel {

    private int sid, events_count;
    private String name, hostname, created_at;

    //Empty Constructor
    public SensorModel() {
    }

    //Source constructor
    public SensorModel(int sid, String name, String hostname,
                       int events_count) {
        this.sid = sid;
        this.name = name;
        this.hostname = hostname;
        this.events_count = events_count;
        // The stamp is taken once here. Later changes to other fields do not refresh it.
        this.created_at = getDateTime();
    }

    //Source constructor with created_at
    public SensorModel(int sid, String name, String hostname, int events_count, String created_at) {
        this.sid = sid;
        this.name = name;
        this.hostname = hostname;
        this.events_count = events_count;
        // Stored as given, with no check that it matches the form getDateTime produces.
        this.created_at = created_at;
    }

    //String
    @Override
    public String toString() {
        return "SensorModel{" +
                "sid=" + sid +
                ", name='" + name + '\'' +
                ", hostname='" + hostname + '\'' +
                ", events_count=" + events_count +
                ", created_at='" + created_at + '\'' +
                '}';
    }

    //Setters
    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setEvents_count(int events_count) {
        this.events_count = events_count;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    //Getters
    public int getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public int getEvents_count() {
        return events_count;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Each call builds its own formatter and yields 19 characters of yyyy-MM-dd HH:mm:ss in the
     * device's default zone. Locale.US keeps the digits ASCII.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

}
