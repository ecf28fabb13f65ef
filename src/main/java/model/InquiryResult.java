package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The final state of a transaction, as the terminal service reports it.
 */
public class InquiryResult implements Parcelable {

    /**
     * Rebuilds instances from parcels in the fields' write order: status, then the strings as
     * declared.
     */
    public static final Creator<InquiryResult> CREATOR = new Creator<InquiryResult>() {
        @Override
        public InquiryResult createFromParcel(Parcel source) {
            return new InquiryResult(source);
        }

        @Override
        public InquiryResult[] newArray(int size) {
            return new InquiryResult[size];
        }
    };
    int status;
    String errorText;
    String transactionId;
    String aid;
    String amount;
    String dateCode;
    String timeCode;
    String cardHolder;
    String pan;
    String authCode;
    String cardType;
    String issuerName;
    String extraInfo;

    public int getStatus() {
        return status;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAid() {
        return aid;
    }

    public String getAmount() {
        return amount;
    }

    public String getDateCode() {
        return dateCode;
    }

    public String getTimeCode() {
        return timeCode;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getPan() {
        return pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public InquiryResult() {
    }

    protected InquiryResult(Parcel in) {
        this.status = in.readInt();
        this.errorText = in.readString();
        this.transactionId = in.readString();
        this.aid = in.readString();
        this.amount = in.readString();
        this.dateCode = in.readString();
        this.timeCode = in.readString();
        this.cardHolder = in.readString();
        this.pan = in.readString();
        this.authCode = in.readString();
        this.cardType = in.readString();
        this.issuerName = in.readString();
        this.extraInfo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeString(this.errorText);
        dest.writeString(this.transactionId);
        dest.writeString(this.aid);
        dest.writeString(this.amount);
        dest.writeString(this.dateCode);
        dest.writeString(this.timeCode);
        dest.writeString(this.cardHolder);
        dest.writeString(this.pan);
        dest.writeString(this.authCode);
        dest.writeString(this.cardType);
        dest.writeString(this.issuerName);
        dest.writeString(this.extraInfo);
    }
}
