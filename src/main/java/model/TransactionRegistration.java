/*
 * Carries a result code and message across binder calls as a Parcelable, written and read as an
 * int followed by a string.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注册事务返回
 */
public class TransactionRegistration implements Parcelable{


    /**
     * Used by the listener stubs to rebuild an instance from an incoming parcel.
     */
    public static final Creator<TransactionRegistration> CREATOR = new Creator<TransactionRegistration>() {
        @Override
        public TransactionRegistration createFromParcel(Parcel source) {
            return new TransactionRegistration(source);
        }

        @Override
        public TransactionRegistration[] newArray(int size) {
            return new TransactionRegistration[size];
        }
    };
    int code;
    String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Leaves code at 0 and message null.
     */
    public TransactionRegistration() {
    }

    /**
     * Must read the fields in the order writeToParcel writes them: code, then message.
     */
    protected TransactionRegistration(Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.message);
    }
}
