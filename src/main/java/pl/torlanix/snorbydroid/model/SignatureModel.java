/*
 * Carries one signature's fields from DatabaseHelper.getSignature to the screens.
 * SignaturesDetailsActivity reads the name, sid, rev, event count and created_at directly, and
 * uses the class id for a second lookup. Two full constructors share the same eight leading
 * arguments and differ only in whether created_at is passed in or stamped now through getDateTime.
 * Priority stays an int and becomes text only when getSig_priority_label is called.
 */
package pl.torlanix.snorbydroid.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This holds one signature row. sig_class_id is the key used to look up the class name, and
 * sig_priority is stored as a number that getSig_priority_label turns into a label.
 */
public class SignatureModel {

    /**
     * sig_sid and sig_gid are separate from sig_id. The details screen shows sig_sid, not sig_id,
     * in its id field.
     */
    private int sig_id, sig_class_id, sig_priority, sig_rev, sig_sid, sig_gid, events_count;
    private String sig_name, created_at;

    //Empty constructor
    public SignatureModel() {
    }

    //Source constructor
    public SignatureModel(int sig_id, int sig_class_id, String sig_name, int sig_priority, int sig_rev, int sig_sid, int sig_gid, int events_count) {
        this.sig_id = sig_id;
        this.sig_class_id = sig_class_id;
        this.sig_name = sig_name;
        this.sig_priority = sig_priority;
        this.sig_rev = sig_rev;
        this.sig_sid = sig_sid;
        this.sig_gid = sig_gid;
        this.events_count = events_count;
        this.created_at = getDateTime();
    }

    //Source constructor with created_at
    public SignatureModel(int sig_id, int sig_class_id, String sig_name, int sig_priority, int sig_rev, int sig_sid, int sig_gid, int events_count, String created_at) {
        this.sig_id = sig_id;
        this.sig_class_id = sig_class_id;
        this.sig_name = sig_name;
        this.sig_priority = sig_priority;
        this.sig_rev = sig_rev;
        this.sig_sid = sig_sid;
        this.sig_gid = sig_gid;
        this.events_count = events_count;
        this.created_at = created_at;
    }

    //String
    @Override
    public String toString() {
        return "SignatureModel{" +
                "sig_id=" + sig_id +
                ", sig_class_id=" + sig_class_id +
                ", sig_name='" + sig_name + '\'' +
                ", sig_priority=" + sig_priority +
                ", sig_rev=" + sig_rev +
                ", sig_sid=" + sig_sid +
                ", sig_gid=" + sig_gid +
                ", events_count=" + events_count +
                ", created_at='" + created_at + '\'' +
                '}';
    }

    //Getters and setters
    public int getSig_id() {
        return sig_id;
    }

    public void setSig_id(int sig_id) {
        this.sig_id = sig_id;
    }

    public int getSig_class_id() {
        return sig_class_id;
    }

    public void setSig_class_id(int sig_class_id) {
        this.sig_class_id = sig_class_id;
    }

    public String getSig_name() {
        return sig_name;
    }

    public void setSig_name(String sig_name) {
        this.sig_name = sig_name;
    }

    public int getSig_priority() {
        return sig_priority;
    }

    public void setSig_priority(int sig_priority) {
        this.sig_priority = sig_priority;
    }

    /**
     * The priority as text: 1 maps to HIGH, 2 to MEDIUM and 3 to LOW. Any other value, including
     * the 0 the empty constructor leaves, gives NOT SET, so the result is never null.
     */
    public String getSig_priority_label() {
        // Every branch of the switch assigns s, so the null start value is never returned.
        String s = null;
        switch (sig_priority) {
            case 1:
                s = "HIGH";
                break;
            case 2:
                s = "MEDIUM";
                break;
            case 3:
                s = "LOW";
                break;
            default:
                s = "NOT SET";
        }
            return s;
    }

    public int getSig_rev() {
        return sig_rev;
    }

    public void setSig_rev(int sig_rev) {
        this.sig_rev = sig_rev;
    }

    public int getSig_sid() {
        return sig_sid;
    }

    public void setSig_sid(int sig_sid) {
        this.sig_sid = sig_sid;
    }

    public int getSig_gid() {
        return sig_gid;
    }

    public void setSig_gid(int sig_gid) {
        this.sig_gid = sig_gid;
    }

    public int getEvents_count() {
        return events_count;
    }

    public void setEvents_count(int events_count) {
        this.events_count = events_count;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    /**
     * Builds a fresh formatter on each call and returns yyyy-MM-dd HH:mm:ss text in the device's
     * local time, as the other models do.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }
}
