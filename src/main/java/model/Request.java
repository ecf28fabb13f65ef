package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to the terminal service: sale, reversal or batch close.
 */
public class Request implements Parcelable {

    /**
     * Rebuilds instances from parcels in the fields' write order: type, amount, flag, mode,
     * extraInfo, payload.
     */
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            return new Request(source);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
    int type;
    String amount;
    boolean flag;
    int mode;
    String extraInfo;
    String payload;

    public void setType(int type) {
        this.type = type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The transaction id is the one the service gave at registration.
     */
    public String getId() {
        return payload;
    }

    public Request() {
    }

    protected Request(Parcel in) {
        this.type = in.readInt();
        this.amount = in.readString();
        this.flag = in.readInt() != 0;
        this.mode = in.readInt();
        this.extraInfo = in.readString();
        this.payload = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.amount);
        dest.writeInt(this.flag ? 1 : 0);
        dest.writeInt(this.mode);
        dest.writeString(this.extraInfo);
        dest.writeString(this.payload);
    }
}
