/*
 * Parcelable value that CarrierTokenHelper puts as the broad_object extra of the 40201 broadcast
 * after a successful pre-fetch, so it can travel inside an Intent.
 */
package cc.selvozo.linkaccount.carrier;

import android.os.Parcel;
import android.os.Parcelable;

/** A carrier's pre-fetch: whose SIM it is (1 China Mobile, 2 Unicom, 3 Telecom), the masked number, the token. */
public class PreFetchResult implements Parcelable {
    private final int operatorType;
    private final String mobile;
    private final String token;

    public PreFetchResult(int operatorType, String mobile, String token) {
        this.operatorType = operatorType;
        this.mobile = mobile;
        this.token = token;
    }

    /**
     * Reads in the order writeToParcel writes: operator type, mobile, token. Changing one order
     * without the other mixes up the fields.
     */
    protected PreFetchResult(Parcel in) {
        operatorType = in.readInt();
        mobile = in.readString();
        token = in.readString();
    }

    public int getOperatorType() {
        return operatorType;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operatorType);
        dest.writeString(mobile);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public static final Creator<PreFetchResult> CREATOR = new Creator<PreFetchResult>() {
        @Override
        public PreFetchResult createFromParcel(Parcel in) {
            return new PreFetchResult(in);
        }

        @Override
        public PreFetchResult[] newArray(int size) {
            return new PreFetchResult[size];
        }
    };

    @Override
    public String toString() {
        // Leaves the token out, so printing this shows only the carrier and the masked number.
        return "PreFetchResult{operatorType=" + operatorType + ", mobile=" + mobile + "}";
    }
}
