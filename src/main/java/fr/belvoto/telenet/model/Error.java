/*
 * An error as Gson reads it from "code" and "msg", or as ApiCallback builds it with the
 * two-argument constructor for network failures and unusable answers. The empty constructor serves
 * Gson.
 */
package fr.belvoto.telenet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The error block of a refused answer, or a network failure.
 */
public class Error {
    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("msg")
    private String msg;

    public Error() { }

    public Error(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
