/*
 * Holds one classification row as a plain value object: id, name, description, locked flag, events
 * count and a created_at text stamp. The two full constructors differ only in created_at. One
 * stamps the current device time through getDateTime and the other keeps a stamp passed in, such
 * as one read back from storage. The setters and getters only store and return fields, with no
 * checks.
 */
package pl.torlanix.snorbydroid.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This holds one classification row. locked is 1 for a class that may not be edited or deleted.
 */
public class ClassModel {

    /**
     * locked and events_count are kept as ints exactly as passed in; nothing here limits their
     * range.
     */
    private int id, locked, events_count;
    private String name, description, created_at;

    //Empty Constructor
    public ClassModel() {
    }

    //Source constructor
    public ClassModel(int id, String name, String description, int locked, int events_count) {
        // With no created_at given, the current device time is stamped like the other models.
        this.id = id;
        this.name = name;
        this.description = description;
        this.locked = locked;
        this.events_count = events_count;
        // The stamp is 19 characters, four-digit year first, so stamps of the same zone compare
        // correctly as plain strings.
        this.created_at = getDateTime();
    }

    //Source constructor with created_at
    public ClassModel(int id, String name, String description, int locked, int events_count,
                      String created_at) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.locked = locked;
        this.events_count = events_count;
        // The stamp is stored as given, with no parsing or format check.
        this.created_at = created_at;
    }

    //Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setEvents_count(int events_count) {
        this.events_count = events_count;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    //Getters
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getLocked() {
        return locked;
    }

    public int getEvents_count() {
        return events_count;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Same pattern as the other models: yyyy-MM-dd HH:mm:ss in the device's default zone.
     */
    private String getDateTime() {
        // Locale.US keeps ASCII digits whatever the device locale is. A new formatter is made on
        // each call, so none is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

}
