/*
 * Holds one signature class: its numeric id, its name and a created_at text. The two-argument
 * constructor stamps created_at with the current local time via getDateTime, and the
 * three-argument one keeps the given value. The empty one leaves both strings null and the id 0.
 * SignaturesDetailsActivity gets the class name through DatabaseHelper.getSig_class_name rather
 * than through this type.
 */
package pl.torlanix.snorbydroid.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Sig_classModel {

    private int sig_class_id;
    private String sig_class_name, created_at;

    //Empty constructor
    public Sig_classModel() {

    }

    //Source constructor
    public Sig_classModel(int sig_class_id, String sig_class_name) {
        this.sig_class_id = sig_class_id;
        this.sig_class_name = sig_class_name;
        this.created_at = getDateTime();
    }

    //Source constructor with created_at
    public Sig_classModel(int sig_class_id, String sig_class_name, String created_at) {
        // Used when the creation time is already known. The string is kept as is, with no check
        // that it matches the 19-character form getDateTime gives.
        this.sig_class_id = sig_class_id;
        this.sig_class_name = sig_class_name;
        this.created_at = created_at;
    }

    //String
    @Override
    public String toString() {
        return "Sig_classModel{" +
                "sig_class_id=" + sig_class_id +
                ", sig_class_name='" + sig_class_name + '\'' +
                ", created_at='" + created_at + '\'' +
                '}';
    }

    //Setters
    public void setSig_class_id(int sig_class_id) {
        this.sig_class_id = sig_class_id;
    }

    public void setSig_class_name(String sig_class_name) {
        this.sig_class_name = sig_class_name;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    //Getters
    public int getSig_class_id() {
        return sig_class_id;
    }

    public String getSig_class_name() {
        return sig_class_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * A fresh formatter is made on each call. The result is fixed-width yyyy-MM-dd HH:mm:ss text
     * in the device's default zone, with ASCII digits.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }
}
